/*
 * Tests how template include paths are resolved relative to the including file and accepted only
 * when they name a primary source file. It also checks that an earlier timeout on the template
 * marks the includer as timed out and throws.
 */
package io.mend.analysis.parser;

import io.mend.analysis.ProjectContext;
import io.mend.analysis.SimpleProjectContext;
import io.mend.core.IParsedFileCache;
import io.mend.core.Language;
import io.mend.core.exceptions.TimeoutRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenericTemplateFileResolverTest {
    @TempDir
    Path root;

    /**
     * Backs the stub parsed-file cache, so a test can mark a path as timed out and see which paths
     * the resolver marks.
     */
    private final Set<Path> timedOut = new HashSet<>();
    private final IParsedFileCache parsedFileCache = new IParsedFileCache() {
        public boolean wasTimedOutBefore(Path path) {
            return timedOut.contains(path);
        }

        public void timedOut(Path path) {
            timedOut.add(path);
        }
    };

    @Test
    void resolvesTemplatesAmongThePrimarySourceFiles() throws IOException {
        Path page = Files.createDirectories(root.resolve("web")).resolve("page.jsp");
        Path header = Files.writeString(root.resolve("web/header.jsp"), "");
        Files.writeString(root.resolve("web/footer.jsp"), "");
        ProjectContext projectContext = new SimpleProjectContext(Language.Java, root, parsedFileCache);
        projectContext.getPrimarySourceFiles().add(header);
        GenericTemplateFileResolver resolver = new GenericTemplateFileResolver(projectContext, "JSP", "JSP", "included in", 1000);

        // The path is normalized against page's folder: ../web/./header.jsp seen from web leads
        // back to web/header.jsp.
        assertEquals(header, resolver.resolveTemplateFileOrNull("../web/./header.jsp", page, null));
        // excluded from the analysis
        assertNull(resolver.resolveTemplateFileOrNull("footer.jsp", page, null));
        // A file that does not exist gives null too.
        assertNull(resolver.resolveTemplateFileOrNull("missing.jsp", page, null));

        timedOut.add(header);
        // header was timed out before, so resolving it with a positive limit throws and records
        // the including page as timed out.
        assertThrows(TimeoutRuntimeException.class, () -> resolver.resolveTemplateFileOrNull("header.jsp", page, null));
        assertTrue(timedOut.contains(page));
        // without a timeout the template is still used
        assertEquals(header, new GenericTemplateFileResolver(projectContext, "JSP", "JSP", "included in", -1)
                .resolveTemplateFileOrNull("header.jsp", page, null));
    }
}
