package io.mend.core.file;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Path helpers, and the regex file patterns with which a project selects its files. Paths are
 * matched in their relative form with '/' as separator.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Returns the path relative to the root when it is absolute and lies under the root, else the
     * path unchanged.
     */
    public static Path relativizeIfPossible(Path root, Path path) {
        // A null root, a relative path or a path outside the root comes back unchanged. startsWith
        // compares whole name elements, so "/ab" is not under "/a".
        if (null != root && path.isAbsolute() && path.startsWith(root)) {
            return root.relativize(path);
        }
        return path;
    }

    /**
     * Compiles the regexes; invalid ones are reported to the consumer and left out. A path pattern
     * must match the whole relative path, any other pattern only the file name.
     */
    public static Set<Pattern> mkCompiledFilePatterns(Collection<String> patterns, boolean arePathPatterns,
                                                      BiConsumer<PatternSyntaxException, String> onInvalidRegex) {
        Set<Pattern> result = new LinkedHashSet<>();
        for (String regex : patterns) {
            try {
                // Compiled alone first: a regex such as "a)(b" is invalid on its own yet valid
                // inside the wrapper, and would otherwise be accepted.
                Pattern.compile(regex);
                result.add(Pattern.compile(arePathPatterns ? regex : "(?:.*/)?(?:" + regex + ")"));
            } catch (PatternSyntaxException e) {
                onInvalidRegex.accept(e, regex);
            }
        }
        return result;
    }

    /**
     * A path is allowed when it matches a source file pattern (or there are none) and it is
     * either not excluded or explicitly included.
     */
    public static boolean currentPathIsAllowedByPatterns(Path currentPathRelative, Path rootPath,
                                                         Set<Pattern> sourceFilePatterns,
                                                         Set<Pattern> exclusionPatterns,
                                                         Set<Pattern> inclusionPatterns) {
        // Backslashes become '/' so the same patterns work on Windows paths.
        String path = relativizeIfPossible(rootPath, currentPathRelative).toString().replace('\\', '/');
        // An inclusion only overrides an exclusion; it cannot admit a path that fails the source
        // file patterns.
        return (sourceFilePatterns.isEmpty() || matchesAny(sourceFilePatterns, path))
                && (!matchesAny(exclusionPatterns, path) || matchesAny(inclusionPatterns, path));
    }

    private static boolean matchesAny(Set<Pattern> patterns, String path) {
        // matches() requires the whole path to match, not a part of it.
        return patterns.stream().anyMatch(p -> p.matcher(path).matches());
    }

    /**
     * Returns the absolute normalised path, or null if it cannot be determined.
     */
    public static Path normalizeQuietly(Path path) {
        try {
            return path.toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
