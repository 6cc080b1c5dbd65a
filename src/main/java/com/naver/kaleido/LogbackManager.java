package com.naver.kaleido;

import ch.qos.logback.classic.Level;

/**
 * LogbackManager는 간단하게 Logback 라이브러리를 사용하기 위한 매니저 클래스입니다.
 */
public class LogbackManager {

	/**
	 * 프로그램적으로 로그의 레벨을 설정합니다.
	 *
	 * @param level debug, info, warn, error
	 */
	public static void setLogLevel(Level level) {
		// Every method here only forwards to LogbackManagerImpl; this class keeps no state.
		LogbackManagerImpl.setLevel(level);
	}

	/**
	 * Console 출력이 가능한 Appender를 활성화합니다.
	 */
	public static void enableConsoleAppender() {
		LogbackManagerImpl.enableConsoleAppender();
	}

	/**
	 * Console 출력을 비동기로 할 수 있는 AsyncAppender를 활성화합니다.
	 */
	public static void enableConsoleAsyncAppender() {
		LogbackManagerImpl.enableConsoleAsyncAppender();
	}

	/**
	 * NELO 연동이 가능한 Appender를 활성화합니다.
	 *
	 * @param projectName NELO Project 명
	 */
	public static void enableNelo2Appender(String projectName) {
		// projectName is passed on unchanged, with no null or empty check here.
		LogbackManagerImpl.enableNelo2Appender(projectName);
	}

	/**
	 * NELO 연동이 가능한 AsyncAppender를 활성화합니다.
	 *
	 * @param projectName NELO Project 명
	 */
	public static void enableNelo2AsyncAppender(String projectName) {
		LogbackManagerImpl.enableNelo2AsyncAppender(projectName);
	}
}
