package io.mend.analysis.intf;

import com.fasterxml.jackson.databind.JsonNode;

import io.mend.core.ISymbolTable;

import java.nio.file.Path;

/**
 * Gives the type-based incremental analysis access to the data of the previous run.
 */
public interface IIncrementalDataAccessor {
    void registerIncrementalSymbolTableData(String cuSourceString, JsonNode jsonNode);

    /**
     * Returns whether the file must be parsed again given the previous run's data.
     */
    boolean isParsingNeededAccordingToIncrementalData(Path path);

    void fillSymbolTable(ISymbolTable symtab);
}
