package io.mend.analysis;

/**
 * A tainted parameter of an entry point, listed per class.
 */
public class EntryParameterDto {
}
