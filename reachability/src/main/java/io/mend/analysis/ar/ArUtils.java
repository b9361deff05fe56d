package io.mend.analysis.ar;

import com.google.common.base.Strings;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMemberExpressionImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArTestImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArBooleanLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArCfgBooleanLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArCfgFloatLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArCfgLongLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArCfgNoneLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArCfgStringLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFloatLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArLongLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArNoneLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;
import io.mend.analysis.ar.parser.Cfg;
import io.mend.analysis.ar.parser.Expr;
import io.mend.analysis.intf.IFqnLanguageMatcher;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.Pair;
import io.mend.core.util.PrefixedSymbolsUtils;
import io.mend.core.util.Ptr;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArUtils {
    public static final String CAST_METHOD_PFIX = "cast:";

    public static ArMethodInvocationImpl mkMethodInvocation(ArNode target, List<ArNode> arguments) {
        return mkMethodInvocation(target, arguments, false, null);
    }

    public static ArMethodInvocationImpl mkMethodInvocation(ArNode target, List<ArNode> arguments, boolean isConstructorInvocation,
                                                           ArIdentifier identForResultOrNull) {
        return mkMethodInvocation(target, arguments, isConstructorInvocation, identForResultOrNull, null);
    }

    /**
     * If target is a member expression, its object becomes the invocation target and its member the method name.
     * Otherwise, target is used as is, together with methodNameOrNull.
     * Null arguments are replaced by {@link ArNoneLiteralImpl} nodes.
     */
    public static ArMethodInvocationImpl mkMethodInvocation(ArNode target, List<ArNode> arguments, boolean isConstructorInvocation,
                                                           ArIdentifier identForResultOrNull, String methodNameOrNull) {
        // Copying into an ArrayList makes the list mutable, so null arguments can be replaced in
        // place; an empty list is left alone because the loop below never writes to it.
        if (!arguments.isEmpty() && !(arguments instanceof ArrayList)) {
            arguments = new ArrayList<>(arguments);
        }

        // Null arguments become none-literals here, so every later consumer of the invocation can
        // rely on non-null arguments.
        for (int i = 0; i < arguments.size(); i++) {
            if (null == arguments.get(i)) {
                arguments.set(i, new ArNoneLiteralImpl());
            }
        }

        final ArNode targetToUse;
        final String methodNameOrNullToUse;
        final String extendedMethodNameOrNullToUse;
        // For a member expression like "obj.m", obj becomes the target and "m" the method name;
        // methodNameOrNull is ignored in this case.
        if (target instanceof ArMemberExpression) {
            ArMemberExpression me = (ArMemberExpression) target;
            targetToUse = me.getObject();
            methodNameOrNullToUse = me.getMember();
            String extendedCandidate = me.getExtendedMemberOrMember();
            // The extended name is kept only when it differs from the plain member, so an
            // invocation carries an extended method name only when it adds information.
            if (!Objects.equals(methodNameOrNullToUse, extendedCandidate)) {
                extendedMethodNameOrNullToUse = extendedCandidate;
            } else {
                extendedMethodNameOrNullToUse = null;
            }
        } else {
            targetToUse = target;
            methodNameOrNullToUse = methodNameOrNull;
            extendedMethodNameOrNullToUse = null;
        }

        // The range is taken from the original target, including a member expression, so the
        // invocation spans "obj.m" rather than just "obj".
        ArMethodInvocationImpl result = new ArMethodInvocationImpl(
                targetToUse, methodNameOrNullToUse, arguments, isConstructorInvocation, target.getArRange());

        if (null != extendedMethodNameOrNullToUse) {
            result.setExtendedMethodName(extendedMethodNameOrNullToUse);
        }

        if (null != identForResultOrNull) {
            result.setIdentifierForResult(identForResultOrNull);
        }

        return result;
    }


    /**
     * True only for a non-static variable declared in a class scope, since each instance of the
     * class then holds its own value.
     */
    public static boolean varMightRepresentSeveralInstances(ArType scope, String varName) {
        ArVariableDeclaration declOrNull;
        return scope instanceof ArClass &&
                null != (declOrNull = scope.getArVariableDeclarationFromScope(varName)) &&
                !Flags.isStatic(declOrNull.getFlags());
    }

    /**
     * Each operator's string form is its type prefix plus its name, e.g. ADD is "infix:plus" and
     * PLUS is "prefix:plus"; this string is the lookup key.
     */
    public enum ArOperator {
        GT("gt", ArOperatorType.INFIX),
        GE("gte", ArOperatorType.INFIX),
        LT("lt", ArOperatorType.INFIX),
        LE("lte", ArOperatorType.INFIX),
        SPACESHIP("spaceship", ArOperatorType.INFIX),
        PIPE("pipe", ArOperatorType.INFIX),
        EQ("eq", ArOperatorType.INFIX),
        NEQ("noteq", ArOperatorType.INFIX),
        CASE_EQ("caseEq", ArOperatorType.INFIX),
        ADD("plus", ArOperatorType.INFIX),
        SUB("minus", ArOperatorType.INFIX),
        MUL("times", ArOperatorType.INFIX),
        MATMUL("matmul", ArOperatorType.INFIX),
        DIV("div", ArOperatorType.INFIX),
        FDIV("flordiv", ArOperatorType.INFIX),
        MOD("mod", ArOperatorType.INFIX),
        AND("logand", ArOperatorType.INFIX),
        OR("logor", ArOperatorType.INFIX),
        XOR("logxor", ArOperatorType.INFIX),
        BITAND("bitand", ArOperatorType.INFIX),
        BITOR("bitor", ArOperatorType.INFIX),
        BITXOR("bitxor", ArOperatorType.INFIX),
        BITANDNOT("bitandnot", ArOperatorType.INFIX),
        BITNOT("bitnot", ArOperatorType.PREFIX),
        SHR("shr", ArOperatorType.INFIX),
        SHL("shl", ArOperatorType.INFIX),
        USHR("unsignedshr", ArOperatorType.INFIX),
        POW("power", ArOperatorType.INFIX),
        IN("in", ArOperatorType.INFIX),
        NIN("notin", ArOperatorType.INFIX),
        IS("is", ArOperatorType.INFIX),
        NIS("isnot", ArOperatorType.INFIX),
        AS("as", ArOperatorType.INFIX),
        ASSIGN("assign", ArOperatorType.INFIX),
        INSTANCEOF("instanceof", ArOperatorType.INFIX),
        COALESCING("coalescing", ArOperatorType.INFIX),
        NULLCOALESCING("nullcoalescing", ArOperatorType.INFIX),

        /**
         * FINC and INC share the name "plusplus" but differ by prefix, giving "prefix:plusplus"
         * and "postfix:plusplus".
         */
        FINC("plusplus", ArOperatorType.PREFIX),  // also postfix
        FDEC("minusminus", ArOperatorType.PREFIX),  // also postfix
        NOT("not", ArOperatorType.PREFIX),
        PLUS("plus", ArOperatorType.PREFIX),
        MINUS("minus", ArOperatorType.PREFIX),
        INC("plusplus", ArOperatorType.POSTFIX), // also prefix
        DEC("minusminus", ArOperatorType.POSTFIX), // also prefix
        NONNULL("nonNull", ArOperatorType.POSTFIX),
        TYPEOF("typeof", ArOperatorType.PREFIX),
        AWAIT("await", ArOperatorType.PREFIX),
        VOID("void", ArOperatorType.PREFIX),
        /**
         * DELPROP has the same string as VOID, "prefix:void"; the static map keeps the later
         * constant, so toOperator("prefix:void") returns DELPROP.
         */
        DELPROP("void", ArOperatorType.PREFIX),
        BACK_INDEX("indexfromend", ArOperatorType.PREFIX),
        DEREF("deref", ArOperatorType.PREFIX),
        ADDR("addressOf", ArOperatorType.PREFIX),
        EXTENSION("__extension__", ArOperatorType.PREFIX),
        ARRAY_ACCESS("array_access", ArOperatorType.POSTFIX),
        CALL("call", ArOperatorType.POSTFIX),

        ARROW("arrow", ArOperatorType.INFIX),
        BACKSLASH("backslash", ArOperatorType.INFIX),
        RANGE("range", ArOperatorType.INFIX),
        RANGE_EXCLUSIVE("rangeExclusive", ArOperatorType.INFIX),
        MATCH("match", ArOperatorType.INFIX),
        NOTMATCH("notmatch", ArOperatorType.INFIX),
        CHECKNULL("checkNull", ArOperatorType.INFIX),
        COMPARE("compare", ArOperatorType.INFIX),
        UNKNOWN("unknown", ArOperatorType.INFIX);

        public enum ArOperatorType {
            INFIX("infix:"),
            POSTFIX("postfix:"),
            PREFIX("prefix:");

            private final String name;
            ArOperatorType(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return this.name;
            }
        }

        /**
         * Unknown strings, including null, map to UNKNOWN rather than failing.
         */
        public static ArOperator toOperator(String name) {
            return operatorStringToOperator.getOrDefault(name, UNKNOWN);
        }

        /**
         * Null is rejected explicitly here, unlike toOperator.
         */
        public static boolean isOperator(String name) {
            return name != null && operatorStringToOperator.containsKey(name);
        }

        private final String op;        //without any type prefix
        private final String operatorString;    //composed of ArOperatorType and full op name

        private static final Map<String, ArOperator> operatorStringToOperator = new HashMap<>();

        static {
            for (ArOperator op : ArOperator.values()) {
                operatorStringToOperator.put(op.toString(), op);
            }
        }

        ArOperator(String op, ArOperatorType operatorType) {
            this.op = op;
            this.operatorString = operatorType.toString() + op;
        }

        @Override
        public String toString() {
            return this.operatorString;
        }
    }

    /**
     * Two passes: every node is copied first, so the second pass can look up the copy of any
     * predecessor or successor while wiring.
     */
    public static void mkCopy(List<ArNode> arNodes, Map<ArNode, ArNode> originalToCopyAccu) {
        arNodes.forEach(arNode -> originalToCopyAccu.put(arNode, mkStatementLevelCopy(arNode, x -> null)));

        // now hook up things
        arNodes.forEach(arNode -> {
            if (arNode instanceof ArCfgNode) {
                ArCfgNode arCfgNode = (ArCfgNode) arNode;
                ArNode copy = originalToCopyAccu.get(arCfgNode);

                // Predecessors outside the copied set are dropped, so copies of entry-like nodes
                // only get predecessors from within the same node list.
                fillInCopies(arCfgNode.getPredecessors().stream().filter(originalToCopyAccu::containsKey).toList(),
                        copy::addToPredecessors, originalToCopyAccu);
                // Successors are not filtered; a successor outside arNodes maps to a null copy.
                fillInCopies(arCfgNode.getSuccessors(), copy::addToSuccessors, originalToCopyAccu);

                // Sorting fixes the connection order, so copying the same nodes twice yields the
                // same edge order.
                for (ArNode succ : arCfgNode.getSuccessors().stream().sorted().toList()) {
                    ArNode copyOfSucc = originalToCopyAccu.get(succ);
                    copy.connect(copyOfSucc, arCfgNode.getSuccessorTypes(succ));
                }
            }
        });
    }

    /**
     * Originals are sorted before use, so copies are handed to accu in a stable order; an original
     * missing from the map hands null to accu.
     */
    public static void fillInCopies(Collection<ArNode> originals,
                                    Consumer<ArNode> accu,
                                    Map<ArNode, ArNode> originalToCopy) {
        originals
                .stream()
                .sorted()
                .forEachOrdered( original -> accu.accept(originalToCopy.get(original)));
    }

    /**
     *
     * @param original actual program transition nodes only such as {@link ArAssignment} or {@link ArMemberExpression}.
     *                 _not_ top-level nodes such as method or classes, and not control-flow nodes such
     *                 as {@link ArJoin} are supported.
     * @param overrider every node handled by this step-level-function is first forwarded to this overrider. If the
     *                   overrider produces a non-null result, then this result is given back out (it is assumed to have
     *                   done everything needed to ensure the copy; means nothing more to do here) , else the
     *                   default implementation is invoked.
     * @return a copy of the original.
     */
    public static ArNode mkStatementLevelCopy(ArNode original, Function<ArNode, ArNode> overrider) {
        // Null copies to null, so optional child nodes can be copied without checks by the caller.
        if (null == original) {
            return null;
        }
        // The overrider takes precedence; when it returns non-null, the default copying is skipped
        // entirely, including for children.
        ArNode candidateOrNull = overrider.apply(original);
        if (null != candidateOrNull) {
            return candidateOrNull;
        }
        // The copying visitor throws IllegalArgumentException for node kinds it does not handle.
        return Objects.requireNonNull(original.accept(COPYING_VISITOR, overrider));
    }

    /**
     * inserts the given statement into arMethod, directly after pivot
     * @param arStatement
     * @param arMethod
     * @param pivot an arNode that _must_ be contained in the body of arMethod
     */
    public static void insertArStatementAfterPivot(ArNode arStatement, ArType arMethod, ArNode pivot) {
        // The statement is also appended to the method's statement list, so it is part of the
        // method body and not only of the CFG.
        arStatement.setParent(arMethod);
        arMethod.getStatements().add(arStatement);

        // Order matters: pivot's successors must be taken before clearSuccessors, or the statement
        // would end up with no successors.
        arStatement.addToSuccessors(pivot.getSuccessors());
        arStatement.addToPredecessors(pivot);
        pivot.clearSuccessors();
        pivot.addToSuccessors(arStatement);

        // rewire successors, too
        arStatement.getSuccessors().forEach(succ -> {
            succ.removeFromPredecessors(pivot);
            succ.addToPredecessors(arStatement);
        });
    }

    /**
     * @return an import assignment that has an import node on its right-hand side
     */
    public static ArNode mkImportAssignment(String lhsIdent, ArNode rhs) {
        return mkImportAssignment(new ArIdentifierImpl(Objects.requireNonNull(lhsIdent)), Objects.requireNonNull(rhs));
    }

    /**
     * @return an import assignment that has an import node on its right-hand side
     */
    public static ArAssignment mkImportAssignment(ArNode lhs, ArNode rhs) {
        // The third constructor argument marks this assignment as an import assignment, unlike
        // mkAssignment.
        return new ArAssignmentImpl(Objects.requireNonNull(lhs), Objects.requireNonNull(rhs), true);
    }

    /**
     * @return an assignment. If rhsOrNull turns out to be non-null, then it is used as right-hand side of the assignment.
     *         Otherwise, a {@link ArNoneLiteralImpl} node is used
     */
    public static ArNode mkAssignment(String lhsIdent, ArNode rhsOrNull) {
        return mkAssignment(new ArIdentifierImpl(Objects.requireNonNull(lhsIdent)), rhsOrNull);
    }

    /**
     *
     * @param lhs
     * @param rhsOrNull optional right-hand side of the assignment; assignment without right-hand side is equivalent
     *                  to assignment of "None/null"
     * @return an ArNode that represents an assignment of rhsOrNull (or "None/null" if rhs is null) to lhs
     */
    public static ArAssignment mkAssignment(ArNode lhs, ArNode rhsOrNull) {
        // A missing right-hand side is modelled as assigning a none-literal.
        ArNode rhs = null != rhsOrNull ? rhsOrNull : new ArNoneLiteralImpl();
        return new ArAssignmentImpl(Objects.requireNonNull(lhs), rhs);
    }

    /**
     *
     * @param target
     * @return if the unique relevant assignment to target has a member expression on its right-hand side, and that
     *         member expression's object is an identifier, then that identifier; otherwise null
     */
    public static ArIdentifier resolveTemporaryVariableToIdentifierOrNull(ArIdentifier target) {
        // Only a single, unique reaching assignment is followed; an ambiguous definition yields
        // null.
        ArAssignment targetIdDefOrNull = target.determineUniqueRelevantAssignmentOrNull();
        if (null != targetIdDefOrNull &&
                targetIdDefOrNull.getRhs() instanceof ArMemberExpression) {
            ArMemberExpression memberExpression = (ArMemberExpression) targetIdDefOrNull.getRhs();

            ArNode instanceThatTheMethodIsCalledOn = memberExpression.getObject();
            if (instanceThatTheMethodIsCalledOn instanceof ArIdentifier) {
                return (ArIdentifier) instanceThatTheMethodIsCalledOn;
            }
        }
        return null;
    }

    /**
     * Builds a dotted name into prefix by following assignments back through temporary variables;
     * returns false only when no unique assignment exists.
     */
    public static boolean resolveToRealFQNNameOrNull(final ArIdentifier ident, final StringBuilder prefix, final IFqnLanguageMatcher languageFqnMatcher) {
        // A name already containing "." or "/" counts as fully qualified, but only when nothing
        // was collected yet; it is normalized and ends the recursion.
        if ((ident.getName().contains(".") ||
                ident.getName().contains("/")) &&
                prefix.isEmpty()) {
            prefix.append(languageFqnMatcher.normalizeToProtocolFqn(ident.getName()));
            return true;
        }
        ArAssignment assignmentOrNull = ident.determineUniqueRelevantAssignmentOrNull();
        if (null == assignmentOrNull) { return false; }

        String identName = null;
        if (assignmentOrNull.getRhs() instanceof ArMemberExpression) {
            final ArMemberExpression memberExpression = (ArMemberExpression) assignmentOrNull.getRhs();
            // Recursion goes only through temporary variables, so named variables end the chain.
            if (memberExpression.getObject() instanceof ArIdentifier &&
                    ArType.isTempVarName(((ArIdentifier) memberExpression.getObject()).getName())) {
                boolean resolved = resolveToRealFQNNameOrNull((ArIdentifier)memberExpression.getObject(), prefix, languageFqnMatcher);
                // If the object resolved, only the member is appended to the prefix it produced;
                // otherwise the whole member expression text is used.
                if (resolved) {
                    identName = memberExpression.getMember();
                } else {
                    identName = memberExpression.toString();
                }
            } else {
                identName = memberExpression.toString();
            }
        } else if (assignmentOrNull.getRhs() instanceof ArIdentifier) {
            identName = ((ArIdentifier) assignmentOrNull.getRhs()).getName();
        }
        if (null != identName) {
            // The separator is added only between components, so no leading dot appears.
            if (!prefix.isEmpty()) {
                prefix.append('.');
            }
            prefix.append(identName);
        }
        // True even when the right-hand side gives no name, so prefix may stay unchanged.
        return true;
    }

    /**
     * Identifiers give their name, literals their value as text, strings themselves; null literals
     * and any other input give null.
     */
    public static String getNameOrNull(Object potentialIn) {
        String variableName = null;

        if (potentialIn instanceof ArIdentifier) {
            variableName = ((ArIdentifier) potentialIn).getName();
        } else if (potentialIn instanceof ArLiteral) {
            ArLiteral<?> literal = (ArLiteral<?>) potentialIn;
            if (null != literal.getValue()) {
                variableName = literal.getValue().toString();
            }
        } else if (potentialIn instanceof String) {
            variableName = (String) potentialIn;
        }

        return variableName;
    }

    /**
     *
     * @param methodName
     * @return null if methodName is not a synthesized property name starting with "$property$"
     *         or if the synthesized property string is malformed. Otherwise, the variable/property name in the input.
     */
    public static String getPropertyNameOrNull(final String methodName) {
        return getPropertyNameOrNull(methodName, null);
    }

    /**
     * The name is the text between the prefix and the next '$'; e.g. "$property$foo$get" gives
     * "foo", assuming PROPERTY_STRING_PFIX_LEN is the length of "$property$".
     */
    public static String getPropertyNameOrNull(final String methodName, String endsWithOrNull) {
        if (!methodName.startsWith("$property$")) {
            return null;
        }
        // With endsWithOrNull set, a name with another suffix is rejected even when well formed.
        if (endsWithOrNull != null && !methodName.endsWith(endsWithOrNull)) {
            return null;
        }
        // A name with no '$' after the prefix is malformed and gives null.
        int dollarIdx = methodName.indexOf('$', ArType.PROPERTY_STRING_PFIX_LEN);
        if (-1 == dollarIdx) {
            return null;
        }
        return methodName.substring(ArType.PROPERTY_STRING_PFIX_LEN, dollarIdx);
    }

    /**
     *
     * @param stmt a method invocation, or an assignment with a method invocation on its right-hand side.
     * @return null, or a lower-case name for the invocation's target identifier: the identifier's own name if it
     *         is scoped to a class, else the member name of a member expression it was (transitively) assigned from.
     */
    public static String mkMethodNameLowerCaseOrNull(ArNode stmt) {
        ArMethodInvocation mi = null;
        if (stmt instanceof ArMethodInvocation) {
            mi = (ArMethodInvocation) stmt;
        } else if (stmt instanceof ArAssignment) {
            ArAssignment assignment = (ArAssignment) stmt;
            if (assignment.getRhs() instanceof ArMethodInvocation) {
                mi = (ArMethodInvocation) assignment.getRhs();
            }
        }

        if (null == mi) { return null; }

        ArNode target = mi.getTarget();
        if (target instanceof ArIdentifier) {
            ArIdentifier ident = (ArIdentifier) target;
            // Follows chains like a = b; b = obj.m until a class-scoped identifier or a member
            // expression is found; any other right-hand side, or a missing unique assignment, ends
            // with null.
            while (true) {
                ArType scope = ident.getScopeOrNull();
                // A class-scoped identifier names itself, without looking at its assignments.
                if (scope instanceof ArClass) {
                    return ident.getName().toLowerCase();  // TODO: toCamelCase()
                }

                ArAssignment assignmentToTargetIdent = ident.determineUniqueRelevantAssignmentOrNull();
                if (null == assignmentToTargetIdent) {
                    return null;
                }

                ArNode rhs = assignmentToTargetIdent.getRhs();
                if (rhs instanceof ArMemberExpression) {
                    ArMemberExpression memberExpr = (ArMemberExpression) rhs;
                    return memberExpr.getMember().toLowerCase();  // TODO: toCamelCase()
                }
                if (!(rhs instanceof ArIdentifier)) {
                    return null;
                }
                // cascaded assignment, so we go around this loop again
                ident = (ArIdentifier) rhs;
            }
        }
        return null;
    }

    public static boolean isInstanceMethod(ArType target) {
        return target instanceof ArMethod && ((ArMethod) target).isInstanceMethod();
    }

    /**
     * True if any import assigned to lhsName in scope has no known file path.
     */
    public static boolean hasBeenAssignedFromImportOfUnknownFile(final ArType scope, final String lhsName) {
        return mkAssignedImports(scope, lhsName).anyMatch(ArUtils::isImportOfUnknownFile);
    }

    public static boolean isImportOfUnknownFile(ArImport importNode) {
        // A null or empty file path both count as unknown.
        return Strings.isNullOrEmpty(importNode.getImportedFilepathOrNull());
    }

    /**
     * Convenience function for the case that the right-hand side of an assignment to an identifier is given, and
     * the identifier's variable declaration has some non-empty type fqns.
     * <br>
     * The last dot-separated component of the first type fqn is used as identifier name, and the imports assigned to
     * it in the assignment's file are collected via {@link #mkAssignedImports(ArType, String)}.
     *
     * @param perhapsRhsOfAssignment might be the rhs of an assignment. If not, then an empty list will be returned.
     * @param identNameAccuOrNull non-null if the caller wants to know the name of identifier to which the imports are assigned to.
     * @return an empty list if no imports found, or a list of the import nodes that are assigned to the last component
     *         of the declaration's first type fqn.
     */
    public static List<ArImport> mkAssignedImportNodes(ArNode perhapsRhsOfAssignment, Collection<String> identNameAccuOrNull) {
        // Proceeds only when the node is exactly the rhs of an assignment with an identifier lhs.
        if (perhapsRhsOfAssignment.getParent() instanceof ArAssignment &&
                perhapsRhsOfAssignment == ((ArAssignment) perhapsRhsOfAssignment.getParent()).getRhs() &&
                ((ArAssignment)perhapsRhsOfAssignment.getParent()).getLhs() instanceof ArIdentifier)
        {
            ArAssignment assignment = (ArAssignment) perhapsRhsOfAssignment.getParent();
            ArIdentifier lhsIdent = (ArIdentifier) assignment.getLhs();
            if (null != assignment.getArFileOrNull()) {
                ArType lhsIdentScopeOrNull = lhsIdent.getScopeOrNull();
                if (null != lhsIdentScopeOrNull) {
                    ArVariableDeclaration declOrNull = lhsIdentScopeOrNull.getArVariableDeclarationFromScope(lhsIdent.getName());
                    if ( null != declOrNull &&
                            null != declOrNull.getTypeFqnsOrNull()) {
                        // Only the first type fqn is used: the loop returns on its first pass.
                        for (String typeFqn : declOrNull.getTypeFqnsOrNull()) {
                            // The last dot-separated part, e.g. "a.b.C" gives "C"; a name without
                            // dots stays whole, since lastIndexOf returns -1.
                            String lastComponent = typeFqn.substring(1 + typeFqn.lastIndexOf('.'));
                            if (null != identNameAccuOrNull) {
                                identNameAccuOrNull.add(lastComponent);
                            }
                            return mkAssignedImports(assignment.getArFileOrNull(), lastComponent).toList();
                        }
                    }
                }
            }
        }
        return List.of();
    }

    /**
     * Returns imports assigned directly to lhsName, or via "x = m.x" where m was itself uniquely
     * assigned an import; a null scope gives an empty stream.
     */
    public static Stream<ArImport> mkAssignedImports(ArType scopeOrNull, String lhsName) {
        if (null == scopeOrNull) { return Stream.of(); }

        return scopeOrNull.getStatements().stream()
                .flatMap( stmt -> {
                    if (stmt instanceof ArAssignment) {
                        ArAssignment a = (ArAssignment) stmt;
                        ArNode lhs = a.getLhs();
                        if (lhs instanceof ArIdentifier) {
                            ArIdentifier ident = (ArIdentifier) lhs;
                            if (lhsName.equals(ident.getName())) {
                                ArNode rhs = a.getRhs();
                                if (rhs instanceof ArImport) {
                                    ArImport imprt = (ArImport) rhs;
                                    return Stream.of(imprt);
                                } else {
                                    if (rhs instanceof ArMemberExpression) {
                                        ArMemberExpression me = (ArMemberExpression)rhs;
                                        // Only a member of the same name, as in "x = mod.x", is
                                        // followed.
                                        if (lhsName.equals(me.getMember())) {
                                            // The cast assumes the member expression's object is
                                            // an identifier; any other object throws
                                            // ClassCastException.
                                            ArIdentifier meObject = (ArIdentifier) me.getObject();
                                            ArAssignment a1OrNull = meObject.determineUniqueRelevantAssignmentOrNull();
                                            if (null != a1OrNull) {
                                                ArNode meObjectRhs = a1OrNull.getRhs();
                                                if (meObjectRhs instanceof ArImport) {
                                                    ArImport imprt = (ArImport) meObjectRhs;
                                                    return Stream.of(imprt);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return Stream.of();
                });
    }

    /**
     * Starts at inner's container, so a type never strictly encloses itself.
     */
    public static boolean hasStrictlyEnclosingType(ArType inner, ArType outer) {
        inner = inner.getContainingType();
        while (null != inner) {
            if (outer.equals(inner)) { return true; }
            inner = inner.getContainingType();
        }
        return false;
    }

    /**
     * The identifier written by an assignment (identifier lhs only) or by an invocation's result;
     * otherwise null.
     */
    public static ArIdentifier mkIdentifierBeingAssignedToOrNull(ArNode arNode) {
        if (arNode instanceof ArAssignment) {
            ArAssignment assignment = (ArAssignment) arNode;
            if (assignment.getLhs() instanceof ArIdentifier) {
                return (ArIdentifier) assignment.getLhs();
            }
        }
        if (arNode instanceof ArInvocation) {
            ArInvocation invocation = (ArInvocation) arNode;
            if (null != invocation.getIdentifierForResultOrNull()) {
                return invocation.getIdentifierForResultOrNull();
            }
        }
        return null;
    }

    public static int mkStartLineNoOrMinus1(ArType stmt) {
        final ArRange arRangeOrNull = stmt.getArRange();
        if (null == arRangeOrNull) {
            return -1;
        }
        final ArPosition startPosOrNull = arRangeOrNull.getStart();
        if (null == startPosOrNull) {
            return -1;
        }
        return startPosOrNull.getLine();
    }

    /**
     * Returns -1 if no position can be found.
     */
    public static int mkStartLineNoOrMinus1(ArNode stmt) {
        ArPosition posOrNull = stmt.getStartPosition();
        // Exit nodes have no position, so the end position of the containing type is used instead.
        if (null == posOrNull && stmt instanceof ArExitNode) {
            // exit code nodes have no position by default, so fall back to enclosing arType
            posOrNull = stmt.getContainingType().getEndPosition();
        }
        // find nearest ARNode who holds the line number information
        while (null == posOrNull && 1 == stmt.getSuccessors().size()) {
            stmt = stmt.getSuccessors().iterator().next();
            posOrNull = stmt.getStartPosition();
        }
        if (null == posOrNull) {
            return -1;
        }
        return posOrNull.getLine();
    }

    public static ArIdentifier mkIdentifier(String name, SymtabKind kindOrNull) {
        return mkIdentifier(name, null, kindOrNull);
    }

    /**
     * Noops and unreachable nodes are removed from the CFG first, then the statement list is
     * rebuilt from the nodes that remain reachable.
     */
    public static void cleanOutDummyNodesAndPolishStatementList(ArType arType) {
        // rebuild the statement list from the nodes still reachable after cleaning out noops and unreachable nodes
        Cfg cfg = Cfg.mkNotFallingThrough(arType.getEntryNode());
        // The exit node is kept as a live exit, so it is not removed as unreachable.
        cfg.getLiveExits().add(arType.getExitNode());
        cfg.cleanOutNoopsAndUnreachableNodes();

        arType.getStatements().clear();
        cfg.fillInFwdReachableNodes(arType.getStatements());
    }

    public static ArIdentifier mkIdentifier(String name, ArRange rangeOrNull, SymtabKind kindOrNull) {
        ArIdentifierImpl result = new ArIdentifierImpl(name, rangeOrNull);
        if ( null != kindOrNull ) { result.setSymtabKind(kindOrNull); }
        return result;
    }

    /**
     * (only dumps the cfg members topology, i.e. successors and predecessors, but not the annotations of the nodes)
     */
    public static void printCfgForArNode(ArType arType) {
        // Only logs the nodes reachable from the entry node.
        Cfg cfg = Cfg.mkNotFallingThrough(arType.getEntryNode());
        cfg.getLiveExits().add(arType.getExitNode());

        log.info("CFG for ArType " + arType + ":");
        List<ArNode> allNodes = new ArrayList<>();
        cfg.fillInFwdReachableNodes( allNodes );
        for (ArNode n: allNodes) {
            log.info("  " + n + " ->");
            for (ArNode succ : n.getSuccessors()) {
                log.info("    " + succ);
            }
        }
        log.info("DONE");
    }

    /**
     * (copies the cfg members topology, i.e. successors, predecessors, and liveExits)
     */
    public static Cfg mkCopy(Cfg cfg, Map<ArNode, ArNode> originalToCopyAccu) {
        // Only nodes reachable forward from the entry are copied; live exits outside that set map
        // to null.
        List<ArNode> arNodes = new ArrayList<>();
        cfg.fillInFwdReachableNodes(arNodes);
        mkCopy(arNodes, originalToCopyAccu);
        LinkedList<ArNode> copyOfEntryNode = new LinkedList<>();
        // fillInCopies is used to look up the entry's copy; the list then holds exactly that one
        // copy.
        fillInCopies(Set.of(cfg.getEntry()), copyOfEntryNode::add, originalToCopyAccu);
        Cfg result = Cfg.mkNotFallingThrough(copyOfEntryNode.get(0));
        fillInCopies(cfg.getLiveExits(), result.getLiveExits()::add, originalToCopyAccu);
        return result;
    }

    /**
     *
     * @param original actual program transition nodes only such as {@link ArAssignment} or {@link ArMemberExpression}.
     *                 _not_ top-level nodes such as method or classes, and not control-flow nodes such
     *                 as {@link ArJoin} are supported.
     *
     * @return a copy of the original.
     * (Simple, non-customizable version)
     */
    public static ArNode mkStatementLevelCopy(ArNode original) {
        // Unlike the overload with an overrider, a null original throws here, since accept is
        // called on it.
        return original.accept(COPYING_VISITOR, (Function<ArNode, ArNode>) orig -> null);
    }

    /**
     * Every edge into the node is redirected to the cfg's entry, and each live exit of cfg is
     * connected to the node, so cfg runs just before it.
     */
    public static void insertCfgBeforeArNode(final Cfg cfg, final ArNode nonLocalTransitionArNode) {
        // The predecessors are copied before clearing, since the loop below changes them.
        HashSet<ArNode> predecessors = new HashSet<>(nonLocalTransitionArNode.getPredecessors());
        nonLocalTransitionArNode.clearPredecessors();

        predecessors.forEach( pred -> {
            pred.removeFromSuccessors(nonLocalTransitionArNode);
            pred.connect( cfg.getEntry() );
        });

        cfg.getLiveExits().forEach( exit -> exit.connect( nonLocalTransitionArNode ));
    }

    /**
     *
     * @param arNode
     * @return true if the node contains a construct that might throw an exception, such as method invocations.
     *         Literal expressions never throw. Neither do various "leaf nodes" such as dummy nodes.
     *         Assignments and returns throw if their right-hand side / expression does.
     *         A special case are operator invocations (prefix:, infix:, postfix:): they count as "never throws"
     *         if none of their arguments can throw.
     */
    public static boolean canThrowException(final ArNode arNode) {
        // Conservative: any node kind not listed below counts as throwing.
        if (arNode instanceof ArEntryNode || arNode instanceof ArExitNode) {
            return false;
        } else if (arNode instanceof ArLiteral || arNode instanceof ArMemberExpression || arNode instanceof ArIdentifier) {
            return false;
        } else if (arNode instanceof ArType || arNode instanceof ArTest || arNode instanceof ArJoin ||
                arNode instanceof ArAnnotation || arNode instanceof ArNoop) {
            return false;
        } else if (arNode instanceof ArAssignment) {
            return canThrowException(((ArAssignment)arNode).getRhs());
        } else if (arNode instanceof ArReturn) {
            return canThrowException(((ArReturn)arNode).getExpression());
        } else if (arNode instanceof ArMethodInvocation && ((ArMethodInvocation)arNode).getTarget() instanceof ArIdentifier) {
            ArIdentifier ident = (ArIdentifier) ((ArMethodInvocation)arNode).getTarget();
            if ((ident.getName().startsWith("prefix:") || ident.getName().startsWith("infix:") || ident.getName().startsWith("postfix:")) &&
                    ((ArMethodInvocation)arNode).getArguments().stream().noneMatch(ArUtils::canThrowException)) {
                // operators whose arguments cannot throw cannot throw either
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * The member expression takes the base's range.
     */
    public static ArMemberExpression mkMemberExpression(ArNode base, String member, SymtabKind kindOrNull) {
        ArMemberExpressionImpl result = new ArMemberExpressionImpl(Objects.requireNonNull(base), Objects.requireNonNull(member), base.getArRange());
        if (null != kindOrNull) {
            result.setSymtabKind(kindOrNull);
        }
        return result;
    }

    public static ArMemberExpression mkMemberExpression(ArNode base, String member, ArRange arRange, SymtabKind kindOrNull) {
        ArMemberExpressionImpl result = new ArMemberExpressionImpl(Objects.requireNonNull(base), Objects.requireNonNull(member), arRange);
        if (null != kindOrNull) {
            result.setSymtabKind(kindOrNull);
        }
        return result;
    } 
    
    /**
     * Rewires both directions; toBeReplaced keeps its own edge sets, which are only read here.
     */
    public static void replaceInNeighbours(final ArNode toBeReplaced, final Cfg replacement) {

        // rewire pred/succ relationship
        Set<ArNode> predecessorsOfReplacement = toBeReplaced.getPredecessors();
        predecessorsOfReplacement.forEach(predecessorOfReplacement -> {
            predecessorOfReplacement.removeFromSuccessors(toBeReplaced);
            predecessorOfReplacement.addToSuccessors(replacement.getEntry());

            replacement.getEntry().addToPredecessors(predecessorOfReplacement);
        });
        Set<ArNode> successorsOfReplacement = toBeReplaced.getSuccessors();
        successorsOfReplacement.forEach(successorOfReplacement -> {
            successorOfReplacement.removeFromPredecessors(toBeReplaced);
            // Every successor gets all live exits as predecessors, and each exit gets every
            // successor.
            successorOfReplacement.addToPredecessors(replacement.getLiveExits());

            replacement.getLiveExits().forEach(exit -> exit.addToSuccessors(successorOfReplacement));
        });
    }

    /**
     *
     * @param bodyXpr
     * @param catchBlockCfgs
     * @return true if bodyXpr has no result expression and neither bodyXpr's cfg nor any of the catch block cfgs
     *         has a live exit, i.e. no semantics fall through normally.
     */
    public static boolean allSemanticsExitAbnormally(Expr bodyXpr, Collection<Cfg> catchBlockCfgs) {
        // A result expression means the body yields a value, so it does not exit abnormally.
        if (bodyXpr.arOrNull() != null) {
            return false;
        }
        if (!bodyXpr.cfg().getLiveExits().isEmpty()) {
            return false;
        }
        return catchBlockCfgs.stream()
                .allMatch( cfg -> cfg.getLiveExits().isEmpty() );
    }

    /**
     * Drops the last character, e.g. "+=" gives "+"; inputs shorter than two characters give null.
     */
    public static String mkNonAssignmentOperatorVariantOrNull(String complexAssignmentOperatorOrNull) {
        if (null == complexAssignmentOperatorOrNull) { return null; }
        if (complexAssignmentOperatorOrNull.length() < 2) { return null; }
        return complexAssignmentOperatorOrNull.substring(0, complexAssignmentOperatorOrNull.length()-1);
    }

    /**
     * Builds "classFqn.new(args)" as a constructor invocation, optionally storing the result in
     * resultVarNameOrNull.
     */
    public static ArNode mkConstructorCall(String classFqn, List<ArNode> argumentArList, String resultVarNameOrNull) {
        return ArUtils.mkMethodInvocation(
                ArUtils.mkMemberExpression(ArUtils.mkIdentifier(classFqn, SymtabKind.TYPE), "new", SymtabKind.METHOD),
                argumentArList,
                true,
                null == resultVarNameOrNull ? null : ArUtils.mkIdentifier(resultVarNameOrNull, SymtabKind.FIELD_OR_VAR));
    }

    /**
     * Utility to check if the given node is an invocation of the language's super keyword.
     * Languages without a super keyword never have super invocations.
     *
     * @param n an item in the ArStatements list, expected to be an invocation
     */
    public static boolean isSuperInvocation(ArNode n) {
        final String superKeyword  = n.getLanguage().getSuperKeywordOrNull();
        // Languages without a super keyword never match.
        return superKeyword == null ? false : isInvocation(superKeyword, n);
    }

    /**
     * Matches only calls whose target is a plain identifier with exactly that name; member calls
     * never match.
     */
    public static boolean isInvocation(final String methodName, final ArNode n) {
        if (n instanceof ArMethodInvocation) {
            ArMethodInvocation invocation = (ArMethodInvocation)n;
            ArNode target = invocation.getTarget();

            if (target instanceof ArIdentifier) {
                ArIdentifier identifier = (ArIdentifier)target;
                return methodName.equals(identifier.getName());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String mkClassFqnOrNull(ArType arType) {
        if (arType instanceof ArExternalType) {
            ArExternalType externalType = (ArExternalType) arType;
            return externalType.getName();
        }
        if (arType instanceof ArClass) {
            ArClass arClass = (ArClass) arType;
            final String fqnOrNullOrEmpty = arClass.getTypeFqnOrNullOrEmpty();
            // An empty fqn is treated like a missing one.
            return (null == fqnOrNullOrEmpty ? null : fqnOrNullOrEmpty.isEmpty() ? null : fqnOrNullOrEmpty);
        }
        return null;
    }

    /**
     * Takes on a more general role than {@link #mkClassFqnOrNull(ArType)}: besides external types and classes,
     * files and methods yield their non-empty type fqn, and empty types yield a synthetic "EmptyType" type in the
     * root module.
     */
    public static String mkTypeFqnOrNull(ArType arType) {
        if (arType instanceof ArExternalType) {
            ArExternalType externalType = (ArExternalType) arType;
            return externalType.getName();
        }
        if (arType instanceof ArClass || arType instanceof ArFile || arType instanceof ArMethod) {
            final String fqnOrNullOrEmpty = arType.getTypeFqnOrNullOrEmpty();
            return (null == fqnOrNullOrEmpty ? null : fqnOrNullOrEmpty.isEmpty() ? null : fqnOrNullOrEmpty);
        }
        if (arType instanceof ArEmptyType) {
            // no real type is known for an empty type, so a synthetic type in the root module is used
            return PrefixedSymbolsUtils.mkMendRootModule() + PrefixedSymbolsUtils.SymbolPrefix.TYPE.fromName("EmptyType");
        }
        return null;
    }

    /**
     * climbs up to the nearest containing ArClass with a non-empty type fqn
     * @param contextArType
     * @return the type fqn of the nearest containing class, or null. If arType is null, null is returned.
     *   The type fqn is retrieved by calling {@link ArType#getTypeFqnOrNullOrEmpty()}
     */
    public static String mkContextTypeFqnOrNull(ArType contextArType) {
        // Returns the first class fqn found climbing outward, skipping classes with a missing or
        // empty fqn.
        ArType cur = contextArType;
        while (null != cur) {
            if (cur instanceof ArClass) {
                ArClass arClass = (ArClass) cur;
                String fqn = arClass.getTypeFqnOrNullOrEmpty();
                if (null != fqn && !fqn.isEmpty()) { return fqn; }
            }
            cur = cur.getContainingType();
        }
        return null;
    }

    /**
     * Same name and equal scope count as the same variable; two null scopes are also equal.
     */
    public static boolean areIdentifiersWithSameMemoryLocation(final ArIdentifier identifier1, final ArIdentifier identifier2) {
        return identifier1.getName().equals(identifier2.getName()) &&
                Objects.equals(identifier1.getScopeOrNull(), identifier2.getScopeOrNull());
    }

    public static boolean isExtensionMethod(ArType target) {
        // flag bit 4 marks extension methods
        return 0 != (target.getFlags() & 4);
    }

    /**
     * Utility to retrieve the method invocation that either defines the given identifier {@code ident}, or {@code null}
     * if not exactly one such method invocation can be found.
     *
     * @param ident
     * @return null, or the unique relevant method invocation ending in {@code ident}
     */
    public static ArMethodInvocation determineUniqueAssigningMethodInvocationOrNull(final ArIdentifier ident) {
        // Walks backwards along single predecessors; a merge point or start node ends the search
        // with null.
        ArNode stmt = ident.getStatementOrNull();
        if ( null == stmt ) { return null; }

        while (true) {
            if ( stmt instanceof ArMethodInvocation) {
                ArMethodInvocation mi = (ArMethodInvocation) stmt;
                // Name and scope must both match, as in areIdentifiersWithSameMemoryLocation.
                if (representsSameVariable(mi.getIdentifierForResultOrNull(), ident)) {
                    return mi;
                }
            }

            final Set<ArNode> predecessors = stmt.getPredecessors();
            if (predecessors.size() != 1) {
                return null;
            }
            stmt = predecessors.iterator().next();
        }
    }

    private static boolean representsSameVariable(final ArIdentifier targetIdentOrNull, final ArIdentifier ident) {
        if ( null == targetIdentOrNull) { return false; }

        return targetIdentOrNull.getName().equals(ident.getName()) &&
                Objects.equals(targetIdentOrNull.getScopeOrNull(), ident.getScopeOrNull());
    }

    /**
     *
     * @param lhsIdentName
     * @param alternatives - for the non-trivial disjunction to be inserted
     * @param positionSetter
     * @param cfg will be added to the end of this cfg
     */
    public static void addCodeForNondeterministicAssignment(String lhsIdentName,
                                                            List<ArNode> alternatives,
                                                            Consumer<ArNode> positionSetter,
                                                            Cfg cfg) {
        // add a nondeterministic assignment, by branching from a start noop into one assignment per alternative
        ArNoopImpl arStart = new ArNoopImpl();
        // The start noop is added to cfg, and arEnd then replaces the exits, so all alternatives
        // join after the branch.
        cfg.add(arStart);
        ArNoopImpl arEnd = new ArNoopImpl();
        for (ArNode rhs : alternatives) {
            ArNode arStmt = mkAssignment(lhsIdentName, rhs);
            positionSetter.accept(arStmt);
            arStart.connect(arStmt);
            arStmt.connect(arEnd);
        }
        cfg.replaceExitsBy(arEnd);
    }
    
    public static Map<String, Pattern> mkIdInTempOrAnonymousNamePatternMap(String... prefixes) {
        // Keeps insertion order, so the patterns are tried in the order of the prefixes.
        LinkedHashMap<String, Pattern> result = new LinkedHashMap<>();

        for (String prefix : prefixes) {
            // The prefix is compiled on its own and reinserted as its pattern text; groups are
            // prefix, digits, rest; e.g. prefix "tmp" matches "tmp12x" as "tmp", "12", "x".
            result.put(prefix, Pattern.compile("^(" + Pattern.compile(prefix) + ")([0-9]+)(.*)$"));
        }
        return result;
    }

    public static boolean isCountingTmpVarOrMethodToBeNormalizedInTrace(String idName) {
        for (String pattern : ArType.ID_REPLACEMENT_PATTERNS.keySet()) {
            // Only a prefix check, weaker than the full pattern in
            // getMatchResultForIdInTempOrAnonymousNamePatternOrNullForNonMatch.
            if (idName.startsWith(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param idName
     * @return a match result corresponding to the first match, or null for non-match
     */
    public static Matcher getMatchResultForIdInTempOrAnonymousNamePatternOrNullForNonMatch(String idName) {
        // The first matching pattern in map order wins.
        for (Pattern pattern : ArType.ID_REPLACEMENT_PATTERNS.values()) {
            Matcher matcher = pattern.matcher(idName);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    public static ArAssignment getLastAssignmentOrFieldNameForPropertiesFromConstructorsOrNull(String fieldName,
                                                                                               ArClass arClass,
                                                                                               Language language)
    {
        ArrayList<ArMethod> arInitMethods = new ArrayList<>();
        // sorting by the ID helps to achieve some level of reproducibility
        arInitMethods.addAll(
                arClass.getDirectlyContainedArTypes().stream()
                        .filter(method -> method instanceof ArMethodImpl &&
                                Flags.isNonConstructorInstanceInitHelperMethod(((ArMethodImpl) method).getFlags()))
                        .map(ArMethodImpl.class::cast)
                        .sorted(Comparator.comparing( o -> o.getId()))
                        .toList()
        );
        arInitMethods.addAll(
                arClass.getConstructors().stream()
                        .sorted(Comparator.comparing( o -> o.getId()))
                        .toList()
        );

        // init helper methods are searched before constructors; the first assignment found wins
        for (ArMethod arInitMethod : arInitMethods) {
            // The search starts at each method's exit, so it finds the last assignment on a
            // straight path before the method returns.
            Pair<ArAssignment, String> assignment =
                    getLastAssignmentOrFieldNameForProperties(fieldName, List.of(arInitMethod.getExitNode()), false, language);
            if (assignment.first != null) { return assignment.first; }
        }
        return null;
    }

    // sentinel for "neither a tracked assignment nor a field name found"
    private static final Pair<ArAssignment, String> NO_ASSIGNMENT_NOR_FIELD = Pair.of(null, null);

    // upper bound on the number of reaching assignments collected across branches by a single query
    private static final int MAX_BRANCH_MERGE_CANDIDATES = 8;

    // upper bound on the number of nodes visited by a single getAllReachingAssignmentsOrNull() query
    private static final int MAX_BRANCH_MERGE_TRAVERSAL_NODES = 500;

    // upper bound on the number of CFG nodes visited when scanning a method body for reassignments
    private static final int MAX_CFG_NODES_FOR_REASSIGNMENT_CHECK = 50000;

    /**
     * Walks backwards from {@code startNodes} as long as there is exactly one node to continue with.
     *
     * @param identName name of the identifier or member being looked for
     * @param startNodes the nodes to start the backward walk from
     * @param checkForFields if {@code true}, a temporary variable holding the result of a synthesized property getter
     *                       ("$get") invoked on the this-object yields the property name
     * @param language used to determine the this-keyword
     * @return a pair holding the nearest assignment to {@code identName} (as identifier or as member), or - if
     *         checkForFields is {@code true} - a pair holding the property name as second element; a pair of
     *         nulls otherwise. (if checkForFields is {@code false}, then the second element of the returned pair
     *         is always null)
     */
    @SuppressWarnings("IfCanBeSwitch")
    public static Pair<ArAssignment, String> getLastAssignmentOrFieldNameForProperties(String identName,
                                                                                       Collection<ArNode> startNodes,
                                                                                       boolean checkForFields,
                                                                                       Language language) {
        // A property name can only come back for temporary variables.
        final boolean isTmpVar = ArType.isTempVarName(identName);

        // set of cfg node ids that have already been visited from the start node
        // to avoid endless loops while looking back
        final Set<Integer> seen = new HashSet<>();
        final String thisKeywordOrNull = language.getThisKeywordOrNull();

        ArNode stmt;
        // Stops at the first branch or merge: more than one, or zero, nodes to continue with.
        while (1 == startNodes.size()) {
            stmt = startNodes.iterator().next();
            if (stmt instanceof ArMethodInvocation) {
                ArMethodInvocation mi = (ArMethodInvocation) stmt;
                if (null != mi.getIdentifierForResultOrNull() && identName.equals(mi.getIdentifierForResultOrNull().getName())) {
                    // the identifier holds a method result; only a property getter on the this-object yields a field name
                    if (checkForFields && isTmpVar && mi.getTarget() instanceof ArIdentifier) {
                        ArIdentifier targetIdent = (ArIdentifier) mi.getTarget();
                        if (Objects.equals(thisKeywordOrNull, targetIdent.getName())) {
                            if (mi.getMethodNameOrNull() != null) {
                                final String propertyName = getPropertyNameOrNull(mi.getMethodNameOrNull(), "$get");
                                if (propertyName != null) {
                                    return Pair.of(null, propertyName);
                                }
                            }
                        }
                    }

                    // A method result that is not a property getter ends the search, since the
                    // value comes from a call rather than an assignment.
                    return NO_ASSIGNMENT_NOR_FIELD;
                }
            }

            if (stmt instanceof ArAssignment) {
                ArAssignment assignment = (ArAssignment) stmt;
                if (assignment.getLhs() instanceof ArIdentifier && ((ArIdentifier) assignment.getLhs()).getName().equals(identName)) {
                    return Pair.of(assignment, null);
                } else if (assignment.getLhs() instanceof ArMemberExpression && ((ArMemberExpression) assignment.getLhs()).getMember().equals(identName)) {
                    return Pair.of(assignment, null);
                }
            }

            Collection<ArNode> newStart = stmt.getPredecessors();
            // The node id is recorded after checking it, so a cycle back to a visited node stops
            // the walk.
            if (!seen.add(stmt.getId())) {
                break;
            }
            startNodes = newStart;
        }

        return NO_ASSIGNMENT_NOR_FIELD;
    }

    /**
     * Counterpart to {@link #getLastAssignmentOrFieldNameForProperties} that follows branches backwards and collects
     * the assignments to {@code identName} reaching {@code startNodes}.
     *
     * @param identName a local identifier or member name. no object / context check is done.
     * @param startNodes the nodes that the search backtracks from to find assignments
     * @param language the language of the analysed code
     * @return the reaching assignments, if every backward path ended in one within the bounds and there are at
     *         least two of them; otherwise null
     */
    public static List<ArAssignment> getAllReachingAssignmentsOrNull(String identName,
                                                                     Collection<ArNode> startNodes,
                                                                     Language language) {
        final ArrayList<ArAssignment> results = new ArrayList<>();

        final Set<Integer> visited = new HashSet<>();
        // The budget is held in an array so the recursive calls share and decrease one counter.
        final int[] budget = new int[]{MAX_BRANCH_MERGE_TRAVERSAL_NODES};
        if (!collectReachingAssignmentsOrBail(identName, startNodes, visited, budget, results)) {
            return null;
        }
        // A single assignment gives null; this method is only for merges of at least two.
        return results.size() >= 2 ? results : null;
    }

    // returns false if the candidate bound or the budget is exceeded, a node is revisited, a path has no assignment,
    // or the identifier is assigned by a method invocation; true if every backward path ended in an assignment
    @SuppressWarnings("IfCanBeSwitch")
    private static boolean collectReachingAssignmentsOrBail(String identName,
                                                            Collection<ArNode> frontier,
                                                            Set<Integer> visited,
                                                            int[] budget,
                                                            List<ArAssignment> results) {
        ArNode stmt;
        Collection<ArNode> arNodes = frontier;
        while (!arNodes.isEmpty()) {
            if (arNodes.size() > 1) {
                // Bail out early when the branches could push the total past
                // MAX_BRANCH_MERGE_CANDIDATES, e.g. 6 results plus 3 branches is 9, which exceeds
                // 8.
                if (results.size() + arNodes.size() > MAX_BRANCH_MERGE_CANDIDATES) {
                    return false;
                }
                // Each branch is followed separately; one failing branch fails the whole query.
                for (ArNode pred : arNodes) {
                    if (!collectReachingAssignmentsOrBail(identName, List.of(pred), visited, budget, results)) {
                        return false;
                    }
                }
                return true;
            }

            stmt = arNodes.iterator().next();
            if (--budget[0] < 0) {
                return false;
            }
            // a node reachable via several paths would otherwise be processed repeatedly
            if (!visited.add(stmt.getId())) {
                // Revisiting, e.g. from a loop or two branches joining earlier, fails the query
                // rather than counting an assignment twice.
                return false;
            }

            if (stmt instanceof ArMethodInvocation) {
                ArMethodInvocation mi = (ArMethodInvocation) stmt;
                if (null != mi.getIdentifierForResultOrNull() && identName.equals(mi.getIdentifierForResultOrNull().getName())) {
                    // A value from an invocation cannot be represented as an assignment, so the
                    // query fails.
                    return false;
                }
            }
            if (stmt instanceof ArAssignment) {
                ArAssignment assignment = (ArAssignment) stmt;
                if (assignment.getLhs() instanceof ArIdentifier && ((ArIdentifier) assignment.getLhs()).getName().equals(identName)) {
                    results.add(assignment);
                    return true;
                } else if (assignment.getLhs() instanceof ArMemberExpression && ((ArMemberExpression) assignment.getLhs()).getMember().equals(identName)) {
                    results.add(assignment);
                    return true;
                }
            }
            arNodes = stmt.getPredecessors();
        }
        // The walk ran out of predecessors without finding an assignment on this path.
        return false;
    }

    /**
     * Walks backwards from startStatement as long as there is exactly one predecessor.
     *
     * @param identName
     * @param identScope
     * @param startStatement
     * @return the nearest statement (assignment or method invocation) that assigns to {@code identName} within
     *         {@code identScope}, or null
     */
    public static ArNode mkLastStmtAssigningToOrNull(String identName, ArType identScope, ArNode startStatement) {
        // remember statements that have already been visited from the start node
        // to avoid endless loops while looking back
        final Set<Integer> seen = new HashSet<>();

        Set<ArNode> work = Set.of(startStatement);
        while (1 == work.size()) {
            ArNode stmt = work.iterator().next();
            if (stmt instanceof ArMethodInvocation) {
                ArMethodInvocation mi = (ArMethodInvocation) stmt;
                ArIdentifier miIdent;
                // Scope is compared by id, and an identifier without a scope never matches.
                if (null != (miIdent = mi.getIdentifierForResultOrNull()) &&
                        identName.equals(miIdent.getName()) &&
                        null != miIdent.getScopeOrNull() &&
                        identScope.getId() == miIdent.getScopeOrNull().getId()) {
                    return stmt;
                }
            }

            if (stmt instanceof ArAssignment) {
                ArAssignment assignment = (ArAssignment) stmt;
                if (assignment.getLhs() instanceof ArIdentifier &&
                        ((ArIdentifier) assignment.getLhs()).getName().equals(identName) &&
                        null != ((ArIdentifier) assignment.getLhs()).getScopeOrNull() &&
                        identScope.getId() == ((ArIdentifier) assignment.getLhs()).getScopeOrNull().getId()) {
                    return stmt;
                }
            }

            // A node already seen ends the walk, which stops loops.
            if (seen.add(stmt.getId())) {
                work = stmt.getPredecessors();
            } else {
                break;
            }
        }

        return null;
    }

    public static boolean isAddressOf(final ArIdentifier targetAr) {
        return "prefix:addressOf".equals(targetAr.getName());
    }

    /**
     * Depth-first by a stack; null types are skipped, and rootType is also passed to consumer.
     */
    public static void execForEachContainedArType(final ArType rootType, final Consumer<ArType> consumer) {
        ArrayList<ArType> work = new ArrayList<>();
        work.add(rootType);
        while (!work.isEmpty()) {
            ArType cur = work.remove(work.size() - 1);
            if (null != cur) {
                work.addAll(cur.getDirectlyContainedArTypes());
                consumer.accept(cur);
            }
        }
    }

    public static final ArVisitor<ArNode, Function<ArNode, ArNode>> COPYING_VISITOR =
            new ArVisitor<>() {
                @Override
                public ArNode visit(ArNode node, Function<ArNode, ArNode> copyOverrider) {
                    // Fallback for node kinds without a dedicated copy method.
                    throw new IllegalArgumentException("Cannot copy node of class " + node.getClass().getSimpleName());
                }

                @Override
                public ArNode visit(ArAssignment assignment, Function<ArNode, ArNode> copyOverrider) {
                    ArNode lhs = mkStatementLevelCopy(assignment.getLhs(), copyOverrider);
                    ArNode rhs = mkStatementLevelCopy(assignment.getRhs(), copyOverrider);
                    return new ArAssignmentImpl(lhs, rhs);
                }

                @Override
                public ArNode visit(ArImport importNode, Function<ArNode, ArNode> copyOverrider) {
                    ArImportImpl result = new ArImportImpl(importNode.getName(), importNode.getImportedFilepathOrNull());
                    ArIdentifier identifierForResultOrNull = (ArIdentifier) ArUtils.mkStatementLevelCopy(importNode.getIdentifierForResultOrNull(), copyOverrider);
                    if (null != identifierForResultOrNull) {
                        result.setIdentifierForResult(identifierForResultOrNull);
                    }
                    return result;
                }

                @Override
                public ArNode visit(ArMethodInvocation methodInvocation, Function<ArNode, ArNode> copyOverrider) {
                    ArNode target = mkStatementLevelCopy(methodInvocation.getTarget(), copyOverrider);
                    List<ArNode> arguments = methodInvocation.getArguments().stream()
                            .map(arNode -> ArUtils.mkStatementLevelCopy(arNode, copyOverrider))
                            .toList();
                    ArIdentifier identifierForResultOrNull = (ArIdentifier) ArUtils.mkStatementLevelCopy(methodInvocation.getIdentifierForResultOrNull(), copyOverrider);
                    // The copied target is kept whole, not split again as mkMethodInvocation would split a
                    // member expression, so the copy of a.b.foo() keeps receiver a.b and method name foo.
                    ArMethodInvocationImpl result = new ArMethodInvocationImpl(target, methodInvocation.getMethodNameOrNull(), arguments,
                            methodInvocation.isConstructorInvocation(), methodInvocation.getArRange());
                    if (null != identifierForResultOrNull) {
                        result.setIdentifierForResult(identifierForResultOrNull);
                    }
                    if (methodInvocation instanceof ArMethodInvocationImpl impl && null != impl.getExtendedMethodNameOrNull()) {
                        result.setExtendedMethodName(impl.getExtendedMethodNameOrNull());
                    }
                    List<String> typeArgumentsOrNull = methodInvocation.getTypeArgumentsOrNull();
                    if (null != typeArgumentsOrNull) {
                        result.setTypeArguments(typeArgumentsOrNull);
                    }
                    return result;
                }

                @Override
                public ArNode visit(ArIdentifier identifier, Function<ArNode, ArNode> copyOverrider) {
                    ArIdentifierImpl result = new ArIdentifierImpl(identifier.getName(), identifier.getArRange());
                    if (null != identifier.getSymtabKindOrNull()) {
                        result.setSymtabKind(identifier.getSymtabKindOrNull());
                    }
                    return result;
                }

                @Override
                public ArNode visit(ArLiteral<?> literal, Function<ArNode, ArNode> copyOverrider) {
                    Serializable value = literal.getValue();
                    if (literal instanceof ArBooleanLiteralImpl) {
                        return new ArBooleanLiteralImpl((Boolean) value);
                    } else if (literal instanceof ArCfgBooleanLiteralImpl) {
                        return new ArCfgBooleanLiteralImpl((Boolean) value);
                    } else if (literal instanceof ArFloatLiteralImpl) {
                        return new ArFloatLiteralImpl((Float) value);
                    } else if (literal instanceof ArCfgFloatLiteralImpl) {
                        return new ArCfgFloatLiteralImpl((Float) value);
                    } else if (literal instanceof ArLongLiteralImpl) {
                        return new ArLongLiteralImpl((Long) value);
                    } else if (literal instanceof ArCfgLongLiteralImpl) {
                        return new ArCfgLongLiteralImpl((Long) value);
                    } else if (literal instanceof ArNoneLiteralImpl) {
                        return new ArNoneLiteralImpl();
                    } else if (literal instanceof ArCfgNoneLiteralImpl) {
                        return new ArCfgNoneLiteralImpl();
                    } else if (literal instanceof ArStringLiteralImpl) {
                        return new ArStringLiteralImpl((String) value);
                    } else if (literal instanceof ArCfgStringLiteralImpl) {
                        return new ArCfgStringLiteralImpl((String) value);
                    } else {
                        throw new IllegalArgumentException("Cannot copy node of class " + literal.getClass().getSimpleName());
                    }
                }

                @Override
                public ArNode visit(ArMemberExpression memberExpression, Function<ArNode, ArNode> copyOverrider) {
                    ArNode object = mkStatementLevelCopy(memberExpression.getObject(), copyOverrider);
                    String member = memberExpression.getMember();
                    // The copy is created without a range, unlike identifier copies, which keep
                    // theirs.
                    ArMemberExpressionImpl result = new ArMemberExpressionImpl(object, member);
                    if (null != memberExpression.getSymtabKindOrNull()) {
                        result.setSymtabKind(memberExpression.getSymtabKindOrNull());
                    }
                    return result;
                }

                @Override
                public ArNode visit(ArTest arTest, Function<ArNode, ArNode> copyOverrider) {
                    ArIdentifier ident = (ArIdentifier) mkStatementLevelCopy(arTest.getTestingIdentifier(), copyOverrider);
                    return new ArTestImpl(ident);
                }

                @Override
                public ArNode visit(ArNoop arNoop, Function<ArNode, ArNode> copyOverrider) {
                    return new ArNoopImpl();
                }
            };


    public static boolean thereIsMoreThanOneAssignmentToRetVar(final ArType arType) {
        final Ptr<Integer> numRetVarAssignments = new Ptr<>(0);
        ArVisitor<Void, Void> arVisitor = new ArVisitor<Void, Void>() {

            @Override
            public Void visit(ArAssignment assignment, Void ignoredData) {
                ArNode lhs = assignment.getLhs();
                if (lhs instanceof ArIdentifier) {
                    ArIdentifier arIdent = (ArIdentifier) lhs;
                    // Counts writes to the return temp variable, by assignment or by invocation
                    // result.
                    if (arIdent.getName().equals("_ws_tmp_var_:ret")) {
                        numRetVarAssignments.set(1 + numRetVarAssignments.get());
                    }
                }
                return null;
            }

            @Override
            public Void visit(ArMethodInvocation mi, Void ignoredData) {
                ArIdentifier lhs = mi.getIdentifierForResultOrNull();
                if (null != lhs) {
                    if (lhs.getName().equals("_ws_tmp_var_:ret")) {
                        numRetVarAssignments.set(1 + numRetVarAssignments.get());
                    }
                }
                return null;
            }

            @Override
            public Void visit(ArNode node, Void ignoredData) {
                return null;
            }
        };
        // Visits all statements of arType; only assignments and method invocations are counted.
        arVisitor.bfsVisitAllStatements(arType, null);
        return (numRetVarAssignments.get() > 1);
    }

    public static void insertAfter(ArNode base, ArNode newNode) {
        // Order matters: base's successors are handed to newNode before base's are replaced.
        newNode.setSuccessors(base.getSuccessors());
        base.setSuccessors(List.of(newNode));
        newNode.setPredecessors(List.of(base));
        newNode.getSuccessors().forEach(n -> {
            n.removeFromPredecessors(base);
            n.addToPredecessors(newNode);
        });
    }

    /**
     * scans arMethod's body, starting at its entry node, for reassignments to any of its parameters.
     * An assignment counts if its left-hand side is the parameter, or a member expression whose object is the
     * parameter; an invocation counts if its result is assigned to the parameter. Only identifiers scoped to
     * arMethod are considered.
     * <br />
     * The search is bounded by MAX_CFG_NODES_FOR_REASSIGNMENT_CHECK CFG nodes, and stops early as soon
     * as every parameter has been found to be reassigned at some point.
     * @param arMethod
     * @return a set of parameter names (as stored in {@link ArMethod#getParameters()}) that are reassigned inside arMethod's body
     */
    public static Set<String> computeParamsEverReassignedInBody(final ArMethod arMethod) {
        HashSet<String> paramNames = new HashSet<>(arMethod.getParameters());
        if (paramNames.isEmpty()) { return Set.of(); }

        HashSet<String> result = new HashSet<>();
        HashSet<ArNode> visited = new HashSet<>();

        // breadth-first traversal; the step bound also guards against cycles in the CFG
        ArrayDeque<ArNode> work = new ArrayDeque<>();
        work.add(arMethod.getEntryNode());
        int steps = 0;
        // Counts polled nodes, including already visited ones, against
        // MAX_CFG_NODES_FOR_REASSIGNMENT_CHECK; the result may be incomplete when the bound is
        // hit.
        while (!work.isEmpty() && steps++ < MAX_CFG_NODES_FOR_REASSIGNMENT_CHECK) {
            ArNode node = work.poll();
            if (!visited.add(node)) { continue; }

            String reassignedNameOrNull = mkReassignedParamNameOrNull(node, paramNames, arMethod);
            if (null != reassignedNameOrNull) {
                result.add(reassignedNameOrNull);
                // Once every parameter is found, nothing more can be added.
                if (result.size() == paramNames.size()) {
                    break;
                }
            }
            work.addAll(node.getSuccessors());
        }
        return result;
    }
    
    // the name of the parameter of arMethod written (directly or via a member) by node, or null
    private static String mkReassignedParamNameOrNull(ArNode node, Set<String> paramNames, ArMethod arMethod) {
        final ArIdentifier receiverIdentOrNull;

        if (node instanceof ArAssignment) {
            ArAssignment assignment = (ArAssignment) node;

            // A write through a member, as in "p.f = x", also counts as writing parameter p.
            if (assignment.getLhs() instanceof ArIdentifier) {
                receiverIdentOrNull = (ArIdentifier) assignment.getLhs();
            } else if (assignment.getLhs() instanceof ArMemberExpression &&
                    ((ArMemberExpression) assignment.getLhs()).getObject() instanceof ArIdentifier) {
                receiverIdentOrNull = (ArIdentifier) ((ArMemberExpression) assignment.getLhs()).getObject();
            } else {
                receiverIdentOrNull = null;
            }
        } else {
            receiverIdentOrNull = (node instanceof ArInvocation
                    ? ((ArInvocation) node).getIdentifierForResultOrNull() : null);
        }
        if (null != receiverIdentOrNull &&
                paramNames.contains(receiverIdentOrNull.getName()) &&
                Objects.equals(receiverIdentOrNull.getScopeOrNull(), arMethod)) {
            return receiverIdentOrNull.getName();
        }
        return null;
    }

    /**
     * scans arMethod's body, starting at its entry node, for reassignments to any of its
     * {@link ArMethod#getClosureVariables()}.
     * An assignment or invocation result counts if it writes to an identifier with a closure variable's name that is
     * not scoped to arMethod, or if it assigns to a member with a closure variable's name on the this-object.
     * <br />
     * The search is bounded by MAX_CFG_NODES_FOR_REASSIGNMENT_CHECK CFG nodes, and stops early as soon
     * as every closure variable has been found to be reassigned at some point.
     * @param arMethod
     * @return a set of closure variable names (as stored in {@link DataInstance#getName()}) that are reassigned inside arMethod's body.
     */
    public static Set<String> computeClosureVarsEverReassignedInBody(final ArMethod arMethod) {
        HashSet<String> closureVarNames = arMethod.getClosureVariables().stream()
                .map(DataInstance::getName)
                .collect(Collectors.toCollection( HashSet::new ));
        if (closureVarNames.isEmpty()) { return Set.of(); }

        HashSet<String> result = new HashSet<>();
        HashSet<ArNode> visited = new HashSet<>();

        // breadth-first traversal; the step bound also guards against cycles in the CFG
        ArrayDeque<ArNode> work = new ArrayDeque<>();
        work.add(arMethod.getEntryNode());
        int steps = 0;
        while (!work.isEmpty() && steps++ < MAX_CFG_NODES_FOR_REASSIGNMENT_CHECK) {
            ArNode node = work.poll();
            if (!visited.add(node)) { continue; }

            String reassignedNameOrNull = mkReassignedClosureVarNameOrNull(node, closureVarNames, arMethod);
            if (null != reassignedNameOrNull) {
                result.add(reassignedNameOrNull);
                if (result.size() == closureVarNames.size()) {
                    break;
                }
            }
            work.addAll(node.getSuccessors());
        }
        return result;
    }

    // the name of the closure variable of arMethod written by node, or null
    private static String mkReassignedClosureVarNameOrNull(ArNode node, Set<String> closureVarNames, ArMethod arMethod) {
        if (node instanceof ArAssignment) {
            ArAssignment assignment = (ArAssignment) node;
            if (assignment.getLhs() instanceof ArIdentifier) {
                return mkNameIfReassignedIdentifier((ArIdentifier) assignment.getLhs(), closureVarNames, arMethod);
            } else if (assignment.getLhs() instanceof ArMemberExpression &&
                    closureVarNames.contains(((ArMemberExpression) assignment.getLhs()).getMember()) &&
                    ((ArMemberExpression) assignment.getLhs()).getObject() instanceof ArIdentifier &&
                    Objects.equals(((ArIdentifier) ((ArMemberExpression) assignment.getLhs()).getObject()).getName(),
                            arMethod.getLanguage().getThisKeywordOrNull())) {
                return ((ArMemberExpression) assignment.getLhs()).getMember();
            }
        } else {
            ArIdentifier identifierForResultOrNull = (node instanceof ArInvocation ? ((ArInvocation) node).getIdentifierForResultOrNull() : null);
            return mkNameIfReassignedIdentifier(identifierForResultOrNull, closureVarNames, arMethod);
        }
        return null;
    }

    private static String mkNameIfReassignedIdentifier(ArIdentifier identOrNull, Set<String> closureVarNames, ArMethod arMethod) {
        if (null != identOrNull &&
                closureVarNames.contains(identOrNull.getName()) &&
                !Objects.equals(identOrNull.getScopeOrNull(), arMethod)) {
            return identOrNull.getName();
        }
        return null;
    }

    /**
     * Comparator for ArType which puts everything with fqn containing "NOTRESOLVED" at the end;
     */
    public static Comparator<? super ArType> arTypeComparatorWithNotResolved = (arType1, arType2) -> {
        //hack to separate arTypes where fullyQualifiedNames are not yet known (or correct?), so these are at the end.
        //TODO Alternative/Better: How can we correctly resolve all fqns correctly?
        String fqn1 = arType1.getFullyQualifiedName();
        String fqn2 = arType2.getFullyQualifiedName();

        // Types with "NOTRESOLVED" in their fqn sort after all others; otherwise the natural order
        // decides.
        boolean fqn1HasNotResolved = fqn1.contains("NOTRESOLVED");
        boolean fqn2HasNotResolved = fqn2.contains("NOTRESOLVED");

        if (fqn1HasNotResolved && !fqn2HasNotResolved) return 1;
        if (!fqn1HasNotResolved && fqn2HasNotResolved) return -1;
        return arType1.compareTo(arType2);
    };

}
