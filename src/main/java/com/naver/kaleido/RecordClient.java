/*
 * Wraps one stored client row. The constructor turns the raw cuid and owner bytes and the type
 * string into a ClientId, and the getters either read that id or return the time and state fields
 * kept beside it.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains a client record read from the storage. <br>
 *  It consists of ClientId instance and 3 additional fields: *createTime*, *accessTime*, *state*.
 */
class RecordClient {
    private ClientId cid;
    private long createTime;
    private long accessTime;
    private int state;

    public RecordClient(int clientKey, int clientNum, byte[] cuidBytes, String localKey, byte[] ownerBytes, String type, long createTime, long accessTime, int state) {
        this.cid = new ClientId(Cuid.fromBytes(cuidBytes), clientNum, localKey, clientKey,
                Dtuid.fromBytes(ownerBytes), UserType.of(type));
        this.createTime = createTime;
        this.accessTime = accessTime;
        this.state = state;
    }


    public String getLocalKey() {
        return this.cid.getLocalKey();
    }


    /**
     * Taken from the wrapped ClientId, not from a separate field.
     */
    public int getClientNum() {
        return cid.getNum();
    }

    public byte[] getBytesCuid() {
        return this.cid.getBytesCuid();
    }

    public ClientId getClientId() { return this.cid;}

    public long getCreateTime() {
        return createTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public int getState() {
        return state;
    }


    @Override
    public String toString() {
        // A new formatter is made on each call; Date reads the times as epoch milliseconds, and
        // they print in the JVM's default time zone and locale.
        SimpleDateFormat dateSdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");

        return cid.toString() + " create@(" + dateSdf.format(new Date(createTime)) +
                ") access@(" + dateSdf.format(new Date(accessTime)) + ")" +
                " state:" + state;
    }
}
