/*
 * A literal node exposing its serializable value of type T.
 */
package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.ar.nodes.ArNode;

import java.io.Serializable;

/**
 * A literal value.
 */
public interface ArLiteral<T extends Serializable> extends ArNode {
    T getValue();
}
