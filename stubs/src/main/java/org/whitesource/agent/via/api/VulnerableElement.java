/*
 * Stand-in for the agent API's vulnerable element, written from the callers in this project: a
 * reached element and the traces that reach it.
 */
package org.whitesource.agent.via.api;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class VulnerableElement {

    private String elementName;
    private Collection<VulnerabilityTrace> traces;
}
