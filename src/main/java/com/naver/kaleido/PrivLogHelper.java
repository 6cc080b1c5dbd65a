/*
 * Buffers formatted log messages and writes them as one combined line at the most severe level
 * that any of them was recorded with. Each error, warn, info or trace call raises the pending
 * level if needed and queues the message, formatted with slf4j placeholders. loggingOut then
 * drains the queue through toString, prefixes the header and emits the result through the wrapped
 * Logger. After a flush the pending level is reset to INFO, so a later batch is logged at INFO or
 * higher.
 */
package com.naver.kaleido;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

class PrivLogHelper {
    /**
     * 로깅 메시지를 모아 두었다가 loggingOut()에서 가장 높은 레벨로 한 번에 출력해주는 helper 클래스
     */
    public static class LogHelper {
        /**
         * Pending level for the next flush; it starts at TRACE, and changeLevel only ever raises
         * it.
         */
        private Level level;
        private Logger logger;
        /**
         * A ConcurrentLinkedQueue, so messages can be offered from several threads while toString
         * polls them.
         */
        private ConcurrentLinkedQueue<FormattingTuple> tuples;
        private String header;
        private String agent;

        public LogHelper(Logger logger) {
            this(logger, null);
        }

        public LogHelper(Logger logger, String header) {
            this.logger = logger;
            this.level = Level.TRACE;
            tuples = new ConcurrentLinkedQueue<FormattingTuple>();
            this.header = header;
            this.agent = null;
        }

        public void setLevel(Level level) {
            this.level = level;
        }

        public LogHelper error(String m, Object... a) {
            changeLevel(Level.ERROR);
            append(m, a);
            return this;
        }

        public LogHelper info(String m, Object... a) {
            changeLevel(Level.INFO);
            append(m, a);
            return this;
        }

        /**
         * Queues a message without touching the level, so the message is emitted at whatever level
         * the other calls have reached.
         */
        public void append(String m, Object... a) {
            FormattingTuple ft = MessageFormatter.arrayFormat(m, a);
            tuples.offer(ft);
        }

        public LogHelper changeLevel(Level level) {
            // Compares slf4j numeric levels (TRACE is lowest, ERROR highest), so a warn call after
            // an error call leaves ERROR in place.
            if (this.level.toInt() < level.toInt()) {
                this.level = level;
            }
            return this;
        }

        public LogHelper trace(String m, Object... a) {
            changeLevel(Level.TRACE);
            append(m, a);
            return this;
        }

        public LogHelper warn(String m, Object... a) {
            changeLevel(Level.WARN);
            append(m, a);
            return this;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public void loggingOut() {
            // When no message is pending, nothing is logged and the level is not reset.
            if (tuples.size() == 0) return;

            switch (level) {
                case ERROR:
                    logger.error("{}{}", header, this.toString());
                    break;
                case WARN:
                    logger.warn("{}{}", header, this.toString());
                    break;
                case INFO:
                    logger.info("{}{}", header, this.toString());
                    break;
                case DEBUG:
                    logger.debug("{}{}", header, this.toString());
                    break;
                case TRACE:
                    logger.trace("{}{}", header, this.toString());
                    break;
                default:
                    break;
            }

            // The level resets to INFO rather than the initial TRACE, so a trace-only batch after
            // the first flush still logs at INFO.
            setLevel(Level.INFO);
        }

        public void setAgent(String agent) {
            this.agent = agent;
        }

        /**
         * Each message is polled off the queue, so the buffer is emptied and a second call returns
         * only the agent suffix. With messages a and b and agent x, the result is " => a => b |
         * x".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            FormattingTuple tuple;
            while ((tuple = tuples.poll()) != null) {
                sb.append(" => ");
                sb.append(tuple.getMessage());
            }

            if (agent != null) {
                sb.append(" | ");
                sb.append(agent);
            }

            return sb.toString();

        }
    }

}
