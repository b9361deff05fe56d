/*
 * Converts a vulnerability record into a vulnerability over class elements, one per vulnerable
 * class name, and matches dependencies by their SHA-1.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.VulnerabilityInfo;

@Component
public class JavaVulInfoConverter extends VulInfoConverter<ClassElement> {

    /**
     * The vulnerability's elements are its vulnerable classes.
     */
    @Override
    public Vulnerability<ClassElement> convert(VulnerabilityInfo vulnerabilityInfo, Dependency dependency) {
        // Duplicate elements collapse in the set as far as ClassElement equality allows, and the
        // dependency argument is not used.
        return new Vulnerability<>(vulnerabilityInfo.getName(), vulnerabilityInfo.getVulnerableClasses().stream()
                .map(ClassElement::new)
                .collect(Collectors.toSet()));
    }

    @Override
    public String getMatchValue(Dependency dependency) {
        return dependency.getSha1();
    }
}
