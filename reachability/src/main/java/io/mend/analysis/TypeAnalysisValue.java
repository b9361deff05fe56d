package io.mend.analysis;

import java.io.Serializable;

/**
 * One possible runtime type of a variable in the type analysis, named by its fully qualified name.
 */
public record TypeAnalysisValue(String typeFqn) implements Serializable {
}
