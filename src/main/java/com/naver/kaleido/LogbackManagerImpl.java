/*
 * Attaches console or log-collection appenders to the package logger, each optionally behind an
 * async queue, and sets that logger's level. Every enable method first asks checkExists for its
 * name, so repeated calls add nothing. The create methods build and start each appender before it
 * is attached.
 */
package com.naver.kaleido;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

import org.slf4j.LoggerFactory;

/**
 * Appenders and level of the library's loggers. Every logger of the library is named by a class
 * of com.naver.kaleido, so all of them reach the appenders added to that package's logger. Each
 * appender is added once, under its name.
 */
class LogbackManagerImpl {
	static final String CONSOLE_APPENDER_NAME = "KALEIDO_CONSOLE";
	static final String CONSOLE_ASYNC_APPENDER_NAME = "KALEIDO_CONSOLE_ASYNC";
	static final String NELO2_APPENDER_NAME = "KALEIDO_NELO2";
	static final String NELO2_ASYNC_APPENDER_NAME = "KALEIDO_NELO2_ASYNC";
	static final String CONSOLE_ENCODING_PATTERN = "%date | %-5level | %msg | %logger{0} | %thread%n%xException";

	/**
	 * The cast holds only while Logback is the SLF4J binding; otherwise initializing this class
	 * fails.
	 */
	static final Logger logger = (Logger) LoggerFactory.getLogger(LogbackManagerImpl.class.getPackage().getName());

	static void setLevel(Level level) {
		logger.setLevel(level);
	}

	static void enableConsoleAppender() {
		if (!checkExists(CONSOLE_APPENDER_NAME)) {
			logger.addAppender(createConsoleAppender(CONSOLE_APPENDER_NAME));
		}
	}

	static void enableConsoleAsyncAppender() {
		if (!checkExists(CONSOLE_ASYNC_APPENDER_NAME)) {
			logger.addAppender(createAsyncAppender(CONSOLE_ASYNC_APPENDER_NAME, createConsoleAppender(CONSOLE_APPENDER_NAME)));
		}
	}

	static void enableNelo2Appender(String projectName) {
		if (!checkExists(NELO2_APPENDER_NAME)) {
			logger.addAppender(createNelo2Appender(projectName));
		}
	}

	static void enableNelo2AsyncAppender(String projectName) {
		if (!checkExists(NELO2_ASYNC_APPENDER_NAME)) {
			logger.addAppender(createAsyncAppender(NELO2_ASYNC_APPENDER_NAME, createNelo2Appender(projectName)));
		}
	}

	static boolean checkExists(String appenderName) {
		// Looks only at appenders attached directly to the package logger, so an appender wrapped
		// inside an async appender is not found under its own name.
		return logger.getAppender(appenderName) != null;
	}

	/**
	 * The async appender is named by name, which is the name checkExists is later asked about.
	 */
	static Appender<ILoggingEvent> createAsyncAppender(String name, Appender<ILoggingEvent> appender) {
		AsyncAppender asyncAppender = new AsyncAppender();
		asyncAppender.setName(name);
		asyncAppender.setContext(logger.getLoggerContext());
		// AsyncAppender will not start with no attached appender, so addAppender must come before
		// start; events are then queued and handed to that appender on a worker thread.
		asyncAppender.addAppender(appender);
		asyncAppender.start();
		return asyncAppender;
	}

	private static Appender<ILoggingEvent> createConsoleAppender(String name) {
		LoggerContext context = logger.getLoggerContext();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		// %-5level pads the level to five characters, %logger{0} keeps only the class's simple
		// name, and %xException appends any stack trace.
		encoder.setPattern(CONSOLE_ENCODING_PATTERN);
		// The encoder is started before the appender, which needs a started encoder to write.
		encoder.start();

		ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
		consoleAppender.setName(name);
		consoleAppender.setContext(context);
		consoleAppender.setEncoder(encoder);
		consoleAppender.start();
		return consoleAppender;
	}

	private static Appender<ILoggingEvent> createNelo2Appender(String projectName) {
		LogCollectionAppender appender = new LogCollectionAppender(projectName);
		appender.setName(NELO2_APPENDER_NAME);
		appender.setContext(logger.getLoggerContext());
		appender.start();
		return appender;
	}
}
