package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.base.Stopwatch;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public abstract class GraphRepository<T extends Node> {

    private static final Logger logger = LoggerFactory.getLogger(GraphRepository.class);

    private final DotGraphRepository<T> dotFileRepository;
    private final DotGraphConverter<T> dotGraphConverter;

    /**
     * Holds the result of the last consumeGraphs call only. It stays 0 until the first call and is
     * overwritten by each later call.
     */
    private long buildDepGraphsDurationMillis;

    protected String graphLanguage;
    protected String graphVersion;

    public GraphRepository(DotGraphRepository<T> dotFileRepository, DotGraphConverter<T> dotGraphConverter) {
        this.dotFileRepository = dotFileRepository;
        this.dotGraphConverter = dotGraphConverter;
        this.buildDepGraphsDurationMillis = 0;
    }

    /**
     * Download DOT graph for dependency
     *
     * @param dependency dependency instance
     * @return true if download was a success
     */
    public boolean downloadGraph(Dependency dependency) {
        return dotFileRepository.downloadFile(dependency, graphLanguage, graphVersion);
    }

    /**
     * Get a dependency graph for dependency instance
     *
     * @param dependency dependency instance
     * @return dependency graph {@link Graph} or null
     */
    public Graph<T> get(Dependency dependency) {
        // Asks the DOT repository for a local file path. An invalid path is the only case where
        // this method returns null.
        Path dotFilePath = dotFileRepository.get(dependency, graphLanguage, graphVersion);
        if (ValidationUtils.isValidPath(dotFilePath)) {
            Graph<T> graph = dotGraphConverter.importFromDot(dotFilePath);
            // Metadata is set before extendGraph, so subclass transforms can read the DOT file
            // name from the graph.
            setGraphMetadata(dotFilePath, graph);
            // apply graph extension transforms
            extendGraph(graph, dependency);
            return graph;
        }
        logger.warn("Unable to get dot graph for dependency: {}", dependency);
        return null;
    }

    /**
     * Set DOT graph instance metadata
     *
     * @param dotFilePath DOT file path
     * @param graph       graph instance
     */
    private void setGraphMetadata(Path dotFilePath, Graph<T> graph) {
        graph.setMetadata(new GraphMetadata(dotFilePath.getFileName().toString()));
    }

    /**
     * Consume dependency graphs for a list of dependency instances
     *
     * @param dependencies list of dependencies
     * @param consumer     consumer function
     */
    public void consumeGraphs(Collection<Dependency> dependencies, BiConsumer<Dependency, Graph<T>> consumer)
            throws InvalidDependencyException {
        List<String> invalidDeps = new LinkedList<>();
        Stopwatch timer = Stopwatch.createStarted();
        // Graphs are built and consumed one dependency at a time. Each graph is cleared right
        // after its consumer runs, so the consumer must not keep a reference to it.
        for (Dependency dependency : dependencies) {
            Graph<T> graph = get(dependency);
            if (graph != null) {
                consumer.accept(dependency, graph);
                graph.clear();
            } else {
                // A missing graph is reported only when the subclass does not skip validation for
                // that dependency. Skipped dependencies fail silently.
                if (!ignoreValidation(dependency)) {
                    invalidDeps.add(dependency.getCoordinates().toString());
                }
            }
        }
        // The duration is recorded before the exception, so it is also available when some graphs
        // are invalid. An empty collection records close to 0 ms and throws nothing.
        buildDepGraphsDurationMillis = timer.elapsed().toMillis();
        if (!invalidDeps.isEmpty()) {
            // The exception is thrown once, after every dependency has been tried. The message
            // gives the count and the coordinates, for example "2 [a, b]".
            throw new InvalidDependencyException("Invalid dependency graphs detected: " + invalidDeps.size() + " " + invalidDeps);
        }
    }

    /**
     * apply custom transformations here for extending the graph
     */
    protected abstract void extendGraph(Graph<T> graph, Dependency dependency);

    /**
     * skip dependency graph validation
     *
     * @return true if validation should be skipped
     */
    protected abstract boolean ignoreValidation(Dependency dependency);

    /**
     * Configure graph repository
     *
     * @param configuration configuration instance
     */
    public void configure(PrioritizeRequest.Configuration configuration) {
        dotFileRepository.configure(configuration);
    }

    public DotGraphRepository<T> getDotFileRepository() {
        return dotFileRepository;
    }

    /**
     * Return the wall clock time it took to build dependency graphs (set
     * by {@link #consumeGraphs(Collection, BiConsumer)}).
     */
    public long getBuildDepGraphsDurationMillis() {
        return buildDepGraphsDurationMillis;
    }

    public DotFileInfo getDotFileInfo(Dependency dependency) {
        return dotFileRepository.getDotFileInfo(dependency, graphLanguage, graphVersion);
    }
}
