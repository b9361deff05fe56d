package io.mend.analysis.dataports.v2;

import io.mend.analysis.dataports.IDataPortApi;

/**
 * Data port API used with the second trace finder.
 */
public class TraceFinderV2DataPortApi implements IDataPortApi {
}
