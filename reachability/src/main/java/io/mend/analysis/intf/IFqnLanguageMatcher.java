/*
 * Per-language hooks for matching fully qualified names and method invocations against patterns.
 * Only protocol-FQN normalization and array-type detection must be implemented. Every other method
 * has a default, mostly one that disables a feature, so a language opts in by overriding it.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;

import java.util.Set;

public interface IFqnLanguageMatcher {
    String normalizeToProtocolFqn(String fqn);

    boolean isSomeArrayType(String typeFqn);

    default boolean canTripleStarPatternMatchNamedArguments() {
        return false;
    }

    default int getMethodInvocationMatcherGeneration() {
        return 1;
    }

    default boolean checkLanguageSpecificMatch(String proFqnOfMethodInvocationArgument,
                                               String methodProFqnToCheck,
                                               String matchableArgTypeProFqnString) {return false;}

    default boolean looksLikeATypeFqnForIdentifier(String identifierOrType) {return false;}

    /**
     * Unlike looksLikeATypeFqnForIdentifier, this defaults to true, so strings from type analysis
     * count as type FQNs unless a language says otherwise.
     */
    default boolean looksLikeATypeFqnForTypeAnalysisResult(String identifierOrTypeFromTaHashOrCustom){
        return true;
    }

    default boolean isRootClassFqn(String proFqnOfDataIfClass) {
        return false;
    }

    default boolean cvcCheckShouldUseNonresolvableIdentifierAsFallback() {return false;}

    default boolean allNonNamedParametersInPatternsAreOptional() {
        return false;
    }

    default boolean supportsGetWithLiteralDefaultCvcFallback() {
        return false;
    }

    default boolean supportsPartialLiteralBranchMergeCvcFallback() {return false;}

    default Set<ArNode> locateAliasesDefiningIdentifier (ArIdentifier ident) {return Set.of();}
    /**
     * Defaults to 8 bytes, the width of a Java long.
     */
    default int getLongByteCount() {
        return 8;
    }

    /**
     * By default names match only on exact, case-sensitive equality, and a null matchName throws.
     */
    default boolean methodNamesMatch(String matchName, String candidateMethodName) {
        return matchName.equals(candidateMethodName);
    }

    default boolean hasCustomMethodNameMatching() {
        return false;
    }
}
