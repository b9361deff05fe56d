/*
 * Turns a character stream of JSON into nested maps and lists, one top-level object per call of
 * readNextObjectOrNull. nextToken is a hand-written lexer over a large reusable char buffer,
 * refilled from the Reader only when it is fully consumed. It tracks whether each open container
 * is an object or an array on a boolean stack, which lets mkTokenForStringOrNull tell an object
 * key from a string value. A key is never returned as a token: it is held in currentName while the
 * lexer goes on to the value, and readNextObjectOrNull files the value under that name. Commas,
 * colons and whitespace are skipped rather than checked, and any failure ends the call with a
 * logged warning and null.
 */
package io.mend.analysis.cpp.core.clang;

import io.mend.core.util.TinyMap;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Streaming JSON parser for Clang's AST dumps that reuses its buffers and canonicalizes repeated strings.
 */
@Slf4j
public class JsonParser {
    /**
     * Every decoded string, key or value, passes through this canonifier. Nothing in the parser is
     * synchronized, so an instance belongs to a single thread.
     */
    private final UnSynchronizedCanonifier<String> stringCanonifier = new UnSynchronizedCanonifier<>();
    /**
     * Holds one entry per open container, true for an object and false for an array. Slot 0 is
     * never written and stays false, and depth starts at 1, so a string outside any container
     * counts as a value, not a key.
     */
    private boolean[] inObjectStack = new boolean[64];
    private int inObjectDepth = 1;
    /**
     * Growth doubles from 64 (128, 256, ...) up to 1,048,576 entries; a push beyond that throws
     * IllegalStateException.
     */
    private static final int MAX_NESTING_DEPTH = 1024 * 1024;

    private void pushInObject(boolean inObject) {
        if (this.inObjectDepth == this.inObjectStack.length) {
            if (this.inObjectDepth >= MAX_NESTING_DEPTH) {
                throw new IllegalStateException("JSON nesting deeper than " + MAX_NESTING_DEPTH);
            }

            this.inObjectStack = Arrays.copyOf(this.inObjectStack, Math.min(this.inObjectStack.length * 2, MAX_NESTING_DEPTH));
        }
        this.inObjectStack[this.inObjectDepth++] = inObject;
    }

    private void popInObject() {
        // Depth starts at 1, so a single unmatched closer drops it to 0, and only a second one
        // throws here.
        if (this.inObjectDepth == 0) throw new IndexOutOfBoundsException("Index: 0, Size: 0");
        this.inObjectDepth--;
    }

    private final Reader rdr;
    /**
     * Reused for the whole stream. The unread characters are the window from posInInstance up to
     * lenInInstance.
     */
    private final char[] buffer = new char[1024 * 1024];
    private int posInInstance;
    private int lenInInstance;
    /**
     * Set only by a key string and cleared at the start of every nextToken call, so it is valid
     * only for the value token that follows the key.
     */
    private String currentName;
    /**
     * Raw text of the last number or word, or the decoded text of the last string; number getters
     * parse it on demand.
     */
    private String text;
    /**
     * Scratch builder shared by number, word and string scanning; each scan resets it first.
     */
    private final StringBuilder sb = new StringBuilder();


    public JsonParser(Reader reader) {
        this.rdr = reader;
    }


    Map<String, Object> readNextObjectOrNull(String logPrefix) {
        try {
            JsonToken token = nextToken();
            if (token != JsonToken.START_OBJECT) {
                log.warn("Expecting START_OBJECT, got {}", token);
                return null;
            }
            // Holds the containers that are currently open, innermost on top. The first map stands
            // for the object whose '{' was just read.
            Deque<Object> stack = new ArrayDeque<>();
            stack.push(new TinyMap<String, Object>());
            while (true) {
                // Checked once per token so a long parse can be cancelled. Thread.interrupted
                // clears the flag, and the exception is caught below, so the caller sees only a
                // null result.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                token = nextToken();
                switch (token) {
                    case START_OBJECT:
                        Map<String, Object> obj = new TinyMap<>();
                        Object container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            // getCurrentName() returns the key read just before this token. If no
                            // key was read it throws, which aborts the parse.
                            asMap.put(getCurrentName(), obj);
                        }
                        else {
                            List asList = (List) container;
                            asList.add(obj);
                        }
                        stack.push(obj);
                        break;
                    case END_OBJECT:
                        Map<String, Object> result = (Map<String, Object>) stack.pop();
                        // Returns only when the outermost object closes. For {"a":{"b":1}}, the
                        // inner '}' leaves one map on the stack, and the outer '}' empties it and
                        // returns the top map.
                        if (stack.size() == 0) {
                            return result;
                        }
                        break;
                    case START_ARRAY:
                        ArrayList<Object> arr = new ArrayList<>();
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            asMap.put(getCurrentName(), arr);
                        }
                        else {
                            List asList = (List) container;
                            asList.add(arr);
                        }
                        stack.push(arr);
                        break;
                    case END_ARRAY:
                        // Pops whatever is on top without checking that it is a list.
                        stack.pop();
                        break;
                    case VALUE_FALSE:
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            asMap.put(getCurrentName(), false);
                        }
                        else {
                            List asList = (List) container;
                            asList.add(false);
                        }
                        break;
                    case VALUE_TRUE:
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            asMap.put(getCurrentName(), true);
                        }
                        else {
                            List asList = (List) container;
                            asList.add(true);
                        }
                        break;
                    case VALUE_NULL:
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            asMap.put(getCurrentName(), null);
                        }
                        else {
                            List asList = (List) container;
                            asList.add(null);
                        }
                        break;
                    case VALUE_TEXT:
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            asMap.put(getCurrentName(), getTextOrNull());
                        }
                        else {
                            List asList = (List) container;
                            asList.add(getTextOrNull());
                        }
                        break;
                    case VALUE_FLOAT:
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            asMap.put(getCurrentName(), getDoubleValue());
                        }
                        else {
                            List asList = (List) container;
                            asList.add(getDoubleValue());
                        }
                        break;
                    case VALUE_INT:
                        container = stack.peek();
                        if (container instanceof Map) {
                            Map<String, Object> asMap = (Map<String, Object>) container;
                            // A token such as "1-2", or an integer beyond the long range, makes
                            // parsing throw NumberFormatException, which ends the call with null.
                            asMap.put(getCurrentName(), getLongValue());
                        }
                        else {
                            List asList = (List) container;
                            asList.add(getLongValue());
                        }
                        break;
                    default:
                        // EOF and ERROR land here. For example, a reader that ends before the
                        // closing brace yields EOF, and the call returns null.
                        throw new IllegalArgumentException("Unexpected token: " + token);
                }
            }
        }
        catch (Exception ex) {
            // Nothing is reset after a failure. The buffer position and nesting depth stay where
            // reading stopped, and a later call resumes from there.
            log.warn("Problem parsing JSON stream", ex);
            return null;
        }
    }

    private JsonToken nextToken() throws Exception {
        // A key stored by mkTokenForStringOrNull survives this reset only because the key path
        // continues inside the same call instead of returning.
        this.text = null;
        this.currentName = null;
        char[] buffer = this.buffer;
        // These are local copies of the buffer window. They must be written back to posInInstance
        // before returning or calling mkTokenForStringOrNull, and reloaded after it or after
        // fillBuffer, because those methods work on the instance fields.
        int pos = posInInstance;
        int len = lenInInstance;
        JsonToken result;

        tokenLoop:
        while (true) {
            if (pos == len) {
                fillBuffer();
                pos = posInInstance;
                len = lenInInstance;
                // A zero-length window after a refill means the reader is exhausted.
                if (0 == len) {
                    posInInstance = pos;
                    return JsonToken.EOF;
                }
            }
            char ch;
            do {
                // Characters up to and including space, as well as commas and colons, are skipped,
                // so separators are neither required nor checked: "[1 2]" yields the same tokens
                // as "[1,2]".
                if (' ' < (ch = buffer[pos++]) && ',' != ch && ':' != ch) {
                    switch(ch) {
                        case '[':
                            pushInObject(false);
                            posInInstance = pos;
                            return JsonToken.START_ARRAY;
                        case '{':
                            pushInObject(true);
                            posInInstance = pos;
                            return JsonToken.START_OBJECT;
                        case ']':
                            popInObject();
                            posInInstance = pos;
                            return JsonToken.END_ARRAY;
                        case '}':
                            popInObject();
                            posInInstance = pos;
                            return JsonToken.END_OBJECT;
                        case '"':
                            posInInstance = pos;
                            result = mkTokenForStringOrNull();
                            pos = posInInstance;

                            len = lenInInstance;
                            // A null result means the string was an object key, now held in
                            // currentName, and the loop moves on to the value. In {"k":true}, "k"
                            // becomes currentName and this same call returns VALUE_TRUE.
                            if (null != result) {
                                break tokenLoop;
                            }
                            else {
                                continue tokenLoop;
                            }
                        default:
                            // Numbers accept only digits, '-', '+', '.', 'e' and 'E'. Any '.' or
                            // exponent makes the value VALUE_FLOAT, for example "3" gives INT and
                            // "3e2" gives FLOAT.
                            if ('0' <= ch && ch <= '9' || ch == '-') {
                                sb.setLength(0);
                                sb.append(ch);
                                boolean sawDotOrE = false;

                                numberLoop:
                                while (true) {
                                    if (pos == len) {
                                        fillBuffer();
                                        pos = posInInstance;
                                        len = lenInInstance;
                                        if (0 == len) break;
                                    }
                                    // When the last character of the buffer belongs to the number,
                                    // continue numberLoop refills the buffer and keeps appending,
                                    // so a number split across two reads comes out whole.
                                    while (('0' <= (ch = buffer[pos++]) && ch <= '9') || '-' == ch || '+' == ch || '.' == ch || 'e' == ch || 'E' == ch) {
                                        sb.append(ch);
                                        sawDotOrE |= '.' == ch || 'e' == ch || 'E' == ch;
                                        if (pos < len) continue;
                                        continue numberLoop;
                                    }
                                    // Steps back over the first non-number character so the next
                                    // call sees it, for example the '}' in "12}".
                                    pos--;
                                    break;
                                }
                                text = sb.toString();
                                posInInstance = pos;
                                if (sawDotOrE) {
                                    return JsonToken.VALUE_FLOAT;
                                }
                                else {
                                    return JsonToken.VALUE_INT;
                                }
                            }
                            // Only lowercase letters form a word, and "nil" gives ERROR with text
                            // "nil". "True" never gets here: 'T' falls through to the
                            // single-character ERROR below.
                            if ('a' <= ch && ch <= 'z') {
                                JsonToken token;
                                sb.setLength(0);
                                sb.append(ch);

                                wordLoop:
                                while (true) {
                                    if (pos == len) {
                                        fillBuffer();
                                        pos = posInInstance;
                                        len = lenInInstance;
                                        if (0 == len) break;
                                    }
                                    while ('a' <= (ch = buffer[pos++]) && ch <= 'z') {
                                        sb.append(ch);
                                        if (pos < len) continue;
                                        continue wordLoop;
                                    }
                                    pos--;
                                    break;
                                }

                                text = sb.toString();
                                posInInstance = pos;
                                switch (text) {
                                    case "null": token = JsonToken.VALUE_NULL; break;
                                    case "false": token = JsonToken.VALUE_FALSE; break;
                                    case "true": token = JsonToken.VALUE_TRUE; break;
                                    default: token = JsonToken.ERROR; break;
                                }

                                return token;
                            }
                        // Any other character gives ERROR, with text holding that one character
                        // and the position just after it.
                        text = "" + ch;
                        posInInstance = pos;
                        return JsonToken.ERROR;
                    }
                }
            } while (pos != len);
        }
        // Only break tokenLoop reaches this point, and it breaks only with a non-null result.
        assert null != result;
        return result;
    }

    /**
     * Reads a string body starting just after the opening quote. It first copies the raw
     * characters into sb while recording where each backslash lands, and decodes the escapes
     * afterwards.
     */
    private JsonToken mkTokenForStringOrNull() throws Exception {
        sb.setLength(0);
        int startPos = posInInstance;

        // Indices of backslashes within sb, newest first.
        LinkedList<Integer> backslashPositionsBackToFront = null;
        char ch;
        char[] buffer = this.buffer;
        int pos = posInInstance;
        int len = lenInInstance;
        int toBeUsed;

        int backslashPos, endPos;
        String hexChars;
        char unicodeChar;
        char charBehindBackslash;

        scanLoop:
        while (true) {
            if (pos == len) {
                // Before a refill, the pending run is appended to sb and startPos resets to 0,
                // because the refill overwrites the buffer from index 0.
                if ((toBeUsed = pos - startPos) > 0) {
                    sb.append(buffer, startPos, toBeUsed);
                }
                startPos = 0;
                fillBuffer();
                pos = posInInstance;
                len = lenInInstance;
                if (0 == len) {
                    // The reader ended inside the string, so the caller gets EOF.
                    return JsonToken.EOF;
                }
            }
            while ('"' != (ch = buffer[pos++]) && '\\' != ch) {
                if (pos == len) {
                    continue scanLoop;
                }
            }
            if ('"' == ch) {
                break;
            }
            // A backslash was the last buffered character, so the buffer is refilled to reach the
            // escaped character. The backslash is already in sb, and with pos 1 and startPos 0 the
            // formula below gives sb.length() - 1, its index.
            if (pos == len) {
                if ((toBeUsed = pos - startPos) > 0) {
                    sb.append(buffer, startPos, toBeUsed);
                }
                startPos = 0;
                fillBuffer();
                pos = posInInstance;
                len = lenInInstance;
                if (0 == len) {
                    return JsonToken.EOF;
                }
            }
            if (null == backslashPositionsBackToFront) backslashPositionsBackToFront = new LinkedList<>();
            // The backslash's index in the final sb is the characters already there plus its
            // offset in the current run. For example, with 10 characters in sb, startPos 4 and the
            // backslash at buffer index 7 (pos 8), the index is 10 + 3 = 13.
            backslashPositionsBackToFront.add(0, sb.length() + (pos - 1 - startPos));
            // Skips the escaped character, so \" does not end the string and \\ does not start
            // another escape.
            ++pos;
        }
        // The minus one leaves out the closing quote.
        if ((toBeUsed = pos - startPos - 1) > 0) {
            sb.append(buffer, startPos, toBeUsed);
        }

        if (null != backslashPositionsBackToFront) {
            // Escapes are handled from the highest index down, so shrinking two or six characters
            // into one never shifts a position still waiting to be handled.
            for (int backslashPos1 : backslashPositionsBackToFront) {
                backslashPos = backslashPos1;
                charBehindBackslash = sb.charAt(backslashPos + 1);
                switch (charBehindBackslash) {
                    // Any other escape just drops the backslash, so \" gives ", \\ gives \ and \/
                    // gives /.
                    default   : sb.delete(backslashPos, backslashPos + 1);                                  break;
                    case 'b' :  sb.replace(backslashPos, backslashPos + 2,  "\b");                       break;
                    case 'f' :  sb.replace(backslashPos, backslashPos + 2,  "\f");                       break;
                    case 'n' :  sb.replace(backslashPos, backslashPos + 2,  "\n");                       break;
                    case 'r' :  sb.replace(backslashPos, backslashPos + 2,  "\r");                       break;
                    case 't' :  sb.replace(backslashPos, backslashPos + 2,  "\t");                       break;
                    case 'u' :
                        endPos = backslashPos + 1 + 1 + 4 ;
                        if (endPos <= sb.length()) {
                            hexChars = sb.substring(backslashPos + 2, endPos);
                            unicodeChar = (char) Integer.parseUnsignedInt(hexChars, 16) ;
                            sb.delete(backslashPos, endPos);
                            sb.insert(backslashPos, unicodeChar);
                        }
                    break;
                }
            }
        }
        this.text = this.stringCanonifier.get(sb.toString());
        posInInstance = pos;

        // A string is a key when no name is pending and the innermost container is an object. A
        // string right after a key finds currentName already set, so it becomes VALUE_TEXT.
        if (null == this.currentName && this.inObjectDepth > 0 && this.inObjectStack[this.inObjectDepth - 1]) {
            this.currentName = this.text;
            return null;
        }
        else {
            return JsonToken.VALUE_TEXT;
        }
    }

    private void fillBuffer() throws Exception {
        // The first read blocks. A result of -1 becomes an empty window, which callers treat as
        // EOF.
        this.lenInInstance = this.rdr.read(this.buffer);
        if (-1 == this.lenInInstance) {
            posInInstance = 0;
            lenInInstance = 0;
            return;
        }
        int readLen;
        // The buffer keeps being topped up while ready() reports data, so one refill can gather
        // several reads, up to the buffer's size.
        while (this.lenInInstance < this.buffer.length && this.rdr.ready()
                && (readLen = this.rdr.read(this.buffer, lenInInstance, this.buffer.length - lenInInstance)) > 0) {
            this.lenInInstance += readLen;
        }
        this.posInInstance = 0;
    }

    public String getCurrentName() {
        // Throws when the current token was not preceded by a key, for example two values in a row
        // inside an object.
        if (null == this.currentName) throw new IllegalArgumentException("null value for currentName");
        return this.currentName;
    }

    public String getTextOrNull() {
        return this.text;
    }

    public double getDoubleValue() {
        return Double.parseDouble(this.text);
    }

    public long getLongValue() {
        // Long.parseLong throws NumberFormatException for text such as "--1" or
        // "9223372036854775808", even though the lexer labelled it VALUE_INT.
        return Long.parseLong(this.text);
    }

    /**
     * EOF is produced when the reader is exhausted, including inside a string. ERROR is produced
     * for an unknown character or word, with text holding it.
     */
    public enum JsonToken {
        START_OBJECT,
        END_OBJECT,
        START_ARRAY,
        END_ARRAY,
        VALUE_FALSE,
        VALUE_TRUE,
        VALUE_NULL,
        VALUE_TEXT,
        VALUE_FLOAT,
        VALUE_INT,
        EOF,
        ERROR;
    }



}
