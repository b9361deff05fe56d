/*
 * Checks that the Java entry parser turns a module's source files into one class-level graph and
 * reports whether a module has Java sources. The graph has an edge from each declared class,
 * nested ones included, to each class that its imports or qualified names resolve to. Names are
 * resolved against a real dependency jar, found at run time as the jar holding the JUnit Test
 * annotation. So a name under a wildcard import counts only when that jar has it.
 */
package com.soltavex.prioritize.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaEntryParserTest {

    private final JavaEntryParser parser = new JavaEntryParser(new JavaEntryNodeConverter());

    @Test
    void linksEachDeclaredClassToTheClassesItImportsOrNames(@TempDir Path module) throws Exception {
        // The source files sit under src/app, one level below the module root that is passed to
        // the parser.
        Files.createDirectories(module.resolve("src/app"));
        Files.writeString(module.resolve("src/app/App.java"), """
                package app;
                import lib.Vulnerable;
                import static lib.Util.helper;
                import static lib.Constants.*;
                import lib.other.*;
                import org.junit.jupiter.api.*;
                public class App { record Inner() { }
                    void run(Test test, Missing missing) { org.junit.jupiter.api.Assertions.fail(); } }
                """);
        // This file cannot be parsed, and none of the expected edges start in it, so it adds
        // nothing to the graph.
        Files.writeString(module.resolve("src/app/Broken.java"), "package app; public class {");

        // the jar that holds org.junit.jupiter.api.Test is the module's one dependency
        File junit = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The module has one dependency, whose artifact is the JUnit jar; no other jar is offered
        // for resolving names.
        Set<Graph<ClassElement>> graphs = parser.parseEntryGraphs(module, List.of(Dependency.builder().artifact(junit).build()));

        // Both source files, one of them unparsable, still yield a single graph.
        assertEquals(1, graphs.size());
        Set<String> edges = graphs.iterator().next().getEdgesStream()
                .map(JavaEntryParserTest::describe).collect(Collectors.toSet());
        // names resolve against the dependency's classes: there is no org.junit.jupiter.api.Missing
        assertEquals(Set.of("app.App->lib.Vulnerable", "app.App->lib.Util", "app.App->lib.Constants",
                "app.App->org.junit.jupiter.api.Test", "app.App->org.junit.jupiter.api.Assertions",
                "app.App.Inner->lib.Vulnerable", "app.App.Inner->lib.Util", "app.App.Inner->lib.Constants",
                "app.App.Inner->org.junit.jupiter.api.Test", "app.App.Inner->org.junit.jupiter.api.Assertions"), edges);
        assertTrue(parser.hasSources(module));
    }

    @Test
    void aModuleWithoutJavaFilesHasNoSources(@TempDir Path module) throws IOException {
        Files.writeString(module.resolve("pom.xml"), "<project/>");
        assertFalse(parser.hasSources(module));
        // Even with no Java files the parser returns a graph, here with no edges;
        // iterator().next() would throw if the returned set were empty.
        assertTrue(parser.parseEntryGraphs(module, List.of()).iterator().next().getReversedEdges().isEmpty());
    }

    private static String describe(Edge<ClassElement> edge) {
        // Renders an edge as "source->target" from each element's string form, which the expected
        // set treats as the class's dotted name.
        return edge.getSource() + "->" + edge.getTarget();
    }
}
