package io.mend.analysis.reachability.hashing;

import java.util.EnumMap;
import java.util.Map;

/**
 * The hash builders of a project context, one per purpose.
 */
public class TypeHashBuilders {
    private final Map<HashBuilderType, ArBasedHashBuilder> hashBuilders = new EnumMap<>(HashBuilderType.class);

    /**
     * Replaces any builder already set for this purpose. EnumMap rejects a null type with a
     * NullPointerException.
     */
    public void setHashBuilder(HashBuilderType type, ArBasedHashBuilder builder) {
        hashBuilders.put(type, builder);
    }
}
