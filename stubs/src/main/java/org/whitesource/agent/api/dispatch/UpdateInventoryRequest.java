/*
 * Stand-in for the agent API's update-inventory request, written from the callers in this project
 * (only the members they call). Gson reads it, so the field names are the JSON keys.
 */
package org.whitesource.agent.api.dispatch;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

import org.whitesource.agent.api.model.AgentProjectInfo;

public class UpdateInventoryRequest {

    private String orgToken;
    private String userKey;
    @Getter
    private Collection<AgentProjectInfo> projects = new ArrayList<>();

    public String orgToken() {
        return orgToken;
    }

    public String userKey() {
        return userKey;
    }
}
