package io.mend.analysis;

/**
 * What is known about one local variable of an entry point.
 */
public class LocalVariableInfo {
}
