package io.mend.analysis.constant.evaluation.value;

/**
 * A boolean that a condition is known to evaluate to at compile time.
 */
public class BooleanValue {
    /**
     * Final and set only in the constructor, so the value never changes.
     */
    private final boolean bool;

    public BooleanValue(boolean bool) {
        this.bool = bool;
    }

    public boolean getBool() {
        return bool;
    }
}
