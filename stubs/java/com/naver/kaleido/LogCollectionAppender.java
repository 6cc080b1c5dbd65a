/*
 * Stand-in for the appender of the log-collection service behind LogbackManager.enableNelo2Appender.
 * That service and its client cannot be had here: this appender keeps the events in memory, under
 * the project name, and sends nothing.
 */
package com.naver.kaleido;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class LogCollectionAppender extends AppenderBase<ILoggingEvent> {
    final String projectName;
    final List<ILoggingEvent> events = new CopyOnWriteArrayList<>();

    LogCollectionAppender(String projectName) {
        this.projectName = projectName;
    }

    @Override
    protected void append(ILoggingEvent event) {
        events.add(event);
    }
}
