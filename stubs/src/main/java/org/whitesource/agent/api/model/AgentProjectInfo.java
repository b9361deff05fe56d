/*
 * Stand-in for the agent API's project info, written from the callers in this project (only the
 * members they call). Gson reads it, so the field names are the JSON keys.
 */
package org.whitesource.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

@Getter
public class AgentProjectInfo {

    private Collection<DependencyInfo> dependencies = new ArrayList<>();
}
