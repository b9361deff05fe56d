package io.mend.analysis.intf;

/**
 * A source of project facts that are known outside of the analysis engine, registered under a
 * fact id in the project context.
 */
public interface IExternalProjectFactSource {
    /**
     * Returns the fact for the correlation key, or null if it is unknown.
     */
    String factOrNull(String correlationKey);
}
