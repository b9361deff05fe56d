package io.mend.core.externaltypeinfo;

/**
 * Provides information on types that are declared outside of the analysed project.
 */
public interface IExternalTypeInfo {
    /** Knows no external type. */
    IExternalTypeInfo DUMMY = new IExternalTypeInfo() {};
}
