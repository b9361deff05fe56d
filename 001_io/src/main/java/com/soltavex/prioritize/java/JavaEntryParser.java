package com.soltavex.prioritize.java;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.parser.EntryParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the module's Java sources: an edge from each declared class to each class it imports.
 */
@Component
public class JavaEntryParser implements EntryParser<ClassElement> {

    private static final Logger logger = LoggerFactory.getLogger(JavaEntryParser.class);
    private static final String JAVA_EXTENSION = ".java";

    private final EntryNodeConverter<ClassElement> entryNodeConverter;

    @Autowired
    public JavaEntryParser(EntryNodeConverter<ClassElement> entryNodeConverter) {
        this.entryNodeConverter = entryNodeConverter;
    }

    @Override
    public Set<Graph<ClassElement>> parseEntryGraphs(Path moduleRoot, Collection<Dependency> dependencies) throws IOException {
        Graph<ClassElement> graph = Graph.create();
        graph.setMetadata(new GraphMetadata("Entries of " + moduleRoot));
        JavaParser parser = new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));
        for (Path source : sources(moduleRoot)) {
            ParseResult<CompilationUnit> result = parser.parse(source);
            Optional<CompilationUnit> unit = result.getResult();
            if (!result.isSuccessful() || unit.isEmpty()) {
                logger.warn("Skipping {}, it does not parse: {}", source, result.getProblems());
                continue;
            }
            addEntryEdges(graph, unit.get());
        }
        return Set.of(graph);
    }

    private void addEntryEdges(Graph<ClassElement> graph, CompilationUnit unit) {
        List<String> imported = unit.getImports().stream().map(JavaEntryParser::importedClass).flatMap(Optional::stream).toList();
        for (TypeDeclaration<?> type : unit.findAll(TypeDeclaration.class)) {
            type.getFullyQualifiedName().ifPresent(declared -> imported.forEach(importedClass ->
                    graph.addEdge(entryNodeConverter.convert(declared), entryNodeConverter.convert(importedClass))));
        }
    }

    /**
     * The class an import names: a static import names a member of it, a package import none.
     */
    private static Optional<String> importedClass(ImportDeclaration importDeclaration) {
        String name = importDeclaration.getNameAsString();
        if (importDeclaration.isStatic()) {
            return importDeclaration.isAsterisk() ? Optional.of(name)
                    : importDeclaration.getName().getQualifier().map(Object::toString);
        }
        return importDeclaration.isAsterisk() ? Optional.empty() : Optional.of(name);
    }

    @Override
    public boolean hasSources(Path module) throws IOException {
        return !sources(module).isEmpty();
    }

    private static List<Path> sources(Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> file.toString().endsWith(JAVA_EXTENSION) && Files.isRegularFile(file)).toList();
        }
    }
}
