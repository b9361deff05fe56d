package io.mend.analysis.parser;

import io.mend.analysis.intf.IProjectContext;
import io.mend.core.exceptions.TimeoutRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * Resolves a template reference from a using file, first relative to that file and then by suffix
 * match against the project's primary source files; only files in that set are ever returned.
 */
@Slf4j
public class GenericTemplateFileResolver {
	
	protected final IProjectContext projectContext;
	
	protected final String templateTypeForLog, pathTypeForLog, operationNameForLog;
	
	protected final long relativeParsingTimeoutMillisForLoggingOrMinus1;
	
	public GenericTemplateFileResolver(IProjectContext projectContext, 
			String templateTypeForLog, String pathTypeForLog, String operationNameForLog,
			long relativeParsingTimeoutMillisForLoggingOrMinus1) {
		this.projectContext = projectContext;
		this.templateTypeForLog = templateTypeForLog;
		this.pathTypeForLog = pathTypeForLog;
		this.operationNameForLog = operationNameForLog;
		this.relativeParsingTimeoutMillisForLoggingOrMinus1 = relativeParsingTimeoutMillisForLoggingOrMinus1;
	}
	
	public Path resolveTemplateFileOrNull(String templateFileToBeResolved,
			Path pathUsingFile, Path pathUsingFileTemplateDirOrNull) {
		try {
			Path resolvedTemplateFileOrNull = resolveTemlateFileRelativeOrNull(templateFileToBeResolved, pathUsingFile);
			// if the file cannot be resolved relative then we try to resolve it via the known project folder structure
			if (resolvedTemplateFileOrNull == null) {
				resolvedTemplateFileOrNull = resolveTemplateFileAbsoluteToWebappOrNullBasedOnFilesToBeAnalyzed(templateFileToBeResolved, pathUsingFileTemplateDirOrNull, projectContext);
			}
			// if the file could not be found, we don't do anything
			if (resolvedTemplateFileOrNull == null) {
				log.info("{} file '{}' to be {} {} file '{}' was excluded, skipped or does not exist",
						templateTypeForLog, templateFileToBeResolved, operationNameForLog, pathTypeForLog, pathUsingFile);
				return null;
			}
			
			Path resolvedTemplateFile = resolvedTemplateFileOrNull;
			// A relatively resolved file that exists on disk but is not a primary source file
			// (excluded or skipped) is still rejected here.
			if (!projectContext.getPrimarySourceFiles().contains(resolvedTemplateFile)) {
				log.info("{} file '{}' to be {} {} file '{}' was excluded or skipped",
						templateTypeForLog, resolvedTemplateFile, operationNameForLog, pathTypeForLog, pathUsingFile);
				return null;
			}
			
			// Any value other than -1 records the using file as depending on the template, so
			// incremental analysis reprocesses it when the template changes.
			if (relativeParsingTimeoutMillisForLoggingOrMinus1 != -1) {
				projectContext.getIncrementalReachabilityData().addAdditionalFileDependency(
						projectContext.getRelativeOriginalFile(pathUsingFile),
						projectContext.getRelativeOriginalFile(resolvedTemplateFile));
			}
			
			// if the file has timed out before, we don't parse this again,
			// otherwise it will know take significantly longer to finish
			// the timeout will be handled by the caller
			if(projectContext.getParsedFileCache().wasTimedOutBefore(resolvedTemplateFile)) {
				// A non-negative timeout turns an earlier template timeout into a timeout of the
				// using file; -1 only logs and still returns the path.
				if (relativeParsingTimeoutMillisForLoggingOrMinus1 > -1) {
					log.warn("{} parsing for '{}' stopped prematurely since timeout ({} ms) has been reached before for {} {} file: {}",
							templateTypeForLog, pathUsingFile, relativeParsingTimeoutMillisForLoggingOrMinus1,
							operationNameForLog, pathTypeForLog, resolvedTemplateFile);
					throw new TimeoutRuntimeException();
				} else {
					log.info("Could not resolve '{}' to be {} {} file '{}' because parsing of {} file timed out before: {}",
						templateFileToBeResolved, operationNameForLog, pathTypeForLog, pathUsingFile, templateTypeForLog, resolvedTemplateFile);
					return resolvedTemplateFile;
				}
			}
			
			return resolvedTemplateFile;
		} catch (TimeoutRuntimeException e) {
			// Marks the using file as timed out so that files including it also stop early, then
			// rethrows so the caller handles the timeout.
			projectContext.getParsedFileCache().timedOut(pathUsingFile);
			throw e;
		} catch (RuntimeException e) {
			log.warn("Could not resolve '{}' to be {} {} file '{}': {}",
					templateFileToBeResolved, operationNameForLog, pathTypeForLog, pathUsingFile, e.getMessage());
			return null;
		}
	}
	
	protected Path resolveTemlateFileRelativeOrNull(String templateFileToBeResolved,
			Path pathUsingFile) {
		// Throws if pathUsingFile has no parent; the outer catch turns that into a null result.
		Path filePath = pathUsingFile.getParent().resolve(templateFileToBeResolved);
		// if a file with that name exists relative to the inclusion file, we include it
		if (Files.exists(filePath)) {
			// Normalized so that "a/../b" style results compare equal to the paths held in the
			// primary source files.
			return filePath.normalize();
		}
		return null;
	}

	/*
	 * Finds a template file with a path matching `templateFileToBeResolved`.
	 * This iterates over all to-be-analyzed files and does NO file system operations
	 */
	protected Path resolveTemplateFileAbsoluteToWebappOrNullBasedOnFilesToBeAnalyzed(String rawTemplateFileToBeResolved,
			Path pathUsingFileTemplateDirOrNull, IProjectContext projectContext) {
		// paths may use both forward and backward slashes due to the windows support
		String templateFileToBeResolved = rawTemplateFileToBeResolved.replace('\\', '/');
		// Iteration order decides the winner when several files share the suffix; "x.html" also
		// matches "prefix_x.html" because no separator boundary is checked.
		for (Path sourceFile : projectContext.getPrimarySourceFiles()) {
			if (sourceFile.toString().replace('\\', '/').endsWith(templateFileToBeResolved)) {
				return sourceFile;
			}
		}
		return null;
	}
}
