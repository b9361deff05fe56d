package io.mend.analysis.ar.nodes;

/**
 * What kind of symbol a name stands for.
 */
public enum SymtabKind {
    TYPE,
    METHOD,
    /**
     * Fields and variables share this one kind and are not told apart.
     */
    FIELD_OR_VAR
}
