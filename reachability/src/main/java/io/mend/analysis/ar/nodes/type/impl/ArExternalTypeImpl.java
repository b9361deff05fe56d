/*
 * Represents a type defined outside the analyzed code, identified by its name alone, together with
 * a cache that hands out one shared instance per name. Callers obtain instances through the cache.
 * The cache first runs each requested name through a native-to-internal translation function, then
 * creates or reuses the entry under the translated name. Member extension appends a member to an
 * existing type's name and cuts the result to a fixed number of segments before looking it up. The
 * cache methods that touch the map are synchronized, so one cache can be shared across threads.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.DebugHelper;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.FqnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class ArExternalTypeImpl extends ArTypeImpl implements ArExternalType {

    private static final long serialVersionUID = -2307010402272732957L;

    /**
     * Shared placeholder built outside any cache; since equality is by name, a cached type with
     * the same name would compare equal to it.
     */
    public static final ArExternalTypeImpl DUMMY_EXTERNAL_TYPE = new ArExternalTypeImpl("--dummy-external-type--");

    public static final String DUMMY_VAR_CONTROL  = "control";
    public static final String DUMMY_VAR_CONTROL1 = "control1";
    public static final String DUMMY_VAR_CONTROL2 = "control2";
    public static final String DUMMY_VAR_CONTROL3 = "control3";

    /**
     * Private, so instances come only from the cache or the placeholder constant; there is no
     * source location, so every position is set to the head value.
     */
    private ArExternalTypeImpl(String name_) {
        setName(name_);
        setArRange(ArRange.head());
        setStartFullExpressionPosition(ArPosition.head());
        setEndFullExpressionPosition(ArPosition.head());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor_, R data_) {
        return visitor_.visit(this, data_);
    }

    @Override
    public String getFilepathOrNull() {
        // A fixed marker is returned instead of a path, because an external type has no source
        // file.
        return "external type";
    }

    @Override
    public String toString() {
        return "ExternalType " + getName();
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the name, so range and position fields never affect map or
        // set membership.
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object other_) {
        if (this == other_) {
            return true;
        }
        if (other_ instanceof ArExternalTypeImpl other) {
            return getName().equals(other.getName());
        }
        return false;
    }

    public static class ExternalTypeCache implements Serializable {

        private static final long serialVersionUID = -2087721303904002914L;

        /**
         * Keyed by the translated name, not by the name the caller requested.
         */
        private final Map<String, ArExternalType> cache = new HashMap<>();
        private final Function<String, String> nativeToArTypeTranslation;
        private final int maxSegmentsInExternalType;
        private final Language language;

        public ExternalTypeCache(
                Function<String, String> nativeToArTypeTranslation_,
                int maxSegmentsInExternalType_,
                Language language_) {
            this.nativeToArTypeTranslation = nativeToArTypeTranslation_;
            this.maxSegmentsInExternalType = maxSegmentsInExternalType_;
            this.language = language_;
        }

        /**
         * Example: type "a.b" with member "c" gives "a.b.c", which is then cut to
         * maxSegmentsInExternalType segments and translated inside getOrCreate before lookup.
         */
        public synchronized ArExternalType extendTypeWithMember(
                ArExternalType et_,
                String member_) {
            // the module export pseudo-member stands for the type itself
            String name = member_.equals("_ws_js_module_export_object_var_") ?
                    et_.getName() :
                    et_.getName() + "." + member_;

            name = FqnUtils.limitToSegments(name, maxSegmentsInExternalType);

            return getOrCreate(name);
        }

        public Stream<ArExternalType> perhapsExtendTypeWithMember(
                ArExternalType et_,
                String member_) {
            // For Scala or later languages, a base name that already looks like a fully qualified
            // name yields an empty stream, so the caller gets no extended type.
            if (language.isScalaOrLater() && FqnUtils.looksLikeAnFqn(et_.getName())) {
                return Stream.of();
            }
            return Stream.of(extendTypeWithMember(et_, member_));
        }

        public synchronized ArExternalType getOrCreate(String name_) {
            var requestedName = name_;
            name_ = nativeToArTypeTranslation.apply(name_);

            if (DebugHelper.TYPE_ANALYSIS_TRACE_ENABLED) {
                // Presence is checked before computeIfAbsent so the trace can report whether this
                // call reused an existing entry.
                boolean existed = cache.containsKey(name_);
                ArExternalType result = cache.computeIfAbsent(name_, ArExternalTypeImpl::new);
                DebugHelper.traceExternalTypeCacheGetOrCreate(requestedName, name_, existed, language);
                return result;
            } else {
                return cache.computeIfAbsent(name_, ArExternalTypeImpl::new);
            }
        }

        public synchronized List<String> getAllValueNames() {
            // Values are copied under the lock before mapping; the result comes from toList, so it
            // is unmodifiable, and its order follows the hash map, not creation order.
            return new ArrayList<>(cache.values()).stream().map(ArType::getName).toList();
        }
    }

}
