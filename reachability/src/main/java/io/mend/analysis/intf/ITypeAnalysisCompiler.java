package io.mend.analysis.intf;

/**
 * The compiler of the type analysis, made by a language's project context.
 */
public interface ITypeAnalysisCompiler {
}
