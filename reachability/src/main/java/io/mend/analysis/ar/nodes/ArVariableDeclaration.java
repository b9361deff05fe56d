package io.mend.analysis.ar.nodes;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

// A variable declaration seen in a scope, together with its type information.
public class ArVariableDeclaration implements Serializable {
	private static final long serialVersionUID = 7993483881779798423L;

	private final String variableName;
	private int flags;
	private final String literalValueTextOrNull;

	// FQNs of the declared type(s), or null.
	private TreeSet<String> typeFqnsOrNull;

	// How the declaration refers to a type (unqualified, without namespace info) in the original text.
	private String declaredTypeRawNameOrNull;

	/**
	 * @param variableName Name of this variable.
	 * @param flags Flags denoting extra info from the AST.
	 * @param typeFqnsOrNull FQNs associated with this variable (or null).
	 * @param literalValueTextOrNull Text value of a literal (or null).
	 */
	public ArVariableDeclaration(
		final String variableName,
		final int flags,
		final Set<String> typeFqnsOrNull,
		final String literalValueTextOrNull
	) {
		this.variableName = variableName;
		this.flags = flags;
		// Copied into a TreeSet, so later changes to the argument are not seen and iteration is in
		// sorted order; null stays null rather than becoming empty.
		this.typeFqnsOrNull = (null == typeFqnsOrNull ? null : new TreeSet<>(typeFqnsOrNull));
		this.literalValueTextOrNull = literalValueTextOrNull;
	}

	public String getVariableName() {
		return this.variableName;
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(final int flags) {
		this.flags = flags;
	}

	/**
	 * Returns the internal set itself; mutating it changes this declaration.
	 */
	public TreeSet<String> getTypeFqnsOrNull() {
		return this.typeFqnsOrNull;
	}

	public void setTypeFqnsOrNull(final Set<String> typeFqnsOrNull) {
		// Same copy rule as the constructor: the argument is copied, and null clears the types.
		this.typeFqnsOrNull = (null == typeFqnsOrNull ? null : new TreeSet<>(typeFqnsOrNull));
	}

	public String getLiteralValueTextOrNull() {
		return this.literalValueTextOrNull;
	}

	public String getDeclaredTypeRawNameOrNull() {
		return this.declaredTypeRawNameOrNull;
	}

	public void setDeclaredTypeRawNameOrNull(final String declaredTypeRawNameOrNull) {
		this.declaredTypeRawNameOrNull = declaredTypeRawNameOrNull;
	}
}
