/*
 * Checks the two entry point factories, which take the path from the method's file and differ in
 * whether the method's parameters count as tainted, and the clone that swaps type and path.
 */
package io.mend.analysis.entries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.core.Language;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EntryPointInfoTest {

    @Test
    void entryPointTakesItsTypesFilePathAndCloneSwapsTypeAndFile() {
        ArMethodImpl method = new ArMethodImpl("handle");
        method.setParent(new ArFileImpl(Language.Java, "src/Ctl.java"));

        EntryPointInfo tainted = EntryPointInfo.mkWithTaintedArguments(method);
        assertEquals(Path.of("src/Ctl.java"), tainted.path());
        assertSame(method, tainted.arType());
        assertTrue(tainted.entryMethodParametersAreTainted());
        // A new entry point starts with no URLs.
        assertTrue(tainted.urls().isEmpty());

        EntryPointInfo untainted = EntryPointInfo.mkWithoutTaintedArguments(new ArMethodImpl("noFile"));
        // A method without a parent file gets the path "dummy".
        assertEquals(Path.of("dummy"), untainted.path());
        assertFalse(untainted.entryMethodParametersAreTainted());

        ArMethodImpl other = new ArMethodImpl("other");
        EntryPointInfo clone = tainted.cloneWithNewTypeAndFile(Path.of("b"), other);
        assertSame(other, clone.arType());
        assertEquals(Path.of("b"), clone.path());
        assertTrue(clone.entryMethodParametersAreTainted());
        // The clone gets its own argument info collection but shares the URL collection with the
        // original, so a URL added to one shows in both.
        assertNotSame(tainted.argumentInfos(), clone.argumentInfos());
        assertSame(tainted.urls(), clone.urls());
    }
}
