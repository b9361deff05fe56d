package io.mend.analysis.intf;

/**
 * Keeps per-file state of the protocol analysis; set on the project context from outside.
 */
public interface IProtocolFileStateHandler {
}
