/*
 * A minimal project context for tests: it records a language and a root path and uses the default
 * heuristic limits. It answers every language-specific question with false or null. It suits tests
 * that exercise only the shared parts of ProjectContext, such as file patterns and skipped files,
 * and that never ask it for a parser, compiler, matcher or batch service.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IBatchService;
import io.mend.analysis.intf.IFqnLanguageMatcher;
import io.mend.analysis.intf.IMatchContext;
import io.mend.analysis.intf.IMemoryAnalysisSolution;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.intf.ITypeAnalysisCompiler;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.IParsedFileCache;
import io.mend.core.Language;

import java.nio.file.Path;

/**
 * A project context of the given language with no language-specific parts.
 */
public class SimpleProjectContext extends ProjectContext {
    private final Language language;

    public SimpleProjectContext(Language language, Path rootPath, IParsedFileCache parsedFileCache) {
        // The second and last constructor arguments are null, and the parsed-file cache is passed
        // through as given.
        super(rootPath, null, parsedFileCache, HeuristicLimits.mkDefault(), null);
        this.language = language;
    }

    @Override
    public Language getLanguage() {
        // This is the only language-specific answer that is not a constant: it returns the
        // language given at construction.
        return language;
    }

    @Override
    public IFqnLanguageMatcher getLanguageFqnMatcher() {
        return null;
    }

    @Override
    public boolean isReachabilityEntryType(ArType arType) {
        // With both predicates returning false, no type is treated as an entry point.
        return false;
    }

    @Override
    public boolean isToBeTreatedLikeAPublicFunctionForEntryPointFinding(ArType arType) {
        return false;
    }

    @Override
    public IBatchService mkBatchService() {
        // Each factory method from here on returns null rather than an object.
        return null;
    }

    @Override
    public IMatchContext mkMatchContext(ITypeAnalysisSolution typeAnalysisSolution,
                                        IMemoryAnalysisSolution memoryAnalysisSolution, IParser parser) {
        return null;
    }

    @Override
    public IParser mkNewParser() {
        return null;
    }

    @Override
    public ITypeAnalysisCompiler mkNewTypeAnalysisCompiler(IParser parser,
                                                           StateCacheManager<TypeAnalysisValue> stateCacheManager,
                                                           int maxDepthPerPattern, int tb, boolean createStatsToBeReported) {
        return null;
    }
}
