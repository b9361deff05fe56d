package io.mend.analysis.intf;

/**
 * Prepares the data that an incremental analysis saves for its next run.
 */
public interface IIncrementalDataSavePreparation {
    /** Prepares nothing. */
    IIncrementalDataSavePreparation DUMMY = new IIncrementalDataSavePreparation() {};
}
