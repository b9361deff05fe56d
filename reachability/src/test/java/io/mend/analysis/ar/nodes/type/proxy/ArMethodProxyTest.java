/*
 * Verifies that a method proxy forwards reads and writes to its implementation, counts as equal to
 * it both ways, and that changes made through it put the owning file into the shared file cache.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.Language;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArMethodProxyTest {

    @Test
    void proxyWritesThroughItsImplAndReportsEachChangeToTheFileCache() {
        // A fresh path per run keeps this file out of the process-wide cache, which the next
        // assert relies on.
        ArFileImpl file = new ArFileImpl(Language.Java, "proxy-test/" + System.nanoTime() + ".java");
        ArMethodImpl impl = new ArMethodImpl("m", List.of("a"));
        impl.setParent(file);
        ArMethod proxy = (ArMethod) impl.createProxy();
        ArFileCache cache = ArFileCache.getInstance();
        assertFalse(cache.contains(file.getFilepath()));

        // A setter on the proxy changes the implementation and registers its file in the cache,
        // which held nothing for it before.
        proxy.setVarargs("rest");

        assertEquals("rest", impl.getVarargsOrNull());
        assertSame(file, cache.getArFile(file.getFilepath()));
        assertEquals(List.of("a", "rest"), proxy.getParametersWithXArgs());
        assertEquals(impl.getId(), proxy.getId());
        assertEquals(proxy, impl);
        assertEquals(impl, proxy);
        assertEquals(Set.of(impl), Set.of(proxy));
        // Visiting the proxy hands the proxy itself, not the implementation, to the visitor.
        assertSame(proxy, proxy.accept(new ArVisitor<ArNode, Void>() {
            @Override
            public ArNode visit(ArNode node, Void data) {
                return node;
            }
        }, null));
        // Parameters come back as a list that rejects additions.
        assertThrows(UnsupportedOperationException.class, () -> proxy.getParameters().add("b"));

        // Node-level changes made through the proxy are reported as well.
        ArFileImpl other = new ArFileImpl(Language.Java, "proxy-test/other-" + System.nanoTime() + ".java");
        // After reparenting and connecting through the proxy, the implementation's file is the new
        // one and that file is in the cache.
        proxy.setParent(other);
        proxy.connect(new ArNoopImpl());
        assertSame(other, impl.getArFileOrNull());
        assertSame(other, cache.getArFile(other.getFilepath()));
    }
}
