/*
 * Checks parsing of text into primitives, their boxed types and sets. `parseAs` throws on failure,
 * and `parseAsOrNull` returns null instead.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SimpleValueParsingTest {
    @Test
    void parsesPrimitivesBoxedTypesAndCommaSeparatedSets() throws Exception {
        assertEquals(42, SimpleValueParsing.parseAs("42", int.class));
        assertEquals(42L, SimpleValueParsing.parseAs("42", Long.class));
        // A char target takes the first character of the text.
        assertEquals('x', SimpleValueParsing.parseAs("xyz", char.class));
        // Boolean parsing ignores case.
        assertEquals(true, SimpleValueParsing.parseAs("TRUE", boolean.class));
        assertEquals(2.5, SimpleValueParsing.parseAs("2.5", double.class));
        // Set items are split at commas and trimmed. Blank items and duplicates are dropped,
        // giving a, b.
        assertEquals(Set.of("a", "b"), SimpleValueParsing.parseAs("a, ,b,a", Set.class));
    }

    @Test
    void unparsableOrUnsupportedInputThrowsOrGivesNull() {
        // List is not a supported target, so parsing throws.
        assertThrows(Exception.class, () -> SimpleValueParsing.parseAs("1", List.class));
        // The third argument is only a label. The unparsable input gives null instead of an
        // exception.
        assertNull(SimpleValueParsing.parseAsOrNull("many", Integer.class, "test"));
    }
}
