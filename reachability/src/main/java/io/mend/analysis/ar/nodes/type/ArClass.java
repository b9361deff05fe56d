package io.mend.analysis.ar.nodes.type;

import java.util.Collection;

/**
 * A class.
 */
public interface ArClass extends ArType {
    /**
     * The constructors declared in this class.
     */
    Collection<ArMethod> getConstructors();
}
