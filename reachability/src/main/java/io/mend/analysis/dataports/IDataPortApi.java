package io.mend.analysis.dataports;

/**
 * The API through which the analysis reports data ports; the implementation is chosen once per
 * project context from the configuration.
 */
public interface IDataPortApi {
}
