package io.mend.analysis.intf;

/**
 * The context in which rules are matched against the analysis results.
 */
public interface IMatchContext {
}
