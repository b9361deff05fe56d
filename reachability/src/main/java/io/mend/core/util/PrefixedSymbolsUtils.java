package io.mend.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;

public class PrefixedSymbolsUtils {
    private PrefixedSymbolsUtils() {}

    public static final String INTERNAL_ROOT_NAME = "internal";
    public static final String EXTERNAL_ROOT_NAME = "external";

    public static String mkInternalSymbolRoot() {
        return SymbolPrefix.ROOT.fromName(INTERNAL_ROOT_NAME);
    }

    public static String mkExternalSymbolRoot() {
        return SymbolPrefix.ROOT.fromName(EXTERNAL_ROOT_NAME);
    }

    /**
     * Every prefix is exactly PREFIX_LENGTH characters, so isSymbol can look one up with a
     * fixed-length substring.
     */
    private static final Set<String> SYMBOL_PREFIXES = Arrays.stream(SymbolPrefix.values())
            .map(SymbolPrefix::getPrefix)
            .collect(Collectors.toUnmodifiableSet());

    public static String mkNotResolvedSymbol() {
        return mkExternalSymbol("NOTRESOLVED");
    }

    public static String mkExternalSymbol(String name) {
        return mkExternalSymbolRoot() + SymbolPrefix.EXTERNAL.fromName(name);
    }

    public static String mkMendRootModule() {
        return mkExternalSymbolRoot() + SymbolPrefix.MODULE.fromName("mend_sast_native");
    }

    public static boolean isRootSymbol(String prefixedSymbol) {
        return mkInternalSymbolRoot().equals(prefixedSymbol)
                || mkExternalSymbolRoot().equals(prefixedSymbol);
    }

    public static boolean isSymbol(String prefixedSymbol) {
        // A symbol needs at least one character after its prefix, so a bare "/fi:" or shorter
        // input is not a symbol; only the first fragment's prefix is checked.
        if (prefixedSymbol.length() <= SymbolPrefix.PREFIX_LENGTH) {
            return false;
        }
        String start = prefixedSymbol.substring(0, SymbolPrefix.PREFIX_LENGTH);
        return SYMBOL_PREFIXES.contains(start);
    }

    public static boolean isInternalSymbol(String prefixedSymbol) {
        return prefixedSymbol.startsWith(mkInternalSymbolRoot());
    }

    public static boolean isExternalSymbol(String prefixedSymbol) {
        return prefixedSymbol.startsWith(mkExternalSymbolRoot());
    }

    public static int fragmentsCount(String prefixedSymbol) {
        return FqnUtils.splitIntoPrefixedComponents(prefixedSymbol).size();
    }

    /**
     * Returns the last symbol fragment in the supplied symbol or the symbol itself, if it doesn't contain any.
     */
    public static String getLastFragment(String prefixedSymbol) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);

        if (fragments.isEmpty()) return prefixedSymbol;

        return fragments.get(fragments.size() - 1);
    }

    /**
     * Returns NULL if the supplied symbol is empty, otherwise the name of the last fragment, namely after
     * stripping the 4 prefix chars.
     */
    public static String getLastFragmentNameOrNull(String prefixedSymbol) {
        if (prefixedSymbol.isEmpty()) return null;

        String lastFragment = getLastFragment(prefixedSymbol);

        // The last fragment is assumed to start with a four-character prefix; a shorter one throws
        // StringIndexOutOfBoundsException.
        return lastFragment.substring(SymbolPrefix.PREFIX_LENGTH);
    }

    /**
     * Returns the symbol without its last fragment.
     */
    public static String cutOffLastFragment(String prefixedSymbol) {
        return FqnUtils.cutOffLastComponent(prefixedSymbol);
    }

    /**
     * Returns NULL if the front fragment of the supplied symbol holds no more than the 4 prefix chars, otherwise the
     * name of the front fragment, namely after stripping the 4 prefix chars.
     */
    public static String getFrontFragmentNameOrNull(String prefixedSymbol) {
        String frontFragment = getFrontFragment(prefixedSymbol);

        if (frontFragment.length() <= SymbolPrefix.PREFIX_LENGTH) return null;

        return frontFragment.substring(SymbolPrefix.PREFIX_LENGTH);
    }

    /**
     * Returns NULL if the front fragment of the supplied symbol holds no more than the 4 prefix chars or its prefix
     * is unknown, otherwise the prefix of the front fragment.
     */
    public static SymbolPrefix getFrontFragmentPrefixOrNull(String prefixedSymbol) {
        String frontFragment = getFrontFragment(prefixedSymbol);

        if (frontFragment.length() <= SymbolPrefix.PREFIX_LENGTH) return null;

        String prefixString = frontFragment.substring(0, SymbolPrefix.PREFIX_LENGTH);
        return SymbolPrefix.fromPrefixOrNull(prefixString);
    }

    /**
     * Returns the first symbol fragment in the supplied symbol or the symbol itself, if it doesn't contain any.
     * Behavior for input with non-first-level nested fragments is to return symbol up to INCLUDING the end of the
     * first fragment, NOT a string cut right after the 4 prefix characters.
     */
    public static String getFrontFragment(String prefixedSymbol) {
        if (prefixedSymbol.isEmpty()) return prefixedSymbol;
        int end = prefixedSymbol.length();

        while (true) {
            // Walks backwards over level-zero slashes, shrinking end to each one found, until none
            // is left past index 0; e.g. "/fi:a/fu:b" stops at end 5 and yields "/fi:a".
            int idx = FqnUtils.mkLastLevelZeroSlashStartingFrom(prefixedSymbol, end - 1);
            if (idx <= 0) {
                // When no slash was found beyond index 0 the whole input is already a single
                // fragment and is returned without copying.
                return end == prefixedSymbol.length() ? prefixedSymbol : prefixedSymbol.substring(0, end);
            }
            end = idx;
        }
    }

    public static String getFrontFragments(String prefixedSymbol, int fragmentsCount) {
        // A count of one takes the scan-based path, which avoids splitting the whole symbol into a
        // list.
        if (1 == fragmentsCount) return getFrontFragment(prefixedSymbol);
        return getFrontFragmentsGeneral(prefixedSymbol, fragmentsCount);
    }

    private static String getFrontFragmentsGeneral(String prefixedSymbol, int fragmentsCount) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        // Asking for as many fragments as exist, or more, returns the input unchanged rather than
        // a rebuilt string.
        if (fragmentsCount >= fragments.size()) return prefixedSymbol;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragmentsCount; ++i) sb.append(fragments.get(i));
        return sb.toString();
    }

    public static String cutOffFrontFragment(String prefixedSymbol) {
        return FqnUtils.cutOffFrontComponent(prefixedSymbol);
    }

    public static String cutOffFrontFragments(String prefixedSymbol, int fragmentCount) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        // Cutting off all fragments, or more than exist, yields the empty string.
        if (fragmentCount >= fragments.size()) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = fragmentCount; i < fragments.size(); ++i) sb.append(fragments.get(i));
        return sb.toString();
    }

    public static boolean isSymbolOfPrefix(String symbolFragment, SymbolPrefix prefix) {
        return isFrontFragmentOfPrefix(symbolFragment, prefix);
    }

    public static boolean isFrontFragmentOfPrefix(String symbolFragment, SymbolPrefix prefix) {
        String frontSymbol = getFrontFragments(symbolFragment, 1);
        return isLastFragmentOfPrefix(frontSymbol, prefix);
    }
    public static boolean isFrontFragmentOfPrefix(String symbolFragment, Collection<SymbolPrefix> prefixes) {
        String frontSymbol = getFrontFragments(symbolFragment, 1);
        return isLastFragmentOfPrefix(frontSymbol, prefixes);
    }

    public static boolean isSymbolOfName(String symbolFragment, String name) {
        return isFrontFragmentOfName(symbolFragment, name);
    }

    public static boolean isFrontFragmentOfName(String prefixedSymbol, String name) {
        if (prefixedSymbol == null || prefixedSymbol.isEmpty()) {
            return false;
        }
        String frontFragment = getFrontFragment(prefixedSymbol);
        // A front fragment shorter than four characters throws here; only null and empty input are
        // guarded.
        return frontFragment.substring(SymbolPrefix.PREFIX_LENGTH)
                .equals(name);
    }

    public static boolean isLastFragmentOfName(String prefixedSymbol, String name) {
        if (prefixedSymbol == null || prefixedSymbol.isEmpty()) return false;

        // Objects.equals lets a null name match only when the last fragment name is null.
        return Objects.equals(
                getLastFragmentNameOrNull(prefixedSymbol),
                name);
    }

    public static boolean isLastFragmentOfPrefix(String prefixedSymbol, SymbolPrefix prefix) {
        // A null prefix is a caller error, while a null symbol simply does not match.
        Objects.requireNonNull(prefix);
        if (prefixedSymbol == null) return false;

        String lastPrefix = FqnUtils.mkPfixOfLastComponentOrNull(prefixedSymbol);

        return lastPrefix != null && prefix.getPrefix().equals(lastPrefix);
    }

    public static boolean isLastFragmentOfPrefix(String prefixedSymbol, Collection<SymbolPrefix> prefixes) {
        if (prefixedSymbol == null) return false;

        String lastPrefix = FqnUtils.mkPfixOfLastComponentOrNull(prefixedSymbol);

        if (lastPrefix == null) return false;

        for (SymbolPrefix prefix : prefixes) {
            if (prefix.getPrefix().equals(lastPrefix)) {
                return true;
            }
        }
        return false;
    }

     /**
     * Scans the symbol hierarchy to find the closest parent (inclusive of self) matching the specified prefix.
     *
     * @param prefixedSymbol The symbol to start searching from.
     * @param prefix The target prefix (e.g. FILE) to match.
     * @return The symbol itself if it matches, or the closest ancestor matching the prefix. e.g., with prefix FILE:
     *         Given `/fi:foo_file/fu:foo_func/fu:foo`, this returns `/fi:foo_file`.
     *         Returns NULL if no ancestor matches the prefix. e.g. with prefix MACRO: Given
     *         `/fi:foo_file/fu:foo_func/fu:foo`, this returns NULL because nothing matches the prefix `/ma:`.
     */
    public static String getContainingSymbolOrNull(String prefixedSymbol, SymbolPrefix prefix) {
        return getContainingSymbolOrNull(prefixedSymbol, s -> isLastFragmentOfPrefix(s, prefix));
    }

    /**
     * Scans the symbol hierarchy to find the closest parent (inclusive of self) matching one of the specified prefixes.
     *
     * @param prefixedSymbol The symbol to start searching from.
     * @param prefixes A collection of target prefixes (e.g. FILE, FUNCTION) to match.
     * @return The symbol itself if it matches, or the closest ancestor matching the prefixes. e.g., with prefixes
     *         FILE, TYPE: Given `/fi:foo_file/fu:foo_func/fu:foo`, this returns `/fi:foo_file`.
     *         Returns NULL if no ancestor matches the prefixes. e.g., prefixes MACRO: Given
     *         `/fi:foo_file/fu:foo_func/fu:foo`, this returns NULL because nothing matches the prefix `/ma:`.
     */
    public static String getContainingSymbolOrNull(String prefixedSymbol, Collection<SymbolPrefix> prefixes) {
        return getContainingSymbolOrNull(prefixedSymbol, s -> isLastFragmentOfPrefix(s, prefixes));
    }

    public static String getContainingFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(prefixedSymbol, SymbolPrefix.FILE);
    }

    public static String getContainingModuleOrFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(
                prefixedSymbol,
                Set.of(SymbolPrefix.FILE, SymbolPrefix.MODULE));
    }

    public static String getContainingTypeOrFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(
                prefixedSymbol,
                Set.of(SymbolPrefix.FILE, SymbolPrefix.TYPE));
    }

    /**
     * Scans the symbol hierarchy to find the closest parent symbol meeting the supplied criterion.
     *
     * @param prefixedSymbol Current node to scan, including itself.
     * @return The supplied symbol itself if it meets the criterion, or its closest ancestor meeting the criterion.
     *    <p>
     *    For example, for `getContainingSymbolOrNull("/fi:foo_file/fu:foo_func/fu:foo", p)` when {@code p} matches
     *    {@link SymbolPrefix#FILE} returns `/fi:foo_file`. When {@code p} matches {@link SymbolPrefix#MACRO},
     *    returns NULL.
     *    </p>
     */
    public static String getContainingSymbolOrNull(String prefixedSymbol, Predicate<String> criterion) {
        String scopeSymbol = prefixedSymbol;

        while (true) {
            // Reaching an empty or null scope means the root was passed without a match, which
            // also ends the loop.
            if (scopeSymbol == null || scopeSymbol.isEmpty()) {
                return null;
            }
            if (criterion.test(scopeSymbol)) {
                return scopeSymbol;
            }
            // Each step drops one trailing fragment, so the search climbs one level at a time
            // toward the root.
            scopeSymbol = FqnUtils.cutOffLastComponent(scopeSymbol);
        }
    }

    public static List<String> getFqnComponents(String fqn) {
        List<String> components = new ArrayList<>();

        if (null == fqn || fqn.isEmpty()) return components;

        // virtual prefix used for EXTERNAL symbols
        String trimmedFqn = fqn.startsWith("/rt:external") ? fqn.substring("/rt:external".length()) : fqn;

        // Splits on any prefix or on a dot, so "/fi:a.b/fu:c" gives "a", "b" and "c"; the prefixes
        // contain no regex metacharacters.
        String regex = SymbolPrefix.getSymbolsRegEx() + "|\\.";

        String[] split = trimmedFqn.split(regex);

        for (String component : split) {
            // Splitting leaves an empty leading element before the first prefix, which is skipped
            // here.
            if (!component.isEmpty()) {
                components.add(component);
            }
        }

        return components;
    }

    @Getter
    public enum SymbolPrefix {
        FILE("/fi:"),
        EXTERNAL("/ex:"),
        NAMESPACE("/ns:"),
        MODULE("/mo:"),
        MACRO("/ma:"),
        FUNCTION("/fu:"),
        ROOT("/rt:"),
        GO("/go:"),
        VARIABLE("/va:"),
        LINK("/li:"),
        TYPE("/ty:");

        /**
         * Every constant's prefix string has this length: a slash, two letters and a colon.
         */
        public static final int PREFIX_LENGTH = 4;
        private final String prefix;

        SymbolPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Concatenates without validation, so an empty name gives just the prefix.
         */
        public String fromName(String name) {
            return prefix + name;
        }

        public static SymbolPrefix fromPrefixOrNull(String prefix) {
            for (SymbolPrefix symbolPrefix : values()) {
                if (symbolPrefix.getPrefix().equals(prefix)) {
                    return symbolPrefix;
                }
            }
            return null;
        }

        public static String getSymbolsRegEx() {
            return String.join("|", Arrays.stream(SymbolPrefix.values())
                    .map(SymbolPrefix::getPrefix)
                    .toList()
            );
        }

        public static SymbolPrefix fromKindOrNull(String kind) {
            // Kind matching is exact and case-sensitive; a null kind throws NullPointerException
            // from the switch.
            return switch (kind) {
                case "function" -> FUNCTION;
                case "macro" -> MACRO;
                case "module" -> MODULE;
                case "type" -> TYPE;
                case "link" -> LINK;
                default -> null;
            };
        }

        /**
         * List.of is immutable, so allPrefixes can hand out the same list to every caller.
         */
        private final static List<SymbolPrefix> ALL_PREFIXES = List.of(SymbolPrefix.values());

        public static List<SymbolPrefix> allPrefixes() {
            return ALL_PREFIXES;
        }
    }

}
