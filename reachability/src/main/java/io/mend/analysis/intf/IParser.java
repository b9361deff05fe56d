package io.mend.analysis.intf;

/**
 * A language's parser that translates source files into the AR program model.
 */
public interface IParser {
}
