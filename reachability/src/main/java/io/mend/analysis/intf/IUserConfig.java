package io.mend.analysis.intf;

/**
 * Settings given by the user of the analysis.
 */
public interface IUserConfig {
    /**
     * The time limit, in seconds, for one batch of entry points.
     */
    int getMaxTimePerEntryBatchSeconds();
}
