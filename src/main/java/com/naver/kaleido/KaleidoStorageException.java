/*
 * Unchecked storage failure that can carry an optional text reason, which toString places ahead of
 * the standard exception text.
 */
package com.naver.kaleido;

final class KaleidoStorageException extends RuntimeException {
	
	private String reason;
	
	public KaleidoStorageException(){
		
	}

	public KaleidoStorageException(Exception e) {				
		super(e);
	}
	
	public KaleidoStorageException(Exception e, String reason) {				
		super(e);
		this.reason = reason;
	}


	@Override	
	public String toString() {		
		// With reason "disk", this prints "disk:" followed by the usual text.
		return reason == null ? super.toString() : reason+":"+super.toString();
	}
}
