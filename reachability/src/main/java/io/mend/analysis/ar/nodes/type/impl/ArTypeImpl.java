/*
 * An AR node for a type scope, holding its name, flags, language, statement list, nested types and
 * named variable declarations. Call initialize after construction to set the language; until then
 * getLanguage falls back to the inherited lookup. Fully qualified names and type lookups walk
 * outward through getContainingType, one enclosing type at a time. Nested types are the children
 * that are ArType instances. createProxy wraps the impl in an ArTypeProxy, and a synchronized
 * counter hands out fresh temporary variable names.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArTypeProxy;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the type impls. A type owns its entry and exit nodes from construction on, and its
 * statement list starts as [entry, exit]. The types parented to it are its declarations.
 */
public class ArTypeImpl extends ArNodeImpl implements ArType {
    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private String name;

    /**
     * Stays null until initialize runs, and getLanguage treats null as "ask the base class".
     */
    private Language languageOrNull;

    @Getter
    private final ArEntryNode entryNode = new EntryNode();

    @Getter
    private final ArExitNode exitNode = new ExitNode();

    @Getter
    private final List<ArNode> statements = new ArrayList<>();

    @Getter
    @Setter
    private int flags;

    @Getter
    @Setter
    private String typeFqnOrNullOrEmpty;

    @Getter
    @Setter
    private Collection<DataInstance> closureVariables = List.of();

    /**
     * Keyed by variable name, so the scope holds at most one declaration per name.
     */
    private final Map<String, ArVariableDeclaration> variableDeclarations = new HashMap<>();

    @Setter
    private ArPosition startFullExpressionPosition;

    @Setter
    private ArPosition endFullExpressionPosition;

    /**
     * Advanced only by getNewTmpVarName; it starts at 0, so the first name handed out ends in 1.
     */
    private int tmpVarCount;

    /**
     * Parenting the end nodes to this type is what lets their toString resolve a containing type
     * name; with no edges yet, hasTrivialCfg is true.
     */
    public ArTypeImpl() {
        entryNode.setParent(this);
        exitNode.setParent(this);
        statements.add(entryNode);
        statements.add(exitNode);
    }

    /**
     * Sets the language once the type is built.
     */
    public void initialize(Language language) {
        this.languageOrNull = language;
    }

    @Override
    public Language getLanguage() {
        return null != languageOrNull ? languageOrNull : super.getLanguage();
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    /**
     * The proxy keeps this impl and forwards its reads to it.
     */
    public ArNodeProxy createProxy() {
        return new ArTypeProxy(this);
    }

    @Override
    public String getFilepathOrNull() {
        ArFile file = getArFileOrNull();
        // Null when no enclosing ArFile is found.
        return null == file ? null : file.getFilepath();
    }

    /**
     * The dotted chain of names from the outermost type down to this one.
     */
    @Override
    public String getFullyQualifiedName() {
        ArType container = getContainingType();
        // Recurses outward; for type B declared inside top-level type A this yields "A.B".
        return null == container ? name : container.getFullyQualifiedName() + "." + name;
    }

    @Override
    public Collection<ArType> getDirectlyContainedArTypes() {
        // Only direct children count; statements and other non-type children are filtered out.
        return getChildren().stream().filter(ArType.class::isInstance).map(ArType.class::cast).toList();
    }

    @Override
    public Collection<ArType> getDeclarations() {
        return getDirectlyContainedArTypes();
    }

    /**
     * Declares a variable of this scope, replacing an earlier declaration of the same name.
     */
    public void addArVariableDeclaration(ArVariableDeclaration declaration) {
        variableDeclarations.put(declaration.getVariableName(), declaration);
    }

    @Override
    public ArVariableDeclaration getArVariableDeclarationFromScope(String varName) {
        return variableDeclarations.get(varName);
    }

    @Override
    public boolean hasTrivialCfg() {
        // Also true when the entry has no successors at all, since allMatch holds on an empty
        // stream.
        return entryNode.getSuccessors().stream().allMatch(exitNode::equals);
    }

    @Override
    public boolean isCallable() {
        return false;
    }

    @Override
    public boolean isStatic() {
        return Flags.isStatic(flags);
    }

    @Override
    public ArType getAccessibleType(String typeName) {
        // Searches this type's declarations first, then each enclosing type's, so the innermost
        // match shadows outer ones; null when no scope declares the name.
        for (ArType scope = this; null != scope; scope = scope.getContainingType()) {
            for (ArType declaration : scope.getDeclarations()) {
                if (typeName.equals(declaration.getName())) {
                    return declaration;
                }
            }
        }
        return null;
    }

    /**
     * A type takes no parameters unless it is a method.
     */
    @Override
    public Collection<DataInstance> getAllParameters() {
        return List.of();
    }

    @Override
    public synchronized String getNewTmpVarName() {
        // Synchronized so concurrent callers get distinct numbers; pre-increment yields
        // "_ws_tmp_var_1", then "_ws_tmp_var_2".
        return "_ws_tmp_var_" + ++tmpVarCount;
    }

    @Override
    public String toString() {
        ArType container = getContainingType();
        // Shows only the container's simple name, or null for an outermost type.
        return getClass().getSimpleName() + "{name='" + name + "', parent=" + (null == container ? null : container.getName()) + "}";
    }

    /**
     * The entry or exit node of a type.
     */
    private abstract static class EndNode extends ArNodeImpl {
        private static final long serialVersionUID = 1L;

        /**
         * Either "entry" or "exit"; used only by toString.
         */
        private final String kind;

        EndNode(String kind) {
            this.kind = kind;
        }

        @Override
        public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
            return visitor.visit(this, data);
        }

        @Override
        public String toString() {
            // Prints for example "entry of Foo".
            return kind + " of " + getContainingType().getName();
        }
    }

    private static final class EntryNode extends EndNode implements ArEntryNode {
        private static final long serialVersionUID = 1L;

        EntryNode() {
            super("entry");
        }
    }

    private static final class ExitNode extends EndNode implements ArExitNode {
        private static final long serialVersionUID = 1L;

        ExitNode() {
            super("exit");
        }
    }
}
