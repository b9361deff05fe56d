/*
 * Stand-in for the agent API's dependency info, written from the callers in this project (only the
 * members they call). Gson reads and writes it, so the field names are the JSON keys; the
 * reachability program attaches its VulnerabilityAnalysisResult, which is written out with it.
 */
package org.whitesource.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

@Getter
@EqualsAndHashCode
@ToString
public class DependencyInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String type;
    private String sha1;
    private String additionalSha1;
    private String systemPath;
    private String dependencyFile;
    private String dependencyType;
    private String purl;
    private boolean optional;
    private boolean isModule;
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Collection<DependencyInfo> children = new ArrayList<>();
    @Setter
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public boolean getIsModule() {
        return isModule;
    }
}
