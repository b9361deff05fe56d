/*
 * Builds the entry graph of one module from its Java sources. parseEntryGraphs first collects
 * every class name in the dependencies' artifacts with ClassGraph. It then walks the module tree
 * for .java files and parses each one at the Java 17 language level. For each compilation unit,
 * addEntryEdges gathers target classes from the explicit imports (importedClass) and from names
 * that match dependency classes (referencedClasses). It links every type declared in that file to
 * every target. hasSources reuses the same file walk.
 */
package com.soltavex.prioritize.java;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.parser.EntryParser;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the module's Java sources: an edge from each declared class to each class it imports, and
 * to each dependency class that it names in full or through an on-demand import.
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
        // The dependency class set is built once per module and shared by all its source files.
        Set<String> dependencyClasses = dependencyClasses(dependencies);
        JavaParser parser = new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));
        // The walk is recursive, so every .java file under the root counts, test sources included.
        for (Path source : sources(moduleRoot)) {
            // An unreadable file throws IOException and aborts the module; only a file that does
            // not parse is skipped.
            ParseResult<CompilationUnit> result = parser.parse(source);
            Optional<CompilationUnit> unit = result.getResult();
            if (!result.isSuccessful() || unit.isEmpty()) {
                logger.warn("Skipping {}, it does not parse: {}", source, result.getProblems());
                continue;
            }
            addEntryEdges(graph, unit.get(), dependencyClasses);
        }
        // There is always exactly one graph, and it is empty when the module has no parseable
        // sources.
        return Set.of(graph);
    }

    private void addEntryEdges(Graph<ClassElement> graph, CompilationUnit unit, Set<String> dependencyClasses) {
        // Explicit imports are not filtered against the dependency classes, so "import
        // java.util.List;" also yields an edge to java.util.List. distinct drops targets that
        // appear both as an import and as a reference.
        List<String> imported = Stream.concat(unit.getImports().stream().map(JavaEntryParser::importedClass).flatMap(Optional::stream),
                referencedClasses(unit, dependencyClasses).stream()).distinct().toList();
        // findAll also finds nested types, such as "p.Outer.Inner", and each of them gets the
        // file's targets too. A type without a fully qualified name is skipped.
        for (TypeDeclaration<?> type : unit.findAll(TypeDeclaration.class)) {
            // Every declared type is linked to every target of the file, so 2 types and 3 targets
            // give 6 edges.
            type.getFullyQualifiedName().ifPresent(declared -> imported.forEach(importedClass ->
                    graph.addEdge(entryNodeConverter.convert(declared), entryNodeConverter.convert(importedClass))));
        }
    }

    /**
     * The class an import names: a static import names a member of it, a package import none.
     */
    private static Optional<String> importedClass(ImportDeclaration importDeclaration) {
        String name = importDeclaration.getNameAsString();
        // Examples: "import static a.B.m;" gives a.B through the qualifier, and "import static
        // a.B.*;" gives a.B itself. "import a.B;" gives a.B, and "import a.*;" gives nothing.
        if (importDeclaration.isStatic()) {
            return importDeclaration.isAsterisk() ? Optional.of(name)
                    : importDeclaration.getName().getQualifier().map(Object::toString);
        }
        return importDeclaration.isAsterisk() ? Optional.empty() : Optional.of(name);
    }

    /**
     * The dependency classes that the unit names in full, or by a simple name that the package of
     * one of its on-demand imports holds.
     */
    private static Set<String> referencedClasses(CompilationUnit unit, Set<String> dependencyClasses) {
        // Only non-static on-demand imports name packages whose simple names can be resolved
        // below.
        List<String> packages = unit.getImports().stream().filter(i -> i.isAsterisk() && !i.isStatic())
                .map(ImportDeclaration::getNameAsString).toList();
        Set<String> names = new HashSet<>();
        // Types yield their name as written, either qualified, such as "a.b.C", or simple, such as
        // "C".
        unit.findAll(ClassOrInterfaceType.class).forEach(type -> names.add(type.getNameWithScope()));
        unit.findAll(NameExpr.class).forEach(name -> names.add(name.getNameAsString()));
        // A qualified expression such as "a.b.C.x" is kept whole, so it matches only when that
        // exact text is a dependency class.
        unit.findAll(FieldAccessExpr.class).forEach(access -> names.add(access.toString()));
        Set<String> referenced = new HashSet<>();
        for (String name : names) {
            if (dependencyClasses.contains(name)) {
                referenced.add(name);
            }
            // Each name is also tried under every on-demand package: with "import lib.*;", the
            // name "Parser" matches when "lib.Parser" is a dependency class.
            packages.stream().map(packageName -> packageName + "." + name).filter(dependencyClasses::contains).forEach(referenced::add);
        }
        return referenced;
    }

    private static Set<String> dependencyClasses(Collection<Dependency> dependencies) {
        // Dependencies without an artifact add no classes.
        List<File> artifacts = dependencies.stream().map(Dependency::getArtifact).filter(Objects::nonNull).toList();
        // Without any artifact the scan is skipped and no name can match a dependency class.
        if (artifacts.isEmpty()) {
            return Set.of();
        }
        // overrideClasspath limits the scan to the artifacts rather than the running classpath.
        // Class info must be enabled for getAllClasses, and closing the result releases the scan's
        // resources.
        try (ScanResult scanResult = new ClassGraph().overrideClasspath(artifacts).enableClassInfo().scan()) {
            return new HashSet<>(scanResult.getAllClasses().getNames());
        }
    }

    @Override
    public boolean hasSources(Path module) throws IOException {
        // True as soon as the tree holds any regular .java file, found by the same walk as
        // parsing.
        return !sources(module).isEmpty();
    }

    private static List<Path> sources(Path root) throws IOException {
        // A missing root, or one that is not a directory, yields no sources instead of failing the
        // walk.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(root)) {
            // The list is materialized inside the try block because the walk stream is closed at
            // its end. The regular-file check excludes directories whose names end in .java.
            return files.filter(file -> file.toString().endsWith(JAVA_EXTENSION) && Files.isRegularFile(file)).toList();
        }
    }
}
