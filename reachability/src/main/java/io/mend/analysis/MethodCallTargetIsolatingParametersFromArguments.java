package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.callbacks.CallbackArgumentBinder;

import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A call target that is analysed in isolation from the caller's arguments: its entry state comes
 * from the entry state processor, and its callback parameters from the binders, keyed by parameter
 * position (0 is the instance).
 */
@Getter
@EqualsAndHashCode
public class MethodCallTargetIsolatingParametersFromArguments<V extends Serializable> implements ICallTarget {
    /**
     * Lombok's equals and hashCode use all four fields, yet compareTo sees only the type id and
     * the class, so unequal targets for one type still compare as 0.
     */
    private final ArType arType;
    private final AnalysisLimitsFlags analysisLimitsFlags;
    private final IEntryStateProcessor entryStateProcessor;
    private final Map<Integer, CallbackArgumentBinder<V>> callbackArgumentResolvers;

    public MethodCallTargetIsolatingParametersFromArguments(ArType arType, AnalysisLimitsFlags analysisLimitsFlags,
                                                            IEntryStateProcessor entryStateProcessor,
                                                            Map<Integer, CallbackArgumentBinder<V>> callbackArgumentResolvers) {
        this.arType = arType;
        this.analysisLimitsFlags = analysisLimitsFlags;
        this.entryStateProcessor = entryStateProcessor;
        // The binder map is kept as passed, so later changes by the caller show up here and in
        // hashCode.
        this.callbackArgumentResolvers = callbackArgumentResolvers;
    }

    @Override
    public boolean isSimilarToExternalType() {
        return false;
    }

    @Override
    public String toString() {
        return "->(isolated)" + arType;
    }
}
