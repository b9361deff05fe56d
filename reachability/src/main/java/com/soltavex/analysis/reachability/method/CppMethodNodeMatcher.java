/*
 * Decides whether two method nodes count as the same: they must be equal and must list the same
 * file names in their semicolon-separated "files" attribute. The file lists are compared as sets,
 * so order and repeats do not matter. Matching is declared not to be by value.
 */
package com.soltavex.analysis.reachability.method;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.MethodElement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CppMethodNodeMatcher implements NodeMatcher<MethodElement> {

    @Override
    public boolean matchesByValue() {
        return false;
    }

    @Override
    public boolean isMatch(MethodElement node1, MethodElement node2) {
        Set<String> files1 = getFiles(node1);
        Set<String> files2 = getFiles(node2);
        return node1.equals(node2) && files1.equals(files2);
    }

    private Set<String> getFiles(MethodElement node) {
        String files = node.getAttribute("files");
        if (files != null) {
            // For example "a.cpp;b.cpp" and "b.cpp;a.cpp;a.cpp" give equal sets.
            return new HashSet<>(Arrays.asList(files.split(";")));
        }
        return new HashSet<>();
    }

}
