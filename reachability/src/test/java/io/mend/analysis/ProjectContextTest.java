/*
 * Checks how a project context decides which files are excluded and which skip reason it keeps for
 * a file. A file is kept if it matches a source pattern and no exclude pattern, or if an include
 * pattern takes it back. Among skip reasons, TOO_LARGE outranks the other two used here.
 */
package io.mend.analysis;

import io.mend.core.Language;
import io.mend.core.dto.SkipReason;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectContextTest {
    private final Path root = Path.of("/project").toAbsolutePath();
    private final ProjectContext projectContext = new SimpleProjectContext(Language.Python, root, null);

    @Test
    void filePatternsSelectSourcesExcludeAndReInclude() {
        // The second pattern is not a valid regex; the checks below show that the valid pattern
        // still applies.
        projectContext.addSourceFilePatterns(List.of(".*\\.py", "(broken"));
        projectContext.addExcludePatterns(List.of("gen/.*"));
        projectContext.addIncludePatterns(List.of("gen/keep\\.py"));
        Predicate<Path> isExcluded = projectContext.mkFileExclusionPredicate(root);

        assertFalse(isExcluded.test(Path.of("src/a.py")));
        // Paths are accepted either relative to the root or as absolute paths under it.
        assertFalse(isExcluded.test(root.resolve("src/a.py")));
        // Not matching any source pattern is enough to exclude a file.
        assertTrue(isExcluded.test(Path.of("src/a.txt")));
        assertTrue(isExcluded.test(Path.of("gen/b.py")));
        assertFalse(isExcluded.test(Path.of("gen/keep.py")));
    }

    @Test
    void skippedFilesKeepTheReasonOfHighestPriority() {
        Path file = Path.of("a.py");
        projectContext.registerSkippedFile(file, SkipReason.PARSING_ERROR);
        // TOO_LARGE replaces the earlier PARSING_ERROR, and the later UNSUPPORTED does not replace
        // it.
        projectContext.registerSkippedFile(file, SkipReason.TOO_LARGE);
        projectContext.registerSkippedFile(file, SkipReason.UNSUPPORTED);
        assertEquals(Map.of(file, SkipReason.TOO_LARGE), projectContext.getSkippedFiles());
    }
}
