/*
 * Adds Android outputs to the Kaleido logger set up by LogbackManagerImpl: a Logcat appender
 * wrapped in an async appender, and a second async appender enabled through the base class under
 * this platform's project name.
 */
package com.naver.kaleido;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import org.slf4j.LoggerFactory;

class AndroidLogbackManagerImpl extends LogbackManagerImpl {
	static final String LOGCAT_APPENDER_NAME = "KALEIDO_LOGCAT";
	static final String LOGCAT_ASYNC_APPENDER_NAME = "KALEIDO_LOGCAT_ASYNC";
	/**
	 * Date, message, the logger's simple name and the thread, separated by bars, followed by any
	 * exception.
	 */
	static final String LOGCAT_ENCODING_PATTERN = "%date | %msg\\t | %logger{0} | %thread%n%xException";

	static final String NELO2_PROJECT_NAME = "kaleido-android";
	
	static void enableLogcatAsyncAppender() {
		// Checked by the async appender's name, so repeat calls add nothing; the Logcat appender
		// is reached only through the async one.
		if (!checkExists(LOGCAT_ASYNC_APPENDER_NAME)) {
			Appender<ILoggingEvent> logcatAppender = createAndroidLogcatAppender();
			Appender<ILoggingEvent> asyncLogcatAppender = createAsyncAppender(LOGCAT_ASYNC_APPENDER_NAME, logcatAppender);
			
			logger.addAppender(asyncLogcatAppender);
		}
	}
	
	static void enableAndroidNelo2AsyncAppender() {
		enableNelo2AsyncAppender(NELO2_PROJECT_NAME);
	}

	/**
	 * The encoder is started before the appender that uses it, and both share the LoggerContext
	 * from SLF4J's factory; the cast holds only when logback is the SLF4J binding.
	 */
	private static LogcatAppender createAndroidLogcatAppender() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(LOGCAT_ENCODING_PATTERN);
        encoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setName(LOGCAT_APPENDER_NAME);
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(encoder);
        logcatAppender.start();
        return logcatAppender;
	}
}
