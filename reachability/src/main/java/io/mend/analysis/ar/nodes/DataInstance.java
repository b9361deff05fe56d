package io.mend.analysis.ar.nodes;

import java.io.Serializable;

import lombok.Value;

/**
 * A named data item of a type, such as a parameter; equal names give equal instances.
 */
@Value(staticConstructor = "mkDataInstance")
public class DataInstance implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only field, so equals and hashCode depend on the name alone.
     */
    String name;
}
