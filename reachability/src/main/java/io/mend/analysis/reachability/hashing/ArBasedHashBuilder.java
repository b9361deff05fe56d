package io.mend.analysis.reachability.hashing;

/**
 * Builds hashes of the AR of types; the similarity variant normalises names that do not change
 * what a type does.
 */
public class ArBasedHashBuilder {
    /**
     * Set once at construction. True means names are normalised, as in the similarity variant.
     */
    private final boolean normalizingNames;

    public ArBasedHashBuilder(boolean normalizingNames) {
        this.normalizingNames = normalizingNames;
    }
}
