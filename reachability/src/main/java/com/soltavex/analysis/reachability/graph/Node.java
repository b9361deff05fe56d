/*
 * A graph vertex named by a string value, with optional string attributes. Equality and hashing
 * use only the value and the exact class. Nodes that differ only in their attributes therefore
 * collide as map keys.
 */
package com.soltavex.analysis.reachability.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class Node {
    public static final String EXTERNAL = "ext";
    public static final String INTERNAL = "internal";

    String value;
    Map<String, String> attributes;

    /**
     * Drops everything from the first '[' on, so "a.B[x]" becomes "a.B". A trailing "a.B[" splits
     * into one part and is kept whole. Attributes start unset.
     */
    protected Node(String value) {
        String[] split = value.split("\\[");
        if (split.length > 1) {
            this.value = split[0];
        } else {
            this.value = value;
        }
    }

    public static Node create(String n) {
        return new Node(n);
    }

    @Override
    public String toString() {
        return value;
    }

    public void setAttribute(String key, String val) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        // intern so that values and attribute keys only exist in one place in memory
        attributes.put(key.intern(), val == null ? null : val.intern());
    }

    /**
     * Callers must not change the returned map when no attribute was ever set, because Map.of() is
     * immutable.
     */
    public Map<String, String> getAttributes() {
        // The empty interned map is always the same object
        return attributes == null ? Map.of() : attributes;
    }

    public String getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }

    /**
     * Prefixes the first ';'-separated entry of the files attribute: files "x/A.java;y/B.java"
     * with value "A" gives "x/A.java:A".
     */
    public String getFullyQualifiedName() {
        String value = getValue();
        String files = getAttribute("files");
        if (files != null) {
            String[] split = files.split(";");
            if (split.length > 0) {
                return split[0] + ':' + value;
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Node node = (Node) o;
        return Objects.equals(getValue(), node.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue());
    }
}
