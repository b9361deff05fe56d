/*
 * Immutable record describing one candidate entry point for taint analysis, with two factories
 * that build a default entry for a type and a method that moves an existing entry to another type
 * and file. Both factories take the path from the type's file path and fall back to a placeholder
 * path when the type has none. They differ only in whether entry method parameters are marked
 * tainted. In both, every other flag starts false, the collections start empty and the nullable
 * components start null.
 */
package io.mend.analysis.entries;

import io.mend.analysis.EntryArgumentInfo;
import io.mend.analysis.EntryParameterDto;
import io.mend.analysis.LocalVariableInfo;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.ProbabilityLevel;
import io.mend.core.util.UrlData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a possible entrypoint and the presence or absence of tainted arguments
 */
public record EntryPointInfo(Path path, ArType arType, boolean alsoInSubclasses,
                             boolean entryMethodParametersAreTainted,
                             boolean returnValueIsSinkForFrameworkSimulationUnrenderedResponse,
                             boolean suppressReturnValueSinkForTaintedParamEntryPoints,
                             ProbabilityLevel arTypeQuitePossiblyProducesHtml,
                             Set<String> frameworkNames,
                             List<String> paramNamesToBeTaintedOrNull,
                             List<EntryArgumentInfo> argumentInfos,
                             List<LocalVariableInfo> localVariableInfos,
                             boolean isBackup, boolean isLow, UrlData urls,
                             Map<String, List<EntryParameterDto>> classToTaintedEntryParameters,
                             String taintSourceMethodSpecIdOverrideOrNull,
                             Set<String> implicitReceiverTaintSpecIdsOrNull) {
    /**
     * Sets entryMethodParametersAreTainted to true and leaves arTypeQuitePossiblyProducesHtml,
     * paramNamesToBeTaintedOrNull and both spec-id components null, so readers of a factory-made
     * entry must handle those nulls.
     */
    public static EntryPointInfo mkWithTaintedArguments(ArType arType) {
        String filePathOrNull = arType.getFilepathOrNull();
        Path path = null == filePathOrNull ? Path.of("dummy") : Path.of(filePathOrNull);

        return new EntryPointInfo(path, arType, false, true, false, false, null, Set.of(), null, List.of(),
                List.of(), false, false, new UrlData(), Map.of(), null, null);
    }

    /**
     * Uses the same defaults as mkWithTaintedArguments except that the parameters-tainted flag is
     * false.
     */
    public static EntryPointInfo mkWithoutTaintedArguments(ArType arType) {
        String filePathOrNull = arType.getFilepathOrNull();
        Path path = null == filePathOrNull ? Path.of("dummy") : Path.of(filePathOrNull);
        return new EntryPointInfo(path, arType, false, false, false, false, null, Set.of(), null, List.of(),
                List.of(), false, false, new UrlData(), Map.of(), null, null);
    }

    /**
     * Copies every component except path and type. argumentInfos and localVariableInfos are copied
     * into new ArrayLists, so the clone's lists can change without touching this instance's, and
     * both must be non-null here. frameworkNames, urls and the map are shared with the original
     * rather than copied.
     */
    public EntryPointInfo cloneWithNewTypeAndFile(Path path, ArType arType) {
        return new EntryPointInfo(path, arType, alsoInSubclasses, entryMethodParametersAreTainted,
                returnValueIsSinkForFrameworkSimulationUnrenderedResponse,
                suppressReturnValueSinkForTaintedParamEntryPoints, arTypeQuitePossiblyProducesHtml,
                frameworkNames, paramNamesToBeTaintedOrNull, new ArrayList<>(argumentInfos),
                new ArrayList<>(localVariableInfos), isBackup, isLow, urls, classToTaintedEntryParameters,
                taintSourceMethodSpecIdOverrideOrNull, implicitReceiverTaintSpecIdsOrNull);
    }

}
