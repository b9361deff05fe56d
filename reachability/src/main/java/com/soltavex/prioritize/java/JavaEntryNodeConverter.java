/*
 * Turns a class name from the sources into a graph node that holds only that name.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import org.springframework.stereotype.Component;

@Component
public class JavaEntryNodeConverter implements EntryNodeConverter<ClassElement> {

    @Override
    public ClassElement convert(String className) {
        return new ClassElement(className);
    }
}
