package io.mend.analysis;

/**
 * Tracks the state of constants during the type analysis of a project.
 */
public class ConstantsTypeState {
}
