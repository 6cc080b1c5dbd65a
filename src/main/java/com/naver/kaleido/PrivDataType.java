/*
 * Ties each datatype to a byte code, a public DataType and its implementing class. fromCode,
 * fromDataType and fromClass each scan the constants and throw KaleidoRuntimeException when none
 * matches. hasOperation accepts an operation only when its group code is the single one tied to
 * the type.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperationType.OperationType;

class PrivDataType {
	public enum FullDataType {
		INTCNT((byte) 1, DataType.INTCNT, KaleidoIntCnt.class), REALCNT((byte) 2, DataType.REALCNT, KaleidoRealCnt.class), VARIABLE((byte) 3, DataType.VARIABLE,
				KaleidoVariable.class), ARRAY((byte) 4, DataType.ARRAY, KaleidoArray.class), HASHMAP((byte) 5, DataType.HASHMAP, KaleidoHashMap.class), LINKEDLIST(
				(byte) 6, DataType.LINKEDLIST, KaleidoLinkedList.class),
		;
		
		public final byte code;
		public final DataType type;
		public final Class<? extends KaleidoDataTypeImpl> clazz;

		FullDataType(byte value, DataType type, Class<? extends KaleidoDataTypeImpl> clazz) {
			this.code = value;
			this.type = type;
			this.clazz = clazz;
		}

		public static FullDataType fromCode(byte code) {
			for (FullDataType dt : values()) {
				if (dt.code == code) {
					return dt;
				}
			}
			throw new KaleidoRuntimeException("Not supported DataType");
		}

		public static FullDataType fromDataType(DataType dt) {
			for (FullDataType fdt : values()) {
				if (fdt.type == dt) {
					return fdt;
				}
			}
			throw new KaleidoRuntimeException("Not supported DataType");
		}

		/**
		 * Matches by class identity, so only the exact registered class is found and a subclass
		 * throws.
		 */
		public static <T extends KaleidoDataType> FullDataType fromClass(Class<T> clazz) {
			for (FullDataType fdt : values()) {
				if (fdt.clazz == clazz) {
					return fdt;
				}
			}
			throw new KaleidoRuntimeException("Not supported DataType");
		}
		
		/**
		 * Group codes per type: INTCNT 1, REALCNT 2, HASHMAP 3, LINKEDLIST 5, VARIABLE 6, ARRAY 7.
		 * For example, HASHMAP with a group-5 operation returns false.
		 */
		public boolean hasOperation(OperationType op) {
			switch(type) {
			case INTCNT:
				return op.getGroupCode() != 1 ? false : true;
			case REALCNT:
				return op.getGroupCode() != 2 ? false : true;
			case VARIABLE:
				return op.getGroupCode() != 6 ? false : true;
			case ARRAY:
				return op.getGroupCode() != 7 ? false : true;
			case HASHMAP:
				return op.getGroupCode() != 3 ? false : true;
			case LINKEDLIST:
				return op.getGroupCode() != 5 ? false : true;
			}
			// A DataType with no case here falls through to false.
			return false;
		}
	}
}
