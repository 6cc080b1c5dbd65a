/*
 * Pairs an internal uid with a user id string; equality and hashing compare both fields, and
 * either field may be null.
 */
package com.naver.kaleido;

public class KaleidoUser {

	private PrivUid.Dtuid uid;
	private String userId;

	KaleidoUser() {
		uid = null;
		userId = null;
	}
	
	/**
	 * Builds a new uid object from the source uid's bytes, so the source uid must not be null.
	 */
	KaleidoUser(KaleidoUser user) {
		uid = new PrivUid.Dtuid(user.getUid().toBytes());
		userId = user.getUserId();
	}
	
	KaleidoUser(PrivUid.Dtuid uid, String userId) {
		this.uid = uid;
		this.userId = userId;
	}
	
	void setUid(PrivUid.Dtuid uid) {
		this.uid = uid;
	}
	
	PrivUid.Dtuid getUid() {
		return uid;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public int hashCode() {
		// Each null field adds 0, and the user id hash is multiplied by 32 before it is added.
		return ((uid == null) ? 0 : uid.hashCode()) + 
				((userId != null) ? userId.hashCode() : 0) * 32;
	}
	
	@Override
	public boolean equals(Object obj) {
	    if (obj == null) {
	        return false;
	    }
	    if (obj == this) {
	        return true;
	    }
	    if (!(obj instanceof KaleidoUser)) {
	        return false;
	    }
	    KaleidoUser user = (KaleidoUser) obj;
	    return equals(uid, user.getUid()) &&
	    		equals(userId, user.getUserId());
	}
	
	/**
	 * Two nulls count as equal, while exactly one null does not.
	 */
	private boolean equals(Object lh, Object rh) {
		if (lh == rh) return true;
		if (lh == null || rh == null) return false;
		return lh.equals(rh);
	}
	
	@Override
	public String toString() {
		return "["+uid+","+userId+"]";
	}
	
}
