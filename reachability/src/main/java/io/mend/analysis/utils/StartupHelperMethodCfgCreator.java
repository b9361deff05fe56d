package io.mend.analysis.utils;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the CFG of a synthetic startup method as one straight chain from its entry node, through
 * each synthesized call in list order, to its exit node.
 */
public class StartupHelperMethodCfgCreator {

    private final ArType toBeCreatedStartupMethod;

    /**
     * Tail of the chain; every added statement is connected after it and becomes the new tail.
     */
    private ArNode last;

    private final Set<String> parameterBoundingMethods = Set.of("__vueUpdateBoundedVariables");

    /**
     * A class can be initialized more than once, so each init gets its own tmp variable and all of
     * them are kept per class.
     */
    private final Map<ArClass, Set<String>> classToInstanceVarNameMapping = new HashMap<>();

    /** Inherited lifecycle-hook {@link ArMethod}s -> the class that declares their receiver by
     * inheritance, so an instance-method hook can borrow that receiver's tmp variable. */
    private final Map<ArType, ArClass> receiverClassForInheritedMethod = new IdentityHashMap<>();

    public StartupHelperMethodCfgCreator(ArType toBeCreatedStartupMethod) {
        this.toBeCreatedStartupMethod = toBeCreatedStartupMethod;
        this.last = toBeCreatedStartupMethod.getEntryNode();
    }

    /**
     * Declares that the inherited lifecycle-hook {@code inheritedMethod} runs on an instance of
     * {@code receiverClass}. Inherited hooks are invoked in the ancestor they are declared in and
     * borrow the receiver tmp variable of exactly these classes.
     */
    public void declareInheritedMethodReceiver(ArType inheritedMethod, ArClass receiverClass) {
        receiverClassForInheritedMethod.put(inheritedMethod, receiverClass);
    }

    /**
     * Order matters: a class must be handled before its instance methods, since invokeMethod only
     * finds receiver variables that initClass has already recorded.
     */
    public void fillInInvocationStatements(List<ArType> allToBeCalled) {
        for (ArType oneToBeCalled : allToBeCalled) {
            if (oneToBeCalled instanceof ArClass arClass) {
                initClass(arClass);
            } else if (oneToBeCalled instanceof ArMethod method) {
                invokeMethod(method);
            } else {
                defaultInvocation(oneToBeCalled);
            }
        }

        // Always closes the chain, so an empty list yields a direct entry-to-exit edge.
        last.connect(toBeCreatedStartupMethod.getExitNode());
    }

    private void defaultInvocation(ArType targetToBeCalled) {
        // More than two statements is read as having a real body; a body of two or fewer
        // statements gets no call.
        if (targetToBeCalled.getStatements().size() > 2) {
            // If it has no body it's not necessary to call it.
            addToStmtList(new ArSyntheticInvocationImpl(targetToBeCalled, null, null));
        }
    }

    private void initClass(ArClass arClass) {
        // The class body itself runs before its constructor call.
        defaultInvocation(arClass);

        final ArType constructorOrNull = arClass.getDeclarations().stream()
                .filter(d -> d.getName().equals("new")).findAny().orElse(null);

        // toBeCalledClass!!!.new(..);
        final ArInvocation constructorCall;
        if (null != constructorOrNull) {
            // If there's a constructor, then take that. If more, take anyone of them.
            constructorCall = new ArSyntheticInvocationImpl(constructorOrNull, arClass, null);
        } else {
            // If there's no constructor, then create a synthetic one, just to populate the instance.
            String className = arClass.getTypeFqnOrNullOrEmpty();
            // Falls back to the plain name when no fully qualified name is known.
            if (null == className || className.isEmpty()) {
                className = arClass.getName();
            }
            // For example: Class.new()
            final ArIdentifier classNameIdent = ArUtils.mkIdentifier(className, SymtabKind.TYPE);
            constructorCall = new ArMethodInvocationImpl(classNameIdent,
                    "new", List.of(), true, null);
            classNameIdent.setParent(constructorCall);
        }

        // It's not known which class instance will be called by the component, so we need all of them.

        // Some tmp variable name distinction is needed:
        String classInstanceVarName = toBeCreatedStartupMethod.getNewTmpVarName();

        // A repeated init of the same class adds a second variable, so its instance methods are
        // later invoked once per instance.
        classToInstanceVarNameMapping.computeIfAbsent(arClass, x -> new HashSet<>()).add(classInstanceVarName);

        final ArIdentifier lhs = ArUtils.mkIdentifier(classInstanceVarName, SymtabKind.TYPE);

        constructorCall.setIdentifierForResult(lhs);
        lhs.setParent(constructorCall);

        addToStmtList(constructorCall);
    }

    private void invokeMethod(ArMethod method) {
        ArType parent = method.getContainingType();

        if (method.isInstanceMethod()) {
            assert parent instanceof ArClass;

            // An empty result here means no instance of the owning class was created earlier in
            // the list.
            Set<String> instanceVarNames = classToInstanceVarNameMapping.getOrDefault(parent, Set.of());

            if (instanceVarNames.isEmpty()) {
                // Nothing of the owning class is present yet: the method is an inherited lifecycle
                // hook invoked on the subtype. Borrow the receiver tmp variable of the declared
                // receiver class, established by the initClass calls created just before.
                ArClass receiverClassOrNull = receiverClassForInheritedMethod.get(method);
                if (null != receiverClassOrNull) {
                    instanceVarNames = classToInstanceVarNameMapping.getOrDefault(receiverClassOrNull, Set.of());
                }
            }

            // With no receiver variable at all, the method gets no call and its class's bounding
            // method is not invoked either.
            for (String instanceVarName : instanceVarNames) {
                var invocation = new ArSyntheticInvocationImpl(method, null, instanceVarName);

                addToStmtList(invocation);

                // The parameter-bounding method runs after each invocation, so bound variables are
                // refreshed per receiver.
                invokeParameterBoundingMethod(parent);
            }
        } else {
            defaultInvocation(method);

            invokeParameterBoundingMethod(parent);
        }
    }

    private void invokeParameterBoundingMethod(ArType parent) {
        // Only the first match is invoked, even if several declarations share a bounding name.
        parent.getDeclarations().stream()
                .filter(declaration -> parameterBoundingMethods.contains(declaration.getName()))
                .findAny()
                .ifPresent(parameterBoundingMethod -> {
                    addToStmtList(new ArSyntheticInvocationImpl(
                            parameterBoundingMethod, parent, null));
                });
    }
    
    private void addToStmtList(ArNode stmtToBeAdded) {
        // Parenting to the startup method is done before linking so every statement belongs to it.
        stmtToBeAdded.setParent(toBeCreatedStartupMethod);

        this.last.connect(stmtToBeAdded);
        
        this.last = stmtToBeAdded;
    }
}
