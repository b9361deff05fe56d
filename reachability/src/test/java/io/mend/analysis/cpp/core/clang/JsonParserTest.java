/*
 * Tests a streaming JSON reader that returns one top-level object per call and null once input
 * ends or an object cannot be parsed. A shared sample covers nested objects and arrays, integers
 * read as Long, fractions and exponents read as Double, booleans, null, string escapes and a
 * repeated key. assertAst checks all of these, so each test only varies how the sample is fed in.
 */
package io.mend.analysis.cpp.core.clang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonParserTest {
    /**
     * Ends in a newline and is concatenated with itself in one test, so two objects are read back
     * to back.
     */
    private static final String AST = "{\"id\":\"0x1\",\"kind\":\"TranslationUnitDecl\",\"inner\":[{\"kind\":\"FunctionDecl\","
            + "\"loc\":{\"line\":3,\"col\":5.0,\"off\":-2e1},\"isUsed\":true,\"isImplicit\":false,\"n\":null,"
            + "\"s\":\"a\\tb\\u0041\\\"c\\\\\"},[1,\"x\"]],\"kind\":\"Again\"}\n";

    @SuppressWarnings("unchecked")
    private static void assertAst(Map<String, Object> root) {
        assertEquals(List.of("id", "kind", "inner"), new ArrayList<>(root.keySet()));
        // A repeated key replaces the value but keeps its first position.
        assertEquals("Again", root.get("kind"));
        var inner = (List<Object>) root.get("inner");
        var fn = (Map<String, Object>) inner.get(0);
        // 3 has no fraction or exponent, so it becomes a Long, while 5.0 and -2e1 both become
        // Double, the latter -20.0.
        assertEquals(Map.of("line", 3L, "col", 5.0, "off", -20.0), fn.get("loc"));
        assertEquals(true, fn.get("isUsed"));
        assertEquals(false, fn.get("isImplicit"));
        // A JSON null is stored as a key mapped to null, not dropped.
        assertEquals(true, fn.containsKey("n"));
        assertNull(fn.get("n"));
        assertEquals("a\tbA\"c\\", fn.get("s"));
        assertEquals(List.of(1L, "x"), inner.get(1));
    }

    @Test
    void parsesObjectsInTurnFromStringReaderUntilEndOfInput() {
        var parser = new JsonParser(new StringReader(AST + AST));
        var first = parser.readNextObjectOrNull("test");
        assertAst(first);
        var second = parser.readNextObjectOrNull("test");
        assertAst(second);
        // Equal strings from the same parser share one instance.
        assertSame(first.get("id"), second.get("id"));
        // After the second object only the trailing newline is left, which yields null rather than
        // an error.
        assertNull(parser.readNextObjectOrNull("test"));
    }

    @Test
    void tokensSplitOverManyRefillsParseTheSame() {
        // Hands out one character per read and is never ready, so every string, escape, number
        // and word crosses a buffer refill.
        Reader trickle = new FilterReader(new StringReader(AST)) {
            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                return super.read(cbuf, off, Math.min(len, 1));
            }

            @Override
            public boolean ready() {
                return false;
            }
        };
        assertAst(new JsonParser(trickle).readNextObjectOrNull("test"));
    }

    @Test
    void anExponentMayCarryAPlusSign() {
        assertEquals(Map.of("a", 100.0), new JsonParser(new StringReader("{\"a\":1e+2}")).readNextObjectOrNull("test"));
    }

    @Test
    void malformedOrTruncatedInputGivesNull() {
        // A top-level array, an unknown word, and input cut off inside an array or inside a string
        // each give null.
        for (var json : Arrays.asList("[1]", "{\"a\":nope}", "{\"a\":[1,", "{\"a\":\"open")) {
            assertNull(new JsonParser(new StringReader(json)).readNextObjectOrNull("test"), json);
        }
    }
}
