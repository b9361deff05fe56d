package io.mend.analysis;

/**
 * What is known about one argument of an entry point.
 */
public class EntryArgumentInfo {
}
