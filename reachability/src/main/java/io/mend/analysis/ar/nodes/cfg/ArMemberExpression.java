package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.SymtabKind;

/**
 * A member of an object, as in obj.member.
 */
public interface ArMemberExpression extends ArNode {
    ArNode getObject();

    String getMember();

    /**
     * The extended member name if one is set, else the member.
     */
    String getExtendedMemberOrMember();

    /**
     * Null until a symbol table kind has been set.
     */
    SymtabKind getSymtabKindOrNull();
}
