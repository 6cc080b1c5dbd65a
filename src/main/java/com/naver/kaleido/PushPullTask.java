package com.naver.kaleido;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivProtocol.ClientPushPull;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   PushPull queue. <br>
 *   Only one push pull request is created at once; a waiting thread is woken up when data types are updated. <br>
 *   For storing updated data types, there are two sets, *updatedDatatypes* and *packedDatatypes*. <br>
 */
class PushPullTask {
    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    // (1). Updated data types are stored.
    private Map<String, KaleidoDataTypeImpl> updatedDatatypes = new ConcurrentHashMap<>();
    // (2). Packed datatypes are stored together with the id of the push pull request that packed them.
    private Map<String, SimpleEntry<Integer, KaleidoDataTypeImpl>> packedDatatypes = new ConcurrentHashMap<>();
    private AtomicInteger pushPullId = new AtomicInteger(1);


    private ClientId clientId;

    private final java.util.concurrent.Semaphore semaphore;
    private boolean suspendWait;

    enum PushPullType {
        HAS_UPDATED, SUSPENDED

    }

    public PushPullTask(ClientId clientId) {
        this.clientId = clientId;
        // The semaphore is created with one permit and then drained, so it starts at zero and the
        // first wait blocks until fire() is called.
        semaphore = new java.util.concurrent.Semaphore(1);
        semaphore.drainPermits();
        suspendWait = false;
    }

    /**
     * It clears and releases the updated and packed datatypes sets.
     */
    void finish() {
        this.updatedDatatypes.clear();
        this.updatedDatatypes = null;
        this.packedDatatypes.clear();
        this.packedDatatypes = null;
        this.clientId = null;
    }

    void makeWait() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A permit is released only when none is available, so there is never more than one. Several
     * updates made before the waiter wakes give a single wakeup. The method is synchronized so the
     * check and the release are not split by another caller.
     */
    synchronized void fire() {
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }

    /**
     * This blocks until *semaphore.release* is called. It returns SUSPENDED if the wait was suspended.
     */
    public PushPullType waitForPushPull() {
        makeWait();
        // The flag is cleared once it has been seen, so the next wait behaves normally again.
        if (suspendWait) {
            suspendWait = false;
            return PushPullType.SUSPENDED;
        }

        return PushPullType.HAS_UPDATED;
    }

    public void resetWait() {
        // Pending wakeups are dropped first. If anything is still packed or updated, a wakeup is
        // released again so that work is not left waiting.
        semaphore.drainPermits();
        log.info("{}resetWait: packed({}) updated({}))", new LogUtils.LogHeader(clientId).get(), packedDatatypes.size(), updatedDatatypes.size());

        if (packedDatatypes.size() > 0 || updatedDatatypes.size() > 0) {
            fire();
        }
    }

    public void suspendWaitForPushPull() {
        suspendWait = true;
        fire();
    }


    /**
     * It adds a updated datatype and wakes up the waiting thread.
     */
    public void addUpdatedDatatype(KaleidoDataTypeImpl d) {
        updatedDatatypes.put(d.getKey(), d);
        fire();
    }


    /**
     * It receives reply of pushpull data and removes the packed data types up to *finishedId*.
     */
    public void receiveReply(int finishedId) {
        removeFinishedDatatypes(finishedId);
    }

    /**
     * Removes packed data types whose push pull id is not greater than *finishedId*.
     */
    private void removeFinishedDatatypes(int finishedId) {
        for (String key : packedDatatypes.keySet()) {
            // Only entries packed by a request id up to finishedId are removed. For example,
            // finishedId 3 removes entries packed by requests 1 to 3 and keeps an entry packed
            // again by request 4.
            if (packedDatatypes.get(key).getKey() <= finishedId) {
                packedDatatypes.remove(key);
            }
        }
    }

    /**
     * Check if there exist updated data types in the updated data types set.
     */
    boolean hasUpdatedDatatype() {
        return updatedDatatypes.size() > 0;
    }

    public boolean contains(KaleidoDataTypeImpl d) {
        return updatedDatatypes.containsKey(d.getKey()) || packedDatatypes.containsKey(d.getKey());
    }

    /**
     * Remove datatype from updated and packed queue.
     */
    public void removeDatatypes(KaleidoDataTypeImpl d) {
        updatedDatatypes.remove(d.getKey());
        packedDatatypes.remove(d.getKey());
    }

    public ClientPushPull createPushPullRequest() {
        // Ids start at 1 and grow by one per request.
        int id = pushPullId.getAndIncrement();
        // Wakeups raised before this request packs are discarded; one raised by an update added
        // while it packs stays for the next request.
        semaphore.drainPermits();
        return new ClientPushPull(
                clientId.getNum(), id, createOpQueuePacks(id));
    }

    /**
     * This generates op queue pack.
     */
    List<OpQueuePack> createOpQueuePacks(int requestId) {
        List<OpQueuePack> oppList = new ArrayList<>();


        // The loop runs over a copy, so removing entries from updatedDatatypes inside it does not
        // affect the iteration.
        for (KaleidoDataTypeImpl datatype : new HashSet<>(updatedDatatypes.values())) {
            // A data type that fails the client id check is skipped and stays in updatedDatatypes.
            if (!datatype.validateClientId(clientId)) {
                continue;
            }
            if (datatype != null) {
                // A data type that is not syncable is removed from the updated set without being
                // packed.
                if (datatype.getFullState().isSyncable()) {
                    // ADD a syncable datatype into the packed datatypes
                    packedDatatypes.put(datatype.getKey(), new AbstractMap.SimpleEntry<>(requestId, datatype));
                }
            }
            // REMOVE it from the updated datatypes.
            updatedDatatypes.remove(datatype.getKey());
        }

        // An OpQueuePack is generated from every packed datatype.
        for (SimpleEntry<Integer, KaleidoDataTypeImpl> ePair : packedDatatypes.values()) {
            // Entries left over from earlier requests without a reply are packed again. Each one
            // is resent until a reply removes it. Packs that come back null are left out.
            KaleidoDataTypeImpl dataImpl = ePair.getValue();

            OpQueuePack oPack = dataImpl.createOpQueuePack();
            if (oPack != null) {
                oppList.add(oPack);
            }
        }

        return oppList;
    }
}
