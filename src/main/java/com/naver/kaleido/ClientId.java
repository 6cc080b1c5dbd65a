/*
 * Identifies a client by a numeric id and a cuid, along with a local key, optional key, owning
 * Dtuid and owner type. Equality compares num and the cuid's bytes, and hashCode is built from the
 * same two, so changing num or cuid on an instance stored as a hash key breaks lookups. A client
 * without a number carries NOT_ASSIGNED, as createLocal sets, until setNum assigns one; the log
 * header is rebuilt at construction and on each setNum.
 */
package com.naver.kaleido;

import java.util.Arrays;

final class ClientId implements Comparable<ClientId> {
	/**
	 * isAssigned tests num against this value.
	 */
	public static final int NOT_ASSIGNED = Integer.MIN_VALUE;
	
	private LogUtils.LogHeader headL;
	private PrivUid.Cuid cuid;
	private int num;
	private String localKey;
	/**
	 * Null until setKey is called, unless the full constructor gives one.
	 */
	private Integer key;
	/**
	 * Defaults to PrivUid.Dtuid.nullOne in the shorter constructors.
	 */
	private PrivUid.Dtuid owner;
	private UserType ownerType;
	
	public ClientId(PrivUid.Cuid cuid, int num, String localKey, Integer key, PrivUid.Dtuid owner, UserType ownerType) {
		this.cuid = cuid;
		this.num = num;
		this.localKey = localKey;
		this.key = key;
		this.owner = owner;
		this.ownerType = ownerType;
		this.headL = new LogUtils.LogHeader(this);
	}
	public ClientId(PrivUid.Cuid cuid, int num, String localKey, UserType ownerType) {
		this(cuid, num, localKey, null, PrivUid.Dtuid.nullOne, ownerType);
	}
	
	/**
	 * Uses a fresh Cuid and an empty local key.
	 */
	public ClientId(int num, UserType ownerType) {
		this(new PrivUid.Cuid(), num, "", null, PrivUid.Dtuid.nullOne, ownerType);
	}

	static ClientId createLocal(String localKey, UserType ownerType) {
		return new ClientId(new PrivUid.Cuid(), NOT_ASSIGNED, localKey, null, PrivUid.Dtuid.nullOne, ownerType);
	}
	
	public PrivUid.Cuid getCuid() {
		return cuid;
	}

	public byte[] getBytesCuid() {
		return cuid.toBytes();
	}

	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
		this.headL = new LogUtils.LogHeader(this);
	}

	/**
	 * Example: num 255 gives ff, and NOT_ASSIGNED gives 80000000.
	 */
	public String toHexString() {
		return Integer.toHexString(num);
	}
	
	public String headL() {
		return headL.get();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ClientId)) return false;
		ClientId c = (ClientId)o;
		// Cuids are compared by byte form, so two distinct Cuid objects with the same bytes match.
		return this.num == c.num && 
                Arrays.equals(this.cuid.toBytes(), c.getBytesCuid());
	}

	@Override
	public int compareTo(ClientId o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		// Example: num 255 prints as [FF:] followed by the cuid text inside the brackets.
		return '[' + String.format("%X", num) + ':' + cuid.toString() + ']';
	}

	public String getStringCuid() {
		return cuid.toString();
	}
	public String getLocalKey() {
		return localKey;
	}
	public Integer getKey() {
		return key;
	}
	public void setCuid(PrivUid.Cuid cuid) {
		this.cuid = cuid;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public PrivUid.Dtuid getOwner() {
		return owner;
	}
	public void setOwner(PrivUid.Dtuid owner) {
		this.owner = owner;
	}
	public UserType getOwnerType() {
		return ownerType;
	}
	public boolean isAssigned() {
		return num != NOT_ASSIGNED;
	}
	@Override
    public int hashCode() {
        // Built from num and the cuid alone, the fields that equals compares.
        final int prime = 37;
        // Example: cuid hash h and num 2 give 37 * (13135 + h) + 2, with int overflow wrapping.
        int result = 13135 + cuid.hashCode();
        result = prime * result + num;
        return result;
    }
}
