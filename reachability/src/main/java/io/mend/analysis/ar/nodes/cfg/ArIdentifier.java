package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.type.ArType;

/**
 * A variable name, belonging to the type that declares it (its scope).
 */
public interface ArIdentifier extends ArNode {
    /**
     * Compared by plain string equality in DeadTmpVariableDetermination, so equal names in
     * different scopes match there.
     */
    String getName();

    /**
     * The type declaring the variable, or null when it is not known.
     */
    ArType getScopeOrNull();

    /**
     * The only assignment to this variable that reaches the identifier's statement, or null if there
     * is none or more than one.
     */
    ArAssignment determineUniqueRelevantAssignmentOrNull();

    /**
     * The CFG node that contains this identifier, or null.
     */
    ArNode getStatementOrNull();

    /**
     * Null when the kind is not known.
     */
    SymtabKind getSymtabKindOrNull();
}
