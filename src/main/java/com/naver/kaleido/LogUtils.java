/*
 * Builds log line prefixes from an optional worker id, client id and tag; each headL overload
 * builds a LogHeader and appends the message to it.
 */
package com.naver.kaleido;

class LogUtils {

	public static String headL(String tag, int wId) {
		return new LogHeader(wId, null, null).get(tag);
	}

	public static String headL(String tag, int wId, int cId, String hashtag) {
		return new LogHeader(wId, cId, hashtag).get(tag);
	}

	public static String headL(String tag, int wId, String hashtag) {
		return new LogHeader(wId, null, hashtag).get(tag);
	}

	public static String headL(String tag, int wId, int cId) {
		return new LogHeader(wId, cId, null).get(tag);
	}

	public static class LogHeader {
		String header;

		public LogHeader(Integer wId, Integer cId, String tag) {
			header = setHeader(wId, cId, tag);
		}

		public LogHeader(Integer wId, Integer cId) {
			header = setHeader(wId, cId, null);
		}
		
		public LogHeader(ClientId cId) {
			this(cId, "");
		}

		public LogHeader(ClientId cId, String tag) {
			// A null client id becomes Integer.MIN_VALUE, so it is printed as that number rather
			// than as "C?".
			header = setHeader(null, cId != null ?cId.getNum() : Integer.MIN_VALUE, tag);
		}

		public LogHeader(Integer wId) {
			header = setHeader(wId, null, null);
		}

		/**
		 * A missing worker id prints "SDK", a missing client id prints "C?", and a missing tag
		 * leaves the brackets empty; for example (3, 7, "x") gives "W3|C7|[x]|".
		 */
		public static String setHeader(Integer wId, Integer cId, String tag) {

			StringBuilder sb = new StringBuilder();

			if (wId != null) {
				sb.append("W");
				sb.append(wId);
				sb.append("|");
			} else {
				sb.append("SDK|");
			}
			
			if (cId != null) {
				sb.append("C");
				sb.append(cId);
				sb.append("|");
			} else {
				sb.append("C?|");
			}
			
			sb.append("[");

			if (tag != null) {
				sb.append(tag);
			}

			sb.append("]|");
			
			return sb.toString();
		}

		public String get(String message) {
			// With header "W3|C7|[x]|", get("sent") returns "W3|C7|[x]|sent| ".
			return header + message + "| ";
		}

		public String get() {
			// Unlike get(message), this adds two bars with nothing between them.
			return header + "|| ";
		}

		@Override
		public String toString() {
			return header + "|| ";
		}
	}
}
