package io.mend.analysis.intf;

/**
 * Converts the engine's internal names into names displayed to users; languages may specialise
 * it.
 */
public interface IInternalToDisplayNameConversion {
}
