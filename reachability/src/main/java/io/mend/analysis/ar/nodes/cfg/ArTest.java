package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * A branch on the value of an identifier; its successors carry ON_TRUE or ON_FALSE.
 */
public interface ArTest extends ArCfgNode {
    /**
     * The identifier branched on; ArTestImpl makes it a child of the test.
     */
    ArIdentifier getTestingIdentifier();

    /**
     * The successor taken when the test is true, or null.
     */
    ArNode getOnTrueNode();

    /**
     * The successor taken when the test is false, or null.
     */
    ArNode getOnFalseNode();
}
