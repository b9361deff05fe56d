package com.soltavex.analysis.reachability.java;

import com.google.common.collect.Sets;
import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassGraphException;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.MethodParameterInfo;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaClassGraphBuilder implements GraphBuilder<ClassElement> {

    private static final Logger logger = LoggerFactory.getLogger(JavaClassGraphBuilder.class);

    /** classgraph throws while parsing the type signatures of the named class's method, aborting the whole scan
     *  Captures the class that should be rejected in order to rescan the artifact without it */
    private static final Pattern UNPARSABLE_SIGNATURE = Pattern.compile(
            "Invalid type signature for method (\\S+)\\.[^.\\s]+ in classpath element");

    /** Each failure rejects at most one more class, so this is also the rescan ceiling **/
    private static final int MAX_REJECTED_CLASSES = 10;

    /**
     * Load jar into provided graph
     * DO NOT USE .parallel() ON THIS it will break
     *
     * @param graph existing graph
     * @param dep dep to load
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public void loadInto(Graph<ClassElement> graph, Dependency dep) throws InterruptedException, IOException {
        File artifact = dep.getArtifact();
        if (artifact == null) {
            logger.warn("Skipping Java class graph load for dependency without artifact: {}",
                    dep.getCoordinates());
            return;
        }
        Set<String> classpath = new HashSet<>();
        classpath.add(artifact.getCanonicalPath());

        Set<String> rejectedClasses = new HashSet<>();
        // for attempt (0..MAX), total tries = MAX + 1
        for (int attempt = 0; attempt <= MAX_REJECTED_CLASSES; attempt++) {
            try (ScanResult scanResult = getClassGraph(classpath, rejectedClasses).scan()) {
                ClassInfoList allClasses = scanResult.getAllClasses();
                // Nodes are added only after a scan fully succeeds, so a failed attempt adds
                // nothing before the rescan.
                allClasses.forEach(node -> addNode(graph, node));
                return;
            } catch (ClassGraphException e) {
                String unparsableClass = unparsableSignatureClass(e);
                boolean lastAttempt = attempt == MAX_REJECTED_CLASSES;
                // A class already rejected failing again means rejection did not help, so the loop
                // stops instead of repeating the same scan.
                if (lastAttempt || unparsableClass == null || !rejectedClasses.add(unparsableClass)) {
                    // not recoverable: out of attempts, not a signature problem, or seen this class already
                    throw e;
                }
                logger.warn("Rescanning {} without class {}: classgraph cannot parse one of its method signatures",
                        dep.getCoordinates(), unparsableClass);
            }
        }
    }

    /** The class named by an "Invalid type signature" failure found among the exception and its causes */
    private String unparsableSignatureClass(Throwable failure) {
        for (Throwable cause : ExceptionUtils.getThrowableList(failure)) {
            // String.valueOf turns a null message into "null", so causes without a message simply
            // fail to match.
            Matcher matcher = UNPARSABLE_SIGNATURE.matcher(String.valueOf(cause.getMessage()));
            if (matcher.find()) {
                // Group 1 is the class part before the last dot, e.g. "a.b.C.run" gives "a.b.C".
                return matcher.group(1);
            }
        }
        return null;
    }

    private ClassGraph getClassGraph(Set<String> classpath, Set<String> rejectedClasses) {
        return new ClassGraph()
                .enableInterClassDependencies()
                .enableExternalClasses()
                .enableClassInfo()
                .enableMethodInfo()
                // explicitly provide the classpath to scan - avoid hitting all filesystems
                .overrideClasspath(classpath)
                // drop classes whose signatures classgraph cannot parse so the rest still scans
                .rejectClasses(rejectedClasses.toArray(new String[0]));
    }

    private void addNode(Graph<ClassElement> graph, ClassInfo node) {
        String nodeName = node.getName();
        ClassElement source = rawVertexToClassElement(nodeName);
        // Java system classes are skipped both as sources and as targets, so no edge touches them.
        if (isValidClass(source)) {
            setAttributes(node, source);
            // the class is a node even when it refers to no other class
            graph.addNode(source);
            // directOnly keeps just classes this class refers to itself, not ones reached through
            // other classes.
            ClassInfoList neighbors = node.getClassDependencies().directOnly();
            for (ClassInfo neighbor: neighbors) {
                String neighborName = neighbor.getName();
                ClassElement target = rawVertexToClassElement(neighborName);
                if (isValidClass(target)) {
                    // Attributes are set per ClassElement instance, so the same class gets them
                    // again each time it appears as a neighbor.
                    setAttributes(neighbor, target);
                    if (isSuperClass(node, neighbor)) {
                        // Interfaces count too, so an implemented interface is also tagged
                        // SUPERCLASS.
                        graph.addEdge(source, target, JavaEdgeAttribute.SUPERCLASS);
                    } else {
                        graph.addEdge(source, target);
                    }
                }
            }
        }
    }

    private boolean isValidClass(ClassElement classElement) {
        String packageName = classElement.getPackageName();
        return !ValidationUtils.isJavaSystem(packageName);
    }

    private ClassElement rawVertexToClassElement(String rawVertexName) {
        String vertexName = cleanVertexName(rawVertexName);
        return new ClassElement(vertexName);
    }

    /**
     * Override to cleanup this class name
     */
    protected String cleanVertexName(String vertexName) {
        return vertexName;
    }

    /**
     * Set attributes for the class
     */
    private void setAttributes(ClassInfo node, ClassElement classElement) {
        // Attribute values are the strings "true" or "false", so readers must compare text, not
        // booleans.
        classElement.setAttribute("ext", String.valueOf(node.isExternalClass()));
        classElement.setAttribute("ref_loader", String.valueOf(isReflectionLoader(node)));
        classElement.setAttribute("concrete", String.valueOf(isConcrete(node)));
    }

    /**
     * Concrete default.
     *
     * A concrete class, sometimes also known as a normal class, is one that can be instantiated
     */
    private boolean isConcrete(ClassInfo node) {
        return node.isStandardClass() && !node.isAbstract();
    }


    /**
     * When a class obtains a ClassLoader, with which it can explicitly load any class,
     * it is a dangerous regression to reachability
     */
    private boolean isReflectionLoader(ClassInfo node) {

        String springBeanPackage = "org.springframework.beans.factory";
        // Checked before the loader tests, so any class whose name starts with this prefix is
        // never a loader.
        if (node.getName().startsWith(springBeanPackage)) {
            // spring bean factory classes are never treated as loaders
            return false;
        }

        // Inner classes always report false, even if they use ServiceLoader or declare a loading
        // method.
        if (node.isInnerClass()) {
            // do not look at inner classes or closures
            return false;
        }

        return isServiceLoader(node) || isClassLoader(node);
    }


    private boolean isServiceLoader(ClassInfo node) {
        ClassInfoList directDependencies = node.getClassDependencies().directOnly();
        // A direct reference to ServiceLoader is enough; whether it is called is not checked.
        return directDependencies.containsName("java.util.ServiceLoader");
    }

    /**
     * Determine if the class declares a public method that looks like a class loader
     *
     * Return type is Object
     * Some parameter is a String or a Class
     */
    private boolean isClassLoader(ClassInfo node) {
        return node.getDeclaredMethodInfo().stream()
                .anyMatch(JavaClassGraphBuilder::isPublicLoadingMethod);
    }

    private static boolean isPublicLoadingMethod(MethodInfo methodInfo) {
        return Modifier.isPublic(methodInfo.getModifiers())
                && returnsObject(methodInfo)
                && containsStringOrClassParam(methodInfo);
    }

    private static boolean containsStringOrClassParam(MethodInfo methodInfo) {
        return Arrays.stream(methodInfo.getParameterInfo())
                .map(MethodParameterInfo::getTypeDescriptor)
                .map(Object::toString)
                .anyMatch(JavaClassGraphBuilder::isStringOrClass);
    }

    private static boolean isStringOrClass(String typeDescriptor) {
        // startsWith also matches generic forms such as "java.lang.Class<?>".
        return typeDescriptor.equals("java.lang.String") || typeDescriptor.startsWith("java.lang.Class");
    }

    private static boolean returnsObject(MethodInfo methodInfo) {
        // Matches any method whose return type starts with java.lang.Object, including arrays like
        // "java.lang.Object[]".
        return methodInfo.getTypeDescriptor().toString().startsWith("java.lang.Object");
    }

    private boolean isSuperClass(ClassInfo maybeSub, ClassInfo maybeSuper) {
        Set<ClassInfo> superclasses = Sets.newHashSet(maybeSub.getInterfaces());
        // getSuperclass may be null, which is added too; a null neighbor never occurs in the loop,
        // so it does no harm.
        superclasses.add(maybeSub.getSuperclass());

        return superclasses.contains(maybeSuper);
    }
}
