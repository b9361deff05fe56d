/*
 * Turns a dependency into its Java class graph. A fresh graph is filled by the builder, and on any
 * failure an empty graph whose isReady is false is returned instead, so callers can check
 * readiness instead of catching exceptions.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.java.JavaClassGraphBuilder;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds a jar's class graph with {@link JavaClassGraphBuilder}.
 */
@Component
public class JavaGraphGenerator implements GraphGenerator<ClassElement> {

    private static final Logger logger = LoggerFactory.getLogger(JavaGraphGenerator.class);

    private final JavaClassGraphBuilder graphBuilder = new JavaClassGraphBuilder();

    /**
     * A load that fails gives a graph that is not ready.
     */
    @Override
    public Graph<ClassElement> getPreLoaded(Dependency dependency) {
        Graph<ClassElement> graph = Graph.create();
        try {
            graphBuilder.loadInto(graph, dependency);
            return graph;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // the stack still sees the interruption.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while loading the class graph of {}", dependency);
        } catch (Exception e) {
            // Logs only the exception's text, without the stack trace.
            logger.warn("Failed to load the class graph of {}: {}", dependency, e.toString());
        }
        // A partly filled graph is dropped, and the fallback is empty.
        return new MultiMapGraph<>() {
            @Override
            public boolean isReady() {
                return false;
            }
        };
    }
}
