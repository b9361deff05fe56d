package io.mend.core.util;

import io.mend.core.ISymbolTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FqnUtils {
    public static final String
        SUPPRESS_IN_TRACE__LANG_SPEC_KEY = "suppressInTrace",
        NOTRESOLVED = "NOTRESOLVED",
        IS_RELEVANT_FOR_ENTRY_POINT = "isRelevantForEntryPoint",
        SHARED_SCOPE_WRITEBACK_TARGET_ABS_PATHS = "sharedScopeWritebackTargetAbsPaths",
        SUPPRESS_IMPLICIT_RECEIVER_PARAMETER_BINDING__LANG_SPEC_KEY = "suppressImplicitReceiverParameterBinding",
        REQUIRE_IMPLICIT_RECEIVER_PARAMETER_BINDING__LANG_SPEC_KEY = "requireImplicitReceiverParameterBinding";

    private static final LongAdder
            supertypeClosureInvocations = new LongAdder(),
            supertypeClosureCumulativeNanos = new LongAdder();
    private static final Set<String> supertypeClosureDistinctFqns =
            ConcurrentHashMap.newKeySet();

    /** One-line log of cumulative {@link #mkSupertypeFqns} stats since last {@link #resetSupertypeClosureStats}. */
    public static void logSupertypeClosureStats() {
        long invocations = supertypeClosureInvocations.sum();
        long distinct = supertypeClosureDistinctFqns.size();
        double cumulativeMs = supertypeClosureCumulativeNanos.sum() / 1_000_000.0;
        log.info(">> Supertype-closure stats (since last dump) - mkSupertypeFqns invocations: {}, distinct FQNs: {}, cumulative time: {} ms",
                invocations, distinct, String.format("%.1f", cumulativeMs));
    }

    public static void resetSupertypeClosureStats() {
        supertypeClosureInvocations.reset();
        supertypeClosureCumulativeNanos.reset();
        supertypeClosureDistinctFqns.clear();
    }

    // Example: toList<java.lang.Integer> to toList.
    public static String removeTypeArgumentsFromFqn(String fqnPerhapsWithTypeArguments) {
        int pos = fqnPerhapsWithTypeArguments.indexOf('<');
        if (-1 == pos) { return fqnPerhapsWithTypeArguments; }

        StringBuilder sb = new StringBuilder(fqnPerhapsWithTypeArguments.substring(0, pos));

        int level = 1, len = fqnPerhapsWithTypeArguments.length();
        // Only characters after the brackets are closed are kept again, so "Foo<A>.Bar" gives
        // "Foo.Bar". A stray '>' makes the level negative, and everything after it is then
        // dropped.
        for(int i = pos+1; i < len; ++i) {
            char ch = fqnPerhapsWithTypeArguments.charAt(i);
            if ('<' == ch) { ++level; }
            else if ('>' == ch) { --level; }
            else if (0 == level) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Example: toList<java.lang.Integer> to [java.lang.Integer]
    public static List<String> extractTypeArgumentsFromFqnOrNull(String fqnPerhapsWithTypeArguments) {
        // Only a string ending in '>' can have type arguments here, so "Foo<A>[]" gives null.
        if (!fqnPerhapsWithTypeArguments.endsWith(">")) { return null; }

        var result = new LinkedList<String>();

        // Start after the final ">":
        int level = 1, lastEndPos = fqnPerhapsWithTypeArguments.length()-1;
        // This scans backwards from just before the final '>', cutting at commas on level 1 and
        // stopping at the matching '<'. For example, "M<A,B<C,D>>" gives [A, B<C,D>]. Arguments
        // keep their surrounding spaces.
        for(int i = lastEndPos-1; i >= 0; --i) {
            var ch = fqnPerhapsWithTypeArguments.charAt(i);
            if ('>' == ch) { ++level; }
            else if ('<' == ch) {
                if (0 == --level) {
                    result.add(0, fqnPerhapsWithTypeArguments.substring(i+1, lastEndPos));
                    return result;
                }
            } else if (',' == ch) {
                if (1 == level) {
                    result.add(0, fqnPerhapsWithTypeArguments.substring(i+1, lastEndPos));
                    lastEndPos = i;
                }
            }
        }
        // If brackets are unbalanced and no matching '<' is found, the result is null, not a
        // partial list.
        return null;
    }

    public static String cutOffLastDotOrNull(String name) {
        int depth = 0;
        for(int i = name.length() - 1; i >= 0; --i) {
            var ch= name.charAt(i);
            if ('>' == ch) { ++depth; }
            else if ('<' == ch) { --depth; }
            // A dot inside type arguments is ignored, so "a.B<c.D>" gives "a". A name with no
            // level-0 dot gives null.
            if (ch == '.' && 0 == depth) {
                return name.substring(0, i);
            }
        }
        return null;
    }

    // Splits at the commas outside of pointy brackets.
    // Example: int,List<long,char> to [int, List<long,char>]
    public static List<String> splitAtLevel0Commas(String fqnPerhapsWithTypeArguments) {
        var result = new ArrayList<String>();

        int level = 0;
        int len = fqnPerhapsWithTypeArguments.length();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < len; ++i) {
            char ch = fqnPerhapsWithTypeArguments.charAt(i);
            if ('<' == ch) { ++level; }
            else if ('>' == ch) { --level; }
            if (',' == ch && 0 == level) {
                result.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        result.add(sb.toString());
        return result;
    }

    // Example: java.foo.bar.Quux<X.Y> with maxSegments 3 to java.foo.bar
    public static String limitToSegments(String name, int maxSegments ) {
        int depth = 0, count = 0;
        for(int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            if ('<' == ch) { ++depth; }
            else if ('>' == ch) { --depth; }
            if (ch == '.' && 0 == depth) {
                ++count;
            }
            // This is checked after counting, so it cuts just before the maxSegments-th level-0
            // dot. A maxSegments of 0 or less, or one larger than the dot count, returns the whole
            // name.
            if (maxSegments == count) {
                return name.substring(0, i);
            }
        }
        return name;
    }

    /** @param alsoImplicitCastTargets merge in the implicit-cast target types (as returned by
     *  {@link ISymbolTable#getImplicitCastTargetFqns}). */
    public static Set<String> mkSupertypeFqns(String arStyleTypeFqnPerhapsWithTypeArguments,
                                        ISymbolTable symbolTableOrNull, boolean alsoImplicitCastTargets) {
        supertypeClosureInvocations.increment();
        long startNanos = System.nanoTime();
        try {
            // With no symbol table this returns an empty set, yet the call still counts as an
            // invocation, and the finally block still adds its time.
            if (null == symbolTableOrNull) { return Set.of(); }

            var arStyleTypeFqn = removeTypeArgumentsFromFqn(arStyleTypeFqnPerhapsWithTypeArguments);
            supertypeClosureDistinctFqns.add(arStyleTypeFqn);

            var supertypeClosure = symbolTableOrNull.getAllSuperFqns(arStyleTypeFqn);
            if (!alsoImplicitCastTargets) {
                // This returns the symbol table's own set, not a copy, so callers should not
                // modify it.
                return supertypeClosure;
            }
            var implicitCastTargets = symbolTableOrNull.getImplicitCastTargetFqns(arStyleTypeFqn);
            if (implicitCastTargets.isEmpty()) {
                return supertypeClosure;
            }
            var result = new HashSet<String>(supertypeClosure);
            result.addAll(implicitCastTargets);
            // The type itself is not part of the merged set.
            result.remove(arStyleTypeFqn);
            return result;
        } finally {
            supertypeClosureCumulativeNanos.add(System.nanoTime() - startNanos);
        }
    }

    public static boolean hasSupertypeFqnIn(String startPoint, Collection<String> supertypeCandidates,
                                        ISymbolTable symbolTableOrNull) {
        Set<String> nakedSupertypeCandidates =
            supertypeCandidates.stream()
                .map(FqnUtils::removeTypeArgumentsFromFqn)
                .collect(Collectors.toUnmodifiableSet());

        // Visit each fqn at most once to avoid exponential blow-up in the case of diamond shapes:
        var work = new ArrayList<String>();
        work.add(removeTypeArgumentsFromFqn(startPoint));
        var seen = new HashSet<String>();
        while (!work.isEmpty()) {
            var cur = work.remove(work.size()-1);
            // Diamonds and cycles in the supertype graph are cut here, so each node costs one
            // lookup.
            if (!seen.add(cur)) { continue; }

            // Candidates and visited names are compared without type arguments, so List<A> matches
            // List<B>. The start point itself counts as a match.
            if (nakedSupertypeCandidates.contains(cur)) {
                return true;
            }

            // Without a symbol table no supertypes are known.
            if (null == symbolTableOrNull) { break; }
            var directSuperFqns = symbolTableOrNull.getDirectSuperFqns(cur);
            directSuperFqns
                    .stream()
                    .map(FqnUtils::removeTypeArgumentsFromFqn)
                    .forEach(work::add);
        }
        return false;
    }

    /** Returns the fqn of the T in a Foo<T>, otherwise null (e.g., if there is more than one type argument).
     */
    public static String mkSingleTypeArgumentFqnOrNull(String fqn) {
        var typeArgs = FqnUtils.extractTypeArgumentsFromFqnOrNull(fqn);
        if (null == typeArgs || 1 != typeArgs.size() ) { return null; }
        return typeArgs.get(0);
    }

    /** Assuming that the fqn is well-formed, returns the index of the last '/' inside fqn that is at level zero
     * and smaller or equal to idxToExistingLetter. */
    public static int mkLastLevelZeroSlashStartingFrom(String fqn, int idxToExistingLetter) {
        int level = 0;
        for(int idx = idxToExistingLetter; idx >= 0; --idx) {
            char ch = fqn.charAt(idx);
            // Scanning backwards, '>' opens a level and '<' closes one, so a '/' inside type
            // arguments is skipped. Unbalanced input can leave the level off zero and yield -1.
            switch (ch) {
                case '<':
                    --level;
                    break;
                case '>':
                    ++level;
                    break;
                case '/':
                    if (0 == level) { return idx; }
                    break;
            }
        }
        return -1;
    }

    /** Assuming that the fqn is well-formed, returns the index of the first '/' inside fqn on level 0 that is greater
     * than or equal to startIdx.
     */
    public static int mkFirstLevelZeroSlashStartingFrom(String fqn, int startIdx) {
        int level = 0;
        for(int idx = startIdx; idx < fqn.length(); ++idx) {
            var ch = fqn.charAt(idx);
            // Scanning forward, the signs are inverted compared to the backward scan: '<' lowers
            // the level and '>' raises it. Only the zero check matters for balanced brackets.
            switch (ch) {
                case '<':
                    --level;
                    break;
                case '>':
                    ++level;
                    break;
                case '/':
                    if (0 == level) { return idx; }
                    break;
            }
        }
        return -1;
    }

    /** Returns the substring of fqn starting with the first '/' on level 0, greater than Index 0.
     * If no such '/' is found, returns "". */
    public static String cutOffFrontComponent(String fqn) {
        if (fqn.isEmpty()) { return fqn; }
        // The search starts at index 1 so that a leading '/' is not treated as the cut point. For
        // example, "/a/b" gives "/b", and "/a" gives "".
        int idx = mkFirstLevelZeroSlashStartingFrom(fqn, 1);
        if (idx == -1) { return ""; }
        return fqn.substring(idx);
    }

    public static String cutOffLastComponent(String fqn) {
        if (fqn.isEmpty()) { return fqn; }
        int idx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length()-1);
        if (idx == -1) { return ""; }
        // The result drops the last component with its '/'. For example, "/a/b" gives "/a", and
        // "/a" gives "".
        return fqn.substring(0, idx);
    }

    /** Return the last component, starting at its level-0 '/' and ending with the first ':' after it.
     * PRE: fqn is a member fqn (as opposed to a type fqn).
     */
    public static String mkPfixOfLastComponentOrNull(String fqn) {
        int lastSlashIdx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
        if (lastSlashIdx < 0) { return null; }
        int colonIdx = fqn.indexOf(':', lastSlashIdx + 1);
        // This includes both the slash and the colon. For example, "/LFoo:bar" gives "/LFoo:".
        return colonIdx < 0 ? null : fqn.substring(lastSlashIdx, colonIdx + 1);
    }

    /** Return the member name that occurs in the last component of fqn.
     * PRE: fqn is a member fqn (as opposed to a type fqn).
     */
    public static String mkMemberNameOfLastComponentOrNull(String fqn) {
        int lastSlashIdx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
        if (lastSlashIdx < 0) { return null; }
        int colonIdx = fqn.indexOf(':', lastSlashIdx + 1);
        if (colonIdx < 0) { return null; }
        return normalizeToProtocolFqnKeepingPointyBrackets(fqn.substring(colonIdx + 1));
    }

    public static String mkLastComponentOrNull(String fqn) {
        int lastSlashIdx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
        return lastSlashIdx < 0 ? null : fqn.substring(lastSlashIdx);
    }

    public static String annotateEachDotSeparatedComponentOrNull(String dotSeparatedFqnOrNull, String pfix) {
        if (null == dotSeparatedFqnOrNull) { return null; }
        // Empty pieces from adjacent dots each still get pfix. Trailing empty pieces are dropped
        // by String.split.
        var split = dotSeparatedFqnOrNull.split("[.]");
        var sb = new StringBuilder();
        for(var s: split) {
            sb.append(pfix);
            sb.append(s);
        }
        return sb.toString();
    }

    public static boolean lastFqnComponentStartsWith(String fqn, String pfix) {
        // Unlike the level-aware helpers, this uses the last '/' even if it sits inside pointy
        // brackets.
        var slashIdx = fqn.lastIndexOf('/');
        if (-1 == slashIdx) { return false; }
        return fqn.startsWith(pfix, slashIdx);
    }

    public static List<String> splitIntoPrefixedComponents(String fqn) {
        var result = new LinkedList<String>();
        // The loop peels off components from the end and prepends them. For example, "/a/b<x/y>/c"
        // gives ["/a", "/b<x/y>", "/c"]. Text before the first '/' is returned as one component.
        while (!fqn.isEmpty()) {
            var nxtFqn = FqnUtils.cutOffLastComponent(fqn);
            if (nxtFqn.isEmpty()) {
                result.add(0, fqn);
                break;
            } else {
                result.add(0, fqn.substring(nxtFqn.length()));
            }
            fqn = nxtFqn;
        }
        return result;
    }

    /** Turns an fqn starting with '/' into a dot-separated name: each '/' up to and including the next ':'
     * is dropped, as is everything inside pointy brackets.
     */
    public static String normalizeToProtocolFqn(String arFqn) {
        if (!arFqn.startsWith("/")) { return arFqn; }
        var sb = new StringBuilder();
        for(int i = 0, len = arFqn.length(); i < len; ++i) {
            var ch = arFqn.charAt(i);
            if ('/' == ch) {
                // Each component's text from '/' through ':' is skipped, and components are joined
                // with dots. If a component has no ':', the rest of the string is dropped.
                if (!sb.isEmpty()) { sb.append('.'); }
                // Skip '/':
                ++i;
                for(; i < len; ++i) {
                    ch = arFqn.charAt(i);
                    if (ch == ':') { break; }
                }

            } else if (ch == '<') {
                // Skip everything for now:
                int depth = 1;
                // skip '<':
                ++i;
                // The loop stops after the '>' that balances the opening '<'. The outer ++i would
                // then skip one more character, hence the step back below.
                for(; 0 != depth && i < len; ++i) {
                    ch = arFqn.charAt(i);
                    if (ch == '<') {
                        ++depth;
                    } else if (ch == '>') {
                        --depth;
                    }
                }
                // Step back onto the closing '>' so the next char is not skipped:
                --i;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String normalizeToProtocolFqnKeepingPointyBrackets(String arFqn) {
        var sb = new StringBuilder();
        var atStart = true;
        for(int i = 0, len = arFqn.length(); i < len; ++i) {
            var ch = arFqn.charAt(i);
            if ('/' == ch) {
                if (!atStart) { sb.append('.'); } else { atStart = false; }
                // Skip '/':
                ++i;
                for(; i < len; ++i) {
                    ch = arFqn.charAt(i);
                    if (ch == ':') { break; }
                }
            } else {
                if (ch == '<' ) {
                    // After a '<', the next '/' starts a fresh name inside the brackets, so no dot
                    // is put before it.
                    atStart = true;
                }
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static boolean looksLikeAnFqn(String classFqnCandidate) {
        return classFqnCandidate.startsWith("/");
    }

    /** /Ljava/lang/Integer:valueOf(I)Ljava/lang/Integer  => valueOf(I)Ljava/lang/Integer */
    public static String mkSuffixAfterLastColonOrNull(String fqn) {
        // This splits at the last ':' anywhere, including inside type arguments.
        int colonIdx = fqn.lastIndexOf(':');
        if (-1 == colonIdx) { return null; }
        return fqn.substring(1 + colonIdx);
    }

    /**
     * Replaces the part from the last '/' up to and including the next ':' by pfixForLastComponent.
     * If either is missing, returns pfixForLastComponent.
     */
    public static String replaceLastComponentPrefixBy(String fqn, String pfixForLastComponent) {
        // This uses plain last-slash and first-colon search, with no bracket levels, so a '/'
        // inside type arguments is taken as the last component.
        int lastSlashPos = fqn.lastIndexOf('/');
        if (-1 == lastSlashPos) { return pfixForLastComponent; }

        int colonPos = fqn.indexOf(':', lastSlashPos + 1);
        if (-1 == colonPos) { return pfixForLastComponent; }

        return fqn.substring(0, lastSlashPos) + pfixForLastComponent+ fqn.substring(1 + colonPos);
    }
}
