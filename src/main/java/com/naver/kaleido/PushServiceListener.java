package com.naver.kaleido;

/**
 * Receives the messages the server pushes.
 */
interface PushServiceListener {
    void receive(byte[] message);
}
