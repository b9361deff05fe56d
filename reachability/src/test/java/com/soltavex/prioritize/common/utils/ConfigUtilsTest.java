package com.soltavex.prioritize.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ConfigUtilsTest {

    @Test
    @Tag("environment")
    void aProxyUrlThatCannotBeParsedIsNotLogged() {
        // HTTP_PROXY is http://user:s3cret@proxy host:8080, whose space no URI takes
        Logger logger = (Logger) LoggerFactory.getLogger(ConfigUtils.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            ConfigUtils.initProxy();
        } finally {
            logger.detachAppender(appender);
        }
        assertEquals(1, appender.list.size());
        ILoggingEvent warning = appender.list.get(0);
        String logged = warning.getFormattedMessage() + (null == warning.getThrowableProxy() ? "" : warning.getThrowableProxy().getMessage());
        assertFalse(logged.contains("s3cret"), logged);
    }
}
