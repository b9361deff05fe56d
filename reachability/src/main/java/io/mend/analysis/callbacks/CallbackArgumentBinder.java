package io.mend.analysis.callbacks;

import io.mend.analysis.AnalysisCompiler;

import java.io.Serializable;
import java.util.Set;

/**
 * Gives a parameter of a callback the values it gets from the arguments of the invocation that
 * passes the callback on.
 */
public interface CallbackArgumentBinder<V extends Serializable> {
    /**
     * Computes the callback parameter's values from the values of the invocation's arguments.
     */
    Set<V> resolve(AnalysisCompiler.ArgumentValues<V> invocationArgsValues);

    /**
     * The index of the invocation's argument the values come from (0 is the receiver, k the k-th
     * explicit argument), or null.
     */
    Integer getLinkedCallingMethodArgumentIndexOrNull();
}
