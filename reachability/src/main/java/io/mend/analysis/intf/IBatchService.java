package io.mend.analysis.intf;

/**
 * Splits the entry points of a project into batches that are analysed together.
 */
public interface IBatchService {
}
