package com.soltavex.prioritize.java;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring context of a Java run: the common components and the Java ones.
 */
@Configuration
@ComponentScan({"com.soltavex.prioritize.common", "com.soltavex.prioritize.java"})
public class JavaPrioritizeConfig {
}
