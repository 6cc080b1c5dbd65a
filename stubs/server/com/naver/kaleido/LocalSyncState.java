/*
 * Stand-in for the state and rules of the Kaleido sync server, which cannot be had here: the
 * clients, users and data types with their operation logs, in memory, and the answers to each
 * request (see LocalSyncServer for the transport). ACLs are not enforced.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivProtocol.ClientActivate;
import com.naver.kaleido.PrivProtocol.ClientActivateReply;
import com.naver.kaleido.PrivProtocol.ClientCreate;
import com.naver.kaleido.PrivProtocol.ClientCreateReply;
import com.naver.kaleido.PrivProtocol.ClientPushPull;
import com.naver.kaleido.PrivProtocol.ClientPushPullReply;
import com.naver.kaleido.PrivProtocol.ClientUserQuery;
import com.naver.kaleido.PrivProtocol.ClientUserQueryReply;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds clients, users and per-workspace data types in maps guarded by this object's lock, and
 * builds the reply to each request. pushPull runs every pushed pack through apply, which chooses
 * by the pack's summary bits among create, attach, delete, detach and plain sync. New operations
 * are appended to the data type's log, skipping any seq at or below the highest already stored for
 * that client, and the reply carries the logged operations after the client's sseq. A data type
 * that got new operations yields a notice for every other attached client.
 */
class LocalSyncState {
    static final class Client {
        final Cuid cuid;
        final Dtuid owner;

        Client(Cuid cuid, Dtuid owner) {
            this.cuid = cuid;
            this.owner = owner;
        }
    }

    /**
     * One stored operation: the k-th of a data type has sseq k, counted from the base sseq of a
     * new CheckPoint.
     */
    static final class Logged {
        final int pusher;
        final Operation op;

        Logged(int pusher, Operation op) {
            this.pusher = pusher;
            this.op = op;
        }
    }

    static final class Data {
        final Dtuid dtuid;
        final String key;
        final byte type;
        final PrivDataTypeSpec.FullDataTypeSpec typeSpec;
        final short epoch;
        boolean deleted;
        final List<Logged> log = new ArrayList<>();
        final Set<Integer> attached = new HashSet<>();
        /**
         * Per client, the highest seq of its operations stored here.
         */
        final Map<Integer, Integer> acked = new HashMap<>();

        Data(OpQueuePack p) {
            dtuid = p.getDtuid();
            key = p.getKey();
            type = p.getType();
            typeSpec = p.getTypeSpec();
            epoch = p.getEpoch();
        }

        long sseq() {
            return new CheckPoint().getSseq() + log.size();
        }

        int acked(int client) {
            Integer cseq = acked.get(client);
            return cseq == null ? new CheckPoint().getCseq() : cseq;
        }

        /**
         * Attaches a client whose seqs start over.
         */
        void attach(int client) {
            attached.add(client);
            acked.put(client, new CheckPoint().getCseq());
        }

        /**
         * Stores the operations the client has not stored yet; true when there were any.
         */
        boolean store(int client, OpQueuePack p) {
            int before = log.size();
            int cseq = acked(client);
            for (Operation op : p.getOperations()) {
                if (op.getSeq() > cseq) {
                    log.add(new Logged(client, op));
                    cseq = op.getSeq();
                }
            }
            acked.put(client, Math.max(cseq, p.getCheckPoint().getCseq()));
            return log.size() > before;
        }

        /**
         * The stored operations after the given sseq, all of them or only other clients'.
         */
        OpQueue after(long sseq, int skipClient) {
            OpQueue queue = new OpQueue();
            for (long s = Math.max(sseq, new CheckPoint().getSseq()); s < sseq(); s++) {
                Logged logged = log.get((int) (s - new CheckPoint().getSseq()));
                if (logged.pusher != skipClient) {
                    queue.append(logged.op);
                }
            }
            return queue;
        }
    }

    static final class Workspace {
        final Map<String, Data> byKey = new HashMap<>();
        final Map<Dtuid, Data> byDtuid = new HashMap<>();
    }

    private int nextClientNum = 1;
    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<String, Dtuid> users = new HashMap<>();
    private final Map<String, Workspace> workspaces = new HashMap<>();

    synchronized Client client(int num) {
        return clients.get(num);
    }

    private static boolean knownSyncType(byte syncType) {
        for (PrivSyncType.SyncType type : PrivSyncType.SyncType.values()) {
            if (type.type() == syncType) {
                return true;
            }
        }
        return false;
    }

    synchronized ClientCreateReply create(ClientCreate req, String userId) {
        for (Client client : clients.values()) {
            if (client.cuid.equals(req.cuid)) {
                return new ClientCreateReply(req.getClientNum(), ClientCreateReply.CODES.ERR_NOT_MATCHED_AUTHENTICATION,
                        System.currentTimeMillis(), null);
            }
        }
        if (!knownSyncType(req.syncType)) {
            return new ClientCreateReply(req.getClientNum(), ClientCreateReply.CODES.ERR_INVALID_SYNCAGENT,
                    System.currentTimeMillis(), null);
        }
        Dtuid owner = userId == null ? new Dtuid() : user(userId, true);
        int num = nextClientNum++;
        clients.put(num, new Client(req.cuid, owner));
        return new ClientCreateReply(num, ClientCreateReply.CODES.OK, System.currentTimeMillis(), owner);
    }

    synchronized ClientActivateReply activate(ClientActivate req, String userId) {
        Client client = clients.get(req.getClientNum());
        byte code = ClientActivateReply.CODES.OK;
        if (client == null) {
            code = ClientActivateReply.CODES.ERR_INVALID_CUID;
        } else if (!client.cuid.equals(req.cuid)) {
            code = ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID;
        } else if (!client.owner.equals(req.owner) || (userId != null && !client.owner.equals(user(userId, false)))) {
            code = ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER;
        } else if (!knownSyncType(req.syncType)) {
            code = ClientActivateReply.CODES.ERR_INVALID_SYNCAGENT;
        }
        return new ClientActivateReply(req.getClientNum(), code);
    }

    /**
     * The uid of a user, made on first sight when asked to; null for an unknown user otherwise.
     */
    synchronized Dtuid user(String userId, boolean makeIfNotExist) {
        Dtuid uid = users.get(userId);
        if (uid == null && makeIfNotExist) {
            uid = new Dtuid();
            users.put(userId, uid);
        }
        return uid;
    }

    ClientUserQueryReply queryUser(ClientUserQuery req) {
        Dtuid uid = user(req.userId, req.makeIfNotExist);
        return uid == null ? null : new ClientUserQueryReply(req.getClientNum(), uid, req.userId);
    }

    /**
     * Applies each pushed pack and answers it with one pack. The notices for other clients, whose
     * data types got new operations, are added to the given map.
     */
    synchronized ClientPushPullReply pushPull(ClientPushPull req, String workspaceKey,
            Map<Integer, List<OpQueuePack>> notices) {
        int c = req.getClientNum();
        Workspace ws = workspaces.computeIfAbsent(workspaceKey, k -> new Workspace());
        List<OpQueuePack> replies = new ArrayList<>();
        Set<Data> stored = new HashSet<>();
        for (OpQueuePack p : req.opQueuePacks) {
            replies.add(apply(ws, c, p, stored));
        }
        for (Data data : stored) {
            for (int other : data.attached) {
                if (other != c) {
                    notices.computeIfAbsent(other, k -> new ArrayList<>()).add(notice(data));
                }
            }
        }
        return new ClientPushPullReply(c, req.pushPullId, replies);
    }

    /**
     * The notices for a client whose push channel opens: one for each data type it is attached
     * to, so that it pulls what was stored while it was away.
     */
    synchronized List<OpQueuePack> notices(int client) {
        List<OpQueuePack> notices = new ArrayList<>();
        for (Workspace ws : workspaces.values()) {
            for (Data data : ws.byDtuid.values()) {
                if (data.attached.contains(client)) {
                    notices.add(notice(data));
                }
            }
        }
        return notices;
    }

    /**
     * The data type's current checkpoint, with no operations.
     */
    private static OpQueuePack notice(Data data) {
        return new OpQueuePack(data.dtuid, "", data.type, data.epoch, new OpQueue(),
                new CheckPoint(data.sseq(), new CheckPoint().getCseq()));
    }

    private OpQueuePack apply(Workspace ws, int c, OpQueuePack p, Set<Data> stored) {
        Data data;
        switch (p.getSummary()) {
            case OpQueuePack.BIT_CREATE:
            case OpQueuePack.BIT_CREATE | OpQueuePack.BIT_ATTACH:
                data = ws.byKey.get(p.getKey());
                if (data != null && data.dtuid.equals(p.getDtuid())) {
                    return normal(data, c, p, stored);
                }
                if (data != null) {
                    if (p.getSummary() == OpQueuePack.BIT_CREATE) {
                        return error(p, FullDataResult.ERR_CREATE_KEY_USED);
                    }
                    if (!data.typeSpec.equals(p.getTypeSpec()) || data.type != p.getType()) {
                        return error(p, FullDataResult.ERR_ATTACH_WRONG_TYPE);
                    }
                    // The client takes the existing data type, dropping its own create.
                    data.attach(c);
                    return attached(data, p, c);
                }
                if (ws.byDtuid.containsKey(p.getDtuid())) {
                    return error(p, FullDataResult.ERR_CREATE_DUPLICATE_DTUID);
                }
                data = new Data(p);
                ws.byKey.put(data.key, data);
                ws.byDtuid.put(data.dtuid, data);
                data.attach(c);
                return normal(data, c, p, stored);
            case OpQueuePack.BIT_ATTACH:
                data = ws.byKey.get(p.getKey());
                if (data == null) {
                    return error(p, FullDataResult.ERR_NOT_EXIST);
                }
                if (!data.typeSpec.equals(p.getTypeSpec()) || data.type != p.getType()) {
                    return error(p, FullDataResult.ERR_ATTACH_WRONG_TYPE);
                }
                data.attach(c);
                if (data.store(c, p)) {
                    stored.add(data);
                }
                return attached(data, p, c);
            case OpQueuePack.BIT_DELETE | OpQueuePack.BIT_CREATE:
                return new OpQueuePack(p.getDtuid(), "", p.getType(), p.getEpoch(), new OpQueue(), p.getCheckPoint(),
                        OpQueuePack.BIT_DELETE, null);
            default:
                data = ws.byDtuid.get(p.getDtuid());
                if (data == null) {
                    return error(p, FullDataResult.ERR_NOT_EXIST);
                }
                if (data.deleted) {
                    return reply(data, c, OpQueuePack.BIT_DELETE, new OpQueue());
                }
                if (p.hasDeleteBit()) {
                    data.deleted = true;
                    ws.byKey.remove(data.key);
                    normal(data, c, p, stored);
                    return reply(data, c, OpQueuePack.BIT_DELETE, new OpQueue());
                }
                if (p.hasDetachBit()) {
                    normal(data, c, p, stored);
                    data.attached.remove(c);
                    return reply(data, c, OpQueuePack.BIT_DETACH, new OpQueue());
                }
                return normal(data, c, p, stored);
        }
    }

    private static OpQueuePack normal(Data data, int c, OpQueuePack p, Set<Data> stored) {
        if (data.store(c, p)) {
            stored.add(data);
        }
        return reply(data, c, OpQueuePack.BIT_NORMAL, data.after(p.getCheckPoint().getSseq(), c));
    }

    private static OpQueuePack reply(Data data, int c, byte summary, OpQueue ops) {
        return new OpQueuePack(data.dtuid, "", data.type, data.epoch, ops, new CheckPoint(data.sseq(), data.acked(c)),
                summary, null);
    }

    /**
     * The whole log after the client's sseq, under the server's dtuid, with the key the client
     * knows the data type by.
     */
    private static OpQueuePack attached(Data data, OpQueuePack p, int c) {
        return new OpQueuePack(data.dtuid, data.key, data.type, data.epoch, data.after(p.getCheckPoint().getSseq(), -1),
                new CheckPoint(data.sseq(), data.acked(c)), OpQueuePack.BIT_ATTACH, data.typeSpec);
    }

    private static OpQueuePack error(OpQueuePack p, FullDataResult result) {
        OpQueue ops = new OpQueue();
        ops.append(new ErrorOperation(result));
        return new OpQueuePack(p.getDtuid(), p.getKey(), p.getType(), p.getEpoch(), ops, p.getCheckPoint(),
                (byte) (p.getSummary() | OpQueuePack.BIT_ERROR), p.getTypeSpec());
    }
}
