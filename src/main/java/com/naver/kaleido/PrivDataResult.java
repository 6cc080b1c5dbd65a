/*
 * Maps numeric result codes to FullDataResult constants, each with a message. Codes above zero
 * count as success and zero or below as errors, and looking up an unknown code throws
 * KaleidoRuntimeException.
 */
package com.naver.kaleido;

class PrivDataResult {
	public enum FullDataResult {
		OK(1, "Success"), ERR_NOT_EXIST(-1, "No datatype exists"), ERR_NOT_ATTACHED(-3, "datatype is not attached"), ERR_NOT_ATTACHED_NO_AUTHORTY(-4,
				"not permitted for the datatype"), ERR_CREATE_KEY_USED(-11, "Key is already used"), ERR_CREATE_DUPLICATE_DTUID(-12,
				"KaleidoDataType UID already exists"), ERR_ATTACH_WRONG_TYPE(-23, "Wrong datatype information is provided"), ERR_NO_AUTHORITY_TO_READ(-31,
				"No authority to read"), ERR_NO_AUTHORITY_TO_WRITE(-32, "No authority to write"), ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE(-33,
				"No authority to create or delete"), ERR_OPERATION_SIZE_LIMIT_EXCEEDED(-41, "The size of the operation exceeded the limit"), ERR_PROTOCOL_VIOLATION(
				Integer.MIN_VALUE, "Protocol violation"),
		;
		
		int code;
		String message;

		FullDataResult(int code, String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Linear scan over the constants. A code with no constant, such as -2, throws instead of
		 * returning null.
		 */
		public static FullDataResult fromNum(int num) {
			FullDataResult result = null;
			for (FullDataResult dtr : FullDataResult.values()) {
				if (num == dtr.code) {
					result = dtr;
					break;
				}
			}
			if (result == null) {
				throw new KaleidoRuntimeException("There is no FullDataResult such that number " + num);
			}

			return result;
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}

		/**
		 * isOK and isError split all ints at zero, so exactly one of them is true for any
		 * constant. OK (1) is the only positive code.
		 */
		public boolean isOK() {
			return code > 0 ? true : false;
		}

		public boolean isError() {
			return code <= 0 ? true : false;
		}
	}
}
