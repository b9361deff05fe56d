package io.mend.analysis;

import io.mend.analysis.utils.HeuristicLimits;
import io.mend.core.IParsedFileCache;
import io.mend.core.ISymbolTable;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.file.FileUtil;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Shared project-context parent for analyses that maintain a mapping from source files
 * to their parsed AST files on disk.
 */
@Slf4j
public abstract class ProjectContextWithAstFileMap extends ProjectContext {

	private final Map<Path, Path> sourceFileToAstFile = new HashMap<>();

	/**
	 * @param rootPath root path of the project
	 * @param symbolTable symbol table
	 * @param parsedFileCache parsed file cache
	 * @param heuristicLimits heuristic limits
	 * @param externalTypeInfo external type information
	 */
	protected ProjectContextWithAstFileMap(
		final Path rootPath,
		final ISymbolTable symbolTable,
		final IParsedFileCache parsedFileCache,
		final HeuristicLimits heuristicLimits,
		final IExternalTypeInfo externalTypeInfo
	) {
		super(rootPath, symbolTable, parsedFileCache, heuristicLimits, externalTypeInfo);
	}

	/**
	 * Returns the live map; subclasses and callers fill it directly.
	 */
	public Map<Path, Path> getLiveSourceFileToAstFile() {
		return this.sourceFileToAstFile;
	}

	/**
	 * Looks up the AST file of a source path, falling back to its normalized form.
	 */
	public Path getAstFileOrNull(final Path filePath) {
		// A null path returns null before any map lookup or normalization.
		if (filePath == null) {
			return null;
		}

		// Try the exact key first so normalization only runs on a miss.
		final Path direct = this.sourceFileToAstFile.get(filePath);
		if (direct != null) {
			return direct;
		}

		final Path canonical;
		try {
			// Keys stored in normalized form still match when the caller passed an unnormalized
			// path.
			canonical = FileUtil.normalizeQuietly(filePath);
		} catch (final RuntimeException ex) {
			// A normalization failure counts as "no AST file" and does not reach the caller.
			log.debug("Unable to canonicalize {} while looking up its AST file", filePath, ex);
			return null;
		}

		return canonical == null ? null : this.sourceFileToAstFile.get(canonical);
	}
}
