package io.mend.analysis.types.util;

/**
 * Type mappings that a language knows statically, without analysis.
 */
public class StaticTypeMappings {
}
