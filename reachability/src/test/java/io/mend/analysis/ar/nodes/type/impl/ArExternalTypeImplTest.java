/*
 * Exercises the external type cache, which passes every name through the given translation
 * function before lookup, so names that translate alike share one type object, and which builds
 * member types by appending a segment to a type's name.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.core.Language;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ArExternalTypeImplTest {

    @Test
    void cacheSharesOneTypePerTranslatedName() {
        // Slash-to-dot translation makes "java/util" and "java.util" the same key; the 3 matches
        // the three-segment cap checked below.
        var cache = new ArExternalTypeImpl.ExternalTypeCache(name -> name.replace('/', '.'), 3, Language.Java);
        ArExternalType util = cache.getOrCreate("java/util");
        assertSame(util, cache.getOrCreate("java.util"));

        ArExternalType list = cache.extendTypeWithMember(util, "List");
        assertEquals("java.util.List", list.getName());
        assertSame(list, cache.getOrCreate("java.util.List"));
        // member chains are capped at three segments
        assertSame(list, cache.extendTypeWithMember(list, "size"));
        // This special member name leaves the type unchanged instead of adding a segment.
        assertSame(util, cache.extendTypeWithMember(util, "_ws_js_module_export_object_var_"));
        assertEquals(List.of(list), cache.perhapsExtendTypeWithMember(util, "List").toList());
        // Only the two created names are cached, since the refused extensions added no entries.
        assertEquals(List.of("java.util", "java.util.List"), cache.getAllValueNames().stream().sorted().toList());
    }
}
