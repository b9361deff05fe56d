package io.mend.analysis.dataports.multiproto;

import io.mend.analysis.dataports.IDataPortApi;

/**
 * Data port API used with the multi-protocol analysis.
 */
public class MultiProtocolDataPortApi implements IDataPortApi {
}
