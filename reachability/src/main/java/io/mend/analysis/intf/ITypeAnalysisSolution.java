package io.mend.analysis.intf;

import io.mend.analysis.CallGraph;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;

/**
 * The result of the type analysis, on which the memory and protocol analyses build.
 */
public interface ITypeAnalysisSolution {
    /**
     * The call graph over TypeAnalysisValue, the value type the state cache uses.
     */
    CallGraph<TypeAnalysisValue> getCallGraph();

    /**
     * The types that the invocations in the caller may call.
     */
    Set<ArType> getTargets(ArType caller);
}
