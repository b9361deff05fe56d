package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A plain call target: the call enters the type with the arguments bound to its parameters.
 */
@Getter
@EqualsAndHashCode
public class ArTypeCallTarget implements ICallTarget {
    /**
     * Lombok compares all three fields, so targets for the same type differ when their flags
     * differ. toString shows only the type, so two unequal targets can print alike.
     */
    private final ArType arType;
    private final AnalysisLimitsFlags analysisLimitsFlags;
    private final boolean similarToExternalType;

    public ArTypeCallTarget(ArType arType, AnalysisLimitsFlags analysisLimitsFlags, boolean similarToExternalType) {
        this.arType = arType;
        this.analysisLimitsFlags = analysisLimitsFlags;
        this.similarToExternalType = similarToExternalType;
    }

    @Override
    public String toString() {
        return "->" + arType;
    }
}
