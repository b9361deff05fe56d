package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.List;

/**
 * A call: obj.m(...) has target obj and method name m; f(...) has target f and no method name.
 */
public interface ArMethodInvocation extends ArInvocation {
    ArNode getTarget();

    /**
     * Null for a plain call f(...), whose callee is the target itself.
     */
    String getMethodNameOrNull();

    /**
     * The arguments; named arguments take the tail, one per entry of getNamedParameters.
     */
    List<ArNode> getArguments();

    List<String> getNamedParameters();

    boolean isConstructorInvocation();

    /**
     * Null when no type arguments were given.
     */
    List<String> getTypeArgumentsOrNull();
}
