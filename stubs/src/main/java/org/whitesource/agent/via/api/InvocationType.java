/*
 * Stand-in for the agent API's invocation type, written from the callers in this project: whether
 * a trace step lies in the application's code or in a library.
 */
package org.whitesource.agent.via.api;

public enum InvocationType {
    APPLICATION,
    EXTENSION
}
