/*
 * Contract for a matched value that exposes its current and original AR nodes, its string form,
 * and whether it matched without identifiers being resolved to literals.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.List;

public interface ICvcValue {
    ArNode arNode();

    String stringRepresentation();

    ArNode originalArNode();

    boolean matchedWithoutResolvingIdentifiersToLiterals();

    default List<String> alternativeStringRepresentationsOrNull() {
        return null;
    }
}
