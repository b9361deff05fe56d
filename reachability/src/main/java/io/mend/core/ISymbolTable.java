package io.mend.core;

import com.fasterxml.jackson.databind.JsonNode;

import io.mend.core.util.FqnUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public interface ISymbolTable {

    /**
     * Uses the given contextFqn to resolve typeIdentifier and returns
     * all type FQNs matching typeIdentifier and its subtypes.
     * If contextFqn is an empty string, use root scope.
     */
    Set<String> resolveToTypeFqns(String contextFqn, String typeIdentifier);

    /**
     * Returns all type FQNs of the given fieldName contained in ownerFqn or its subtypes.
     *
     * e.g., <code>
     *     class A {
     *         C field1;
     *     }
     *     class B {
     *         C field1;
     *     }
     *     m(x) {
     *         x.field1
     *     }
     * </code>
     */
    Set<String> mkFieldTypeFqns(String ownerFqn, String fieldName, boolean includeSubtypes);

    /**
     * Tests whether the symbol table contains the given FQN.
     */
    boolean isPresent(String fqn);

    /**
     * Retrieves all type FQNs that represent direct super types of the given FQN.
     *
     * e.g., <code>
     *     class A extends B, C implements D {
     *     }
     * </code>
     * result: [B, C, D]
     *
     */
    Set<String> getDirectSuperFqns(String fqn);

    /**
     * Transitively collects the super type FQNs of the given FQN (without type arguments),
     * excluding the type itself.
     */
    default Set<String> getAllSuperFqns(String fqn) {
        // Type arguments are stripped up front so that, e.g., List<String> and List<Integer> reach
        // the same node and the start type can be removed at the end.
        String fqnWOTA = FqnUtils.removeTypeArgumentsFromFqn(fqn);

        ArrayList<String> fqnsToProcess = new ArrayList<>();
        fqnsToProcess.add(fqnWOTA);

        HashSet<String> res = new HashSet<>();
        // Depth-first walk with an explicit stack; the visited set doubles as the result, so
        // diamond or cyclic hierarchies terminate and each FQN is expanded once.
        while (!fqnsToProcess.isEmpty()) {
            String curFqn = fqnsToProcess.remove(fqnsToProcess.size() - 1);
            boolean firstVisit = res.add(curFqn);
            if (!firstVisit) {
                continue;
            }
            // Supertypes are stripped of type arguments before queuing so duplicates differing
            // only in arguments collapse.
            this.getDirectSuperFqns(curFqn).forEach(superFqn -> fqnsToProcess.add(FqnUtils.removeTypeArgumentsFromFqn(superFqn)));
        }
        // The start FQN was added as the first visit; removing it excludes the type itself, even
        // if a cycle leads back to it.
        res.remove(fqnWOTA);
        return res;
    }

    /**
     * Returns the direct subclasses of the type described by the given FQN.
     */
    Set<String> getDirectSubclassFqnsForProjectTypeFqn(String fqnWithoutTypeArgs);

    /**
     * Returns the FQNs of the types that the type described by the given FQN may be implicitly cast to.
     */
    Set<String> getImplicitCastTargetFqns(String contextFqn);

    /**
     * Returns the set of paths that contain the declaration of the type with the
     * passed fqn.
     */
    Set<Path> getPaths(String fqn);

    /**
     * Returns the set of type fqns for that fqn and all its subtypes
     *
     * @param fqn the fqn of the type for which the subtypes are requested
     * @return the set of type fqns for that fqn and all its subtypes
     */
    Set<String> getSelfAndAllSubtypeFqns(String fqn);

    /**
     * Default is a no-op; implementations that support incremental updates override it.
     */
    default void incorporateIncrementalDataForOneCuFile(String absFileNameOrEmpty,
                                                        JsonNode incrementalSymbolTableData) {
        // does nothing by default
    }
}
