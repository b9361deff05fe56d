/*
 * Stand-in for the agent API's code invocation, written from the callers in this project: one step
 * of a trace, with its element, a line (-1 when unknown) and its place in the trace.
 */
package org.whitesource.agent.via.api;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CodeInvocation {

    private InvocationType invocationType;
    private String file;
    private int line;
    private String element;
    private int orderIndex;
}
