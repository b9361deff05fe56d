package io.mend.analysis;

/**
 * Prepares the entry state of a call target that is analysed in isolation from the arguments of
 * its caller; produced together with isolating call targets.
 */
public interface IEntryStateProcessor {
}
