/*
 * Encodes a fixed 12-byte request header read as big-endian fields: a version short whose high
 * byte is the feature version and low byte the protocol version, then a request number, a client
 * number and a payload length.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

final class RequestHeader {
    public RequestHeader(short versionNum, short requestNum, int clientNum, int requestLen) {
        this.versionNum = versionNum;
        this.requestNum = requestNum;
        this.clientNum = clientNum;
        this.requestLen = requestLen;
    }

    public static final int SIZE = 12;
    short versionNum;
    short requestNum;
    int clientNum;
    int requestLen;

    public static RequestHeader decode(byte[] bytes) throws IOException {
        if (bytes.length < SIZE) {
            // Shorter input is rejected with a hex dump of its bytes; bytes past the first 12 are
            // ignored.
            throw new IOException(String.format("Not enough length of request header bytes(length: %d, hex: %s)", bytes.length, DatatypeConverter.printHexBinary(bytes)));
        }

        // Each field is read at a fixed offset: bytes 0-1, 2-3, 4-7 and 8-11.
        return new RequestHeader(ByteBuffer.wrap(bytes, 0, 2).getShort(),
                ByteBuffer.wrap(bytes, 2, 2).getShort(),
                ByteBuffer.wrap(bytes, 4, 4).getInt(),
                ByteBuffer.wrap(bytes, 8, 4).getInt());
    }

    public byte getFeatureVersion() {
        return RequestHeader.extractFeatureVersion(versionNum);
    }

    public byte getProtocolVersion() {

        return RequestHeader.extractProtocolVersion(versionNum);
    }

    @Override
    public String toString() {
        return String.format("RequestHeader(feature: %d, protocol: %d, client: #%d, req: #%d, length: %d)",
                getFeatureVersion(), getProtocolVersion(), clientNum, requestNum, requestLen);
    }

    public void copy(RequestHeader header) {
        this.versionNum = header.versionNum;
        this.requestNum = header.requestNum;
        this.clientNum = header.clientNum;
        this.requestLen = header.requestLen;
    }

    public static short createRequestVersion(byte featureVersion, byte protocolVersion) {
        // Feature 2 and protocol 5 give 0x0205, which is 517; the extract methods below recover 2
        // and 5.
        return  (short)(featureVersion << 8 | protocolVersion);
    }

    public static byte extractFeatureVersion(short version) {
        // Masking with 0xFF after the shift keeps only the high byte, whatever sign extension the
        // shift brought in.
        return  (byte)((version >> 8) & 0xFF);
    }

    public static byte extractProtocolVersion(short version) {
        return  (byte)(version & 0xFF);
    }
}
