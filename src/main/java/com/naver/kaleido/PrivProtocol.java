/*
 * Defines the binary messages that clients and server exchange, each framed as a 12-byte header
 * (version short, request number short, client number int, body length int) followed by a body.
 * Request owns the header and the framing: toBytes asks the subclass for its body through
 * toBodyBytes and writes header then body, while decode(byte[]) parses the header, rejects a
 * protocol version mismatch and dispatches on the request number to the matching subclass's static
 * fromBytes. Every subclass pairs a toBodyBytes with a fromBytes that must read fields in exactly
 * the order they were written. Client requests return a URL path from getProtocolPath; most
 * replies and the server push return null.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okio.PubBase64;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivProtocol 
{
    static final Logger log = LoggerFactory.getLogger(PrivProtocol.class);
    
    /**
     * Two constants, ERR_USER_NOT_FOUND and ERR_INVALID_CLIENT_NUM, share 404, so a status code
     * alone cannot tell those two cases apart.
     */
    public static final class HTTP_CODES
    {
        public static final int OK                          = 200;
        public static final int ERR_BAD_REQUEST             = 400;
        public static final int ERR_INVALID_AUTHENTICATION  = 401;
        public static final int ERR_FORBIDDEN               = 403;
        public static final int ERR_NOT_ACCEPTABLE          = 406;
        public static final int ERR_USER_NOT_FOUND          = 404;
        public static final int ERR_INVALID_CLIENT_NUM      = 404;
        public static final int ERR_INVALID_SERVICE_ID_OR_KEY = 499;
        public static final int ERR_INTERNAL_SERVER         = 500;
    }
    
    /**
     * Base of every message. A subclass supplies toBodyBytes, a package-private static fromBytes
     * registered in decode, and getProtocolPath. The header reference is final, but decode
     * overwrites its contents through copy.
     */
    public static abstract class Request
    {
        /**
         * Read from Config once, when the class is initialized; the one-argument and two-argument
         * constructors combine them into the header's short versionNum through
         * createRequestVersion.
         */
        public static final byte FEATURE_VERSION = Config.getFeatureVersion().byteValue();
        public static final byte PROTOCOL_VERSION = Config.getProtocolVersion().byteValue();

        /**
         * Reply numbers are the request number plus 1000 (CLIENT_CREATE 101 pairs with
         * CLIENT_CREATE_REPLY 1101). SERVER_PING has no case in decode, so decoding it throws.
         */
        public final static short CLIENT_CREATE = 101;
        public final static short CLIENT_ACTIVATE = 102;
        public final static short CLIENT_INACTIVATE = 103;
        public final static short CLIENT_USER_QUERY = 601;
        public final static short CLIENT_PUSHPULL = 301;
        public final static short CLIENT_PUSHPULL_REPLY = 1301;
        public final static short SERVER_PUSHONLY = 401;
        public final static short SESSION_IO_URL_REQUEST = 701;
        public final static short SERVER_PING = 501;

        public final static short CLIENT_CREATE_REPLY = 1101;
        public final static short CLIENT_ACTIVATE_REPLY = 1102;
        public final static short CLIENT_USER_QUERY_REPLY = 1601;
        public final static short SESSION_IO_URL_REPLY = 1701;
        
        /**
         * Relative paths returned by getPath for requests that a client sends.
         */
        public static final String PATH_CLIENT_CREATE = "clients/create";
        public static final String PATH_CLIENT_ACTIVATE = "clients/activate";
        public static final String PATH_CLIENT_INACTIVATE = "clients/inactivate";
        public static final String PATH_CLIENT_PUSHPULL = "clients/pushpull";
        public static final String PATH_CLIENT_USER_QUERY = "clients/query/user";
        public static final String PATH_SESSION_IO_URL_REQUEST = "session_io/url";

        /**
         * Constructors set requestLen to 0; only a decoded message gets a nonzero length, copied
         * from the received header.
         */
        final RequestHeader header;

        /**
         * Client-side constructor: builds versionNum from both configured versions.
         */
        protected Request(short request_num, int client_num)
        {
            this(RequestHeader.createRequestVersion(FEATURE_VERSION, PROTOCOL_VERSION), request_num, client_num);
        }

        /**
         * Takes versionNum exactly as given instead of combining the two versions; the reply and
         * push subclasses call this with PROTOCOL_VERSION alone, widened from byte to short.
         */
        protected Request(short versionNum, short request_num, int client_num)
        {
            this.header = new RequestHeader(versionNum, request_num, client_num, 0);
        }

        /**
         * Used by ClientCreate, which takes no client number argument; the header then carries
         * Integer.MIN_VALUE in the client number field.
         */
        protected Request(short request_num)
        {
            this(request_num, Integer.MIN_VALUE);
        }

        /**
         * The subclass constructor builds a fresh header, so copy replaces it with the received
         * version, request number, client number and length. ClientCreate gets its client number
         * only this way, since its fromBytes takes none. The cast is unchecked: if the caller's T
         * differs from the type the request number selects, the ClassCastException surfaces at the
         * caller's assignment, not here.
         */
        @SuppressWarnings("unchecked")
        public static <T extends Request> T decode(RequestHeader header, byte[] bodyBytes)
        {
            switch (header.requestNum)
            {
                case CLIENT_CREATE: {
                    T t = (T) ClientCreate.fromBytes(bodyBytes);
                    t.header.copy(header);
                    return t;
                }                  
                case CLIENT_ACTIVATE: {
                    T t = (T) ClientActivate.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_INACTIVATE: {
                    T t = (T) ClientInactivate.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_PUSHPULL: {
                    T t = (T) ClientPushPull.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case SERVER_PUSHONLY: {
                    T t = (T) ServerPushOnly.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_CREATE_REPLY: {
                    T t = (T) ClientCreateReply.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_ACTIVATE_REPLY: {
                    T t = (T) ClientActivateReply.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_PUSHPULL_REPLY: {
                    T t = (T) ClientPushPullReply.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_USER_QUERY: {
                    T t = (T) ClientUserQuery.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case CLIENT_USER_QUERY_REPLY: {
                    T t = (T) ClientUserQueryReply.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case SESSION_IO_URL_REQUEST: {
                    T t = (T) SessionIOUrlRequest.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                case SESSION_IO_URL_REPLY: {
                    T t = (T) SessionIOUrlReply.fromBytes(header.clientNum, bodyBytes);
                    t.header.copy(header);
                    return t;
                }
                // Unknown numbers throw here rather than returning null, and the byte[] overload
                // does not catch this, so it reaches the caller.
                default:  throw new KaleidoRuntimeException("Unrecognized request");
            }
        }
        
        /**
         * Returns null for null input, for an IOException while parsing the header, or when the
         * protocol version differs; the feature version is not compared, so messages differing
         * only in feature version still decode.
         */
        public static <T extends Request> T decode(byte[] msg)
        {
            if(msg == null) return null;
            try {
                RequestHeader header = RequestHeader.decode(msg);
                // The body is taken to the end of msg rather than by the header's length field; a
                // 20-byte msg yields an 8-byte body from bytes 12 to 19.
                if (header.getProtocolVersion() != PROTOCOL_VERSION) {
                    log.error("Version of request binary is not matched with decoder's: binary v{} vs. decoder v{}", header.getProtocolVersion(), PROTOCOL_VERSION);
                    return null;
                }

                //  body starts after the 12-byte header
                return decode(header, Arrays.copyOfRange(msg, RequestHeader.SIZE, msg.length));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        
        protected abstract String getProtocolPath();
        protected abstract byte[] toBodyBytes();
        
        public short getRequestNum()  { return header.requestNum; }
        public int   getClientNum()   { return header.clientNum; }
        public short getVersionNum()  { return header.versionNum; };
        public byte  getFeatureVersion()    { return header.getFeatureVersion(); }
        public byte  getProtocolVersion()   { return header.getProtocolVersion(); }
        
        /**
         * Example: a 30-byte body gives a 42-byte array, with 30 in bytes 8 to 11. The length
         * written is that of the freshly built body, not header.requestLen. The body is built
         * before any header byte is written, so an exception thrown while building it leaves no
         * partial header behind.
         */
        public byte[] toBytes()
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            try {
                byte[] bodyBytes = toBodyBytes();
                out.writeShort(header.versionNum);
                out.writeShort(header.requestNum);
                out.writeInt(header.clientNum);
                out.writeInt(bodyBytes.length);
                out.write(bodyBytes);
            } catch (IOException e) {
                // ByteArrayOutputStream does not throw on write, so this is only reached through
                // DataOutputStream's declared exception; whatever was written so far is still
                // returned.
                e.printStackTrace();
            }
            return bout.toByteArray();
        }
        
        /**
         * Reflects over getClass(), the concrete subclass, so only that subclass's own instance
         * fields appear and Request's header does not. A decoded ClientActivateReply for client 7
         * with code 1 and no stored length prints [C7-ClientActivateReply(1102) {"code":1 }].
         */
        @Override
        public String toString()
        {
            String reqName = getClass().getSimpleName();
            Field[] fields = getClass().getDeclaredFields();
            StringBuilder sb = new StringBuilder();
            // A ClientCreate built locally shows as C-2147483648, the Integer.MIN_VALUE
            // placeholder.
            long cn = header.clientNum;
            // The size shown adds the 12 header bytes, so a stored length of 30 prints as 42bytes.
            if(header.requestLen > 0)
            {
                sb.append(String.format("[C%d-%s(%d:%dbytes) {", cn, reqName, header.requestNum, header.requestLen + RequestHeader.SIZE));
            }
            else
            {
                sb.append(String.format("[C%d-%s(%d) {", cn, reqName, header.requestNum));
            }
            
            for(Field field : fields)
            {
                if(Modifier.isStatic(field.getModifiers()))
                {
                    continue;
                }
                
                // Needed to read private fields such as those of SessionIOUrlReply.
                field.setAccessible(true);
                String name = field.getName();
                Object value;
                try {
                    value = field.get(this);
                } catch (IllegalAccessException e) {
                    throw new KaleidoRuntimeException("Failed to parse request");
                }
                // Lists print their size after the name, e.g. "opQueuePacks[2]":[...].
                if(value instanceof List<?>)
                {
                    List<?> list = (List<?>) value;
                    sb.append(String.format("\"%s[%d]\":%s, ", name, list.size(), value));
                }
                else
                {
                    sb.append(String.format("\"%s\":%s, ", name, value));
                }
            }
            
            // Removes the ", " separator left after the last field before the closing brace is
            // appended.
            if(sb.length() > 0)
            {
                sb.delete(sb.length()-2, sb.length());
            }
            sb.append(" }]");
            return sb.toString();
        }

        public String getPath() {
            return getProtocolPath();
        }
    }

    /**
     * The first request a client sends, before it has a client number; it carries the client id,
     * the sync type and a JSON description of the sending JVM.
     */
    public static final class ClientCreate extends Request
    {
        /**
         * System property keys; each becomes a JSON key with dots turned into underscores, so
         * os.name is stored as os_name.
         */
        private static final String[] deviceInfo = new String[] {"os.name", "os.version", "os.arch", "user.country", "user.language", "java.version"};

        public final Cuid cuid;
        public final byte syncType;
        public final String sysInfo;

        /**
         * Takes sysInfo as given; fromBytes uses this form so the received JSON is kept unchanged.
         */
        public ClientCreate(Cuid cuid, byte syncType, String sysInfo)
        {
            super(CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;
            this.sysInfo = sysInfo;
        }

        /**
         * Builds sysInfo from the local JVM's properties plus the library name, library version,
         * protocol version and the initialized class name.
         */
        public ClientCreate(Cuid cuid, byte syncType)
        {
            super(CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;
            JsonObject obj = new JsonObject();
            for (String key : deviceInfo) { obj.addProperty(key.replace(".", "_"), System.getProperty(key)); }
            obj.addProperty("kaleido_library", Config.getLibrary());
            obj.addProperty("kaleido_library_version", Config.getSdkVersion());
            obj.addProperty("kaleido_protocol_version", Config.getProtocolVersion());
            obj.addProperty("java_init_class", KaleidoManager.getInitializedClassName());
            this.sysInfo = obj.toString();
        }

        /**
         * Reads cuid, syncType, then sysInfo, the order toBodyBytes writes them.
         */
        static ClientCreate fromBytes(byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);
            return new ClientCreate(
                    d.readCuid(),
                    d.readByte(),
                    d.readString()
            );
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(cuid);
            s.write(syncType);
            s.write(sysInfo);  //  system properties and library versions as JSON
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_CREATE;
        }
    }

    /**
     * Server's answer to ClientCreate: a result code, a creation time and the owner, with the new
     * client number in the header.
     */
    public static final class ClientCreateReply extends Request
    {
        /**
         * Error values differ from ClientActivateReply's: an invalid sync agent is -101 here but
         * -1 there.
         */
        public static class CODES
        {
            public static final byte OK = 1;
            public static final byte ERR_INVALID_SYNCAGENT = -101;
            public static final byte ERR_NOT_MATCHED_AUTHENTICATION = -102;
        }

        public final byte code;
        public final long createTime;
        public final Dtuid owner;

        public ClientCreateReply(int clientNum, byte code, long createTime, Dtuid owner)
        {
            super(PROTOCOL_VERSION, CLIENT_CREATE_REPLY, clientNum);
            this.code = code;
            this.createTime = createTime;
            this.owner = owner;
        }

        /**
         * The owner is optional on read: a body ending after createTime gives a null owner.
         */
        static ClientCreateReply fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);
            return new ClientCreateReply(
                    clientNum,
                    d.readByte(),
                    d.readLong(),
                    d.hasMore() ? d.readDtuid() : null
            );
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(code);
            s.write(createTime);

            // A null owner is written as Dtuid.nullOne, so the body always has the field, and
            // fromBytes, seeing more bytes, reads a Dtuid instead of producing null.
            if (owner != null)  s.write(owner);
            else                s.write(Dtuid.nullOne);

            return s.finish();
        }

        @Override
        protected String getProtocolPath() { return null; }
    }

    /**
     * Reactivates an existing client number, carrying the client id, the sync type and the owner;
     * every field is required on read.
     */
    public static final class ClientActivate extends Request
    {
        public final Cuid cuid;
        public final byte syncType;
        public final Dtuid owner;

        public ClientActivate(int clientNum, Cuid cuid, byte syncType, Dtuid owner)
        {
            super(CLIENT_ACTIVATE, clientNum);
            this.cuid = cuid;
            this.syncType = syncType;
            this.owner = owner;
        }

        static ClientActivate fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);
            return new ClientActivate(
                    clientNum,
                    d.readCuid(),
                    d.readByte(),
                    d.readDtuid()
            );
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(cuid);
            s.write(syncType);
            s.write(owner);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() { return Request.PATH_CLIENT_ACTIVATE; }
    }

    /**
     * Single result code. Unlike the other replies, getProtocolPath returns the activate path
     * rather than null.
     */
    public static final class ClientActivateReply extends Request
    {
        public static final class CODES
        {
            public static final byte OK = 1;
            public static final byte ERR_INVALID_SYNCAGENT = -1;
            public static final byte ERR_INVALID_CUID = -2;
            public static final byte ERR_NOT_MATCHED_CUID = -3;
            public static final byte ERR_NOT_MATCHED_OWNER = -4;
        }

        public final byte code;

        public ClientActivateReply(int clientNum, byte code)
        {
            super(PROTOCOL_VERSION, CLIENT_ACTIVATE_REPLY, clientNum);
            this.code = code;
        }
        static ClientActivateReply fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);
            return new ClientActivateReply(clientNum, d.readByte());
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(code);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() { return Request.PATH_CLIENT_ACTIVATE; }
    }

    /**
     * Carries only the header; toBodyBytes finishes an empty serializer, and fromBytes ignores the
     * body it is given.
     */
    public static final class ClientInactivate extends Request
    {
        public ClientInactivate(int clientNum)
        {
            super(CLIENT_INACTIVATE, clientNum);
        }

        static ClientInactivate fromBytes(int clientNum, byte[] body)
        {
            return new ClientInactivate(clientNum);
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            return s.finish();
        }

        @Override
        protected String getProtocolPath() { return Request.PATH_CLIENT_INACTIVATE; }
    }

    /**
     * Looks up a user by userId, optionally asking the server to create the user.
     */
    public static final class ClientUserQuery extends Request
    {

        @Override protected String getProtocolPath() { return Request.PATH_CLIENT_USER_QUERY; }

        public final String userId;
        public final boolean makeIfNotExist;

        public ClientUserQuery(int clientNum, String userId, boolean makeIfNotExist)
        {
            super(CLIENT_USER_QUERY, clientNum);
            this.userId = userId;
            this.makeIfNotExist = makeIfNotExist;
        }

        static ClientUserQuery fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);

            String userId = d.readString();
            // The flag is optional on read: a body holding only the userId decodes with
            // makeIfNotExist false.
            boolean makeIfNotExist = d.hasMore() ? d.readBoolean(): false;

            return new ClientUserQuery(clientNum, userId, makeIfNotExist);
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(userId);
            s.write(Boolean.valueOf(makeIfNotExist));
            return s.finish();
        }
    }

    /**
     * Reply carrying the user's Dtuid and the userId, read back in that order.
     */
    public static final class ClientUserQueryReply extends Request
    {
        @Override protected String getProtocolPath() { return null; }

        public final Dtuid uid;
        public final String userId;

        public ClientUserQueryReply(int clientNum, Dtuid uid, String userId)
        {
            super(PROTOCOL_VERSION, CLIENT_USER_QUERY_REPLY, clientNum);
            this.uid = uid;
            this.userId = userId;
        }

        static ClientUserQueryReply fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);
            return new ClientUserQueryReply(clientNum, d.readDtuid(), d.readString());
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(uid);
            s.write(userId);
            return s.finish();
        }
    }

    /**
     * Asks the server for a session URL; like ClientInactivate it has an empty body.
     */
    public static final class SessionIOUrlRequest extends Request
    {
        public SessionIOUrlRequest(int clientNum)
        {
            super(SESSION_IO_URL_REQUEST, clientNum);
        }
        static SessionIOUrlRequest fromBytes(int clientNum, byte[] body)
        {
            return new SessionIOUrlRequest(clientNum);
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            return s.finish();
        }

        @Override
        protected String getProtocolPath() { return Request.PATH_SESSION_IO_URL_REQUEST; }
    }

    /**
     * Unlike the other replies, the code is a short, with OK equal to 200. The fields are private
     * and exposed only through getters; toString still reads them through setAccessible.
     */
    public static final class SessionIOUrlReply extends Request
    {
        public static final class CODES
        {
            public static final short OK = 200;
            public static final short ERR_FAILURE = -1;
        }

        private short code;
        private String url;
        private String auth;
        private String webHookId;
        public SessionIOUrlReply(int clientNum, short code, String url, String auth, String webHookId)
        {
            super(PROTOCOL_VERSION, SESSION_IO_URL_REPLY, clientNum);
            this.code = code;
            this.url = url;
            this.auth = auth;
            this.webHookId = webHookId;
        }

        public short getCode() {
            return code;
        }

        public String getUrl() {
            return url;
        }

        public String getAuth() { return auth; }
        public String getWebHookId() { return webHookId; }

        /**
         * Reads code, url, auth, then webHookId; none is optional, so fromBytes needs all four in
         * the body.
         */
        static SessionIOUrlReply fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);

            return new SessionIOUrlReply(
                    clientNum,
                    d.readShort(),
                    d.readString(),
                    d.readString(),
                    d.readString()
            );
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(code);
            s.write(url);
            s.write(auth);
            s.write(webHookId);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() { return null; }
    }

    /**
     * Carries operation queue packs for one or more data objects under a single pushPullId; the
     * reply echoes the pushPullId.
     */
    public static final class ClientPushPull extends Request
    {
        public final int pushPullId;
        public final List<OpQueuePack> opQueuePacks;

        @Override protected String getProtocolPath() { return Request.PATH_CLIENT_PUSHPULL; }

        //  +------------------------------+
        //  |  pushPullId...............C |
        //  |  numOfOpQueuePack.........C |
        //  |  opQueuePacks[0]..........C |
        //  |  opQueuePacks[1]..........C |
        //  +------------------------------+

        public ClientPushPull(int clientNum, int pushPullId, List<OpQueuePack> opQueuePacks)
        {
            super(CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * Wraps the single pack in a new mutable list; separateRequests builds its per-pack
         * requests through this constructor.
         */
        public ClientPushPull(int clientNum, int pushPullId, OpQueuePack opQueuePack)
        {
            super(CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = new ArrayList<OpQueuePack>();
            this.opQueuePacks.add(opQueuePack);
        }

        /**
         * Each pack arrives as a length-prefixed byte array written by toBodyBytes from
         * opQueuePack.toBytes(); a count of 2 means two readByteArray calls. The count is trusted
         * as read.
         */
        static ClientPushPull fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);

            int pushPullId = d.readInt();
            int numOfOpQueuePack = d.readInt();
            List<OpQueuePack> opQueuePacks = new ArrayList<OpQueuePack>();
            for(int iOpQueuePack=0; iOpQueuePack < numOfOpQueuePack; iOpQueuePack++)
            {
                opQueuePacks.add(OpQueuePack.fromBytes(d.readByteArray()));
            }

            return new ClientPushPull(clientNum, pushPullId, opQueuePacks);
        }

        //  a lock is needed when any pack carries operations or a create/delete bit
        public boolean requireLock()
        {
            // With no packs the loop does nothing and the method returns false, as it does when
            // every pack has an empty queue and neither bit.
            for(OpQueuePack opQueuePack : opQueuePacks)
            {
                if(opQueuePack.getOpQueue().size() > 0 || opQueuePack.hasCreateBit() || opQueuePack.hasDeleteBit()) return true;
            }
            return false;
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(pushPullId);
            s.write(opQueuePacks.size());
            for(OpQueuePack opQueuePack : opQueuePacks) s.write(opQueuePack.toBytes());
            return s.finish();
        }

        /**
         * Keyed by each pack's Dtuid; when two packs have equal Dtuids, HashMap.put keeps the
         * later pack's checkpoint.
         */
        public Map<Dtuid, CheckPoint> getCheckPoints() {
            Map<Dtuid, CheckPoint> dtuidCheckPointMap = new HashMap<Dtuid, CheckPoint>();
            for (OpQueuePack opQueuePack : opQueuePacks) {
                dtuidCheckPointMap.put(opQueuePack.getDtuid(), opQueuePack.getCheckPoint());
            }

            return dtuidCheckPointMap;
        }

        /**
         * Splits the request into one request per pack, each keeping this client number and
         * pushPullId, keyed by the Dtuid's string form; a later pack with the same string replaces
         * an earlier one. The new requests get fresh headers with requestLen 0 and the configured
         * versions, not the received ones.
         */
        public Map<String, ClientPushPull> separateRequests()
        {
            Map<String, ClientPushPull> reqList = new HashMap<String, ClientPushPull>();

            for(OpQueuePack op : opQueuePacks)
            {
                ClientPushPull req = new ClientPushPull(this.getClientNum(), this.pushPullId, op);
                reqList.put(op.getDtuid().toString(), req);
            }

            return reqList;
        }
    }

    /**
     * Server's answer to ClientPushPull, carrying the same pushPullId and the packs to apply on
     * the client; its body layout matches ClientPushPull's.
     */
    public static final class ClientPushPullReply extends Request
    {
        public final int pushPullId;
        public final List<OpQueuePack> opQueuePacks;

        @Override protected String getProtocolPath() { return null; }

        public ClientPushPullReply(int clientNum, int pushPullId, List<OpQueuePack> opQueuePacks)
        {
            super(PROTOCOL_VERSION, CLIENT_PUSHPULL_REPLY, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * The list is an anonymous ArrayList subclass filled by an instance initializer; capturing
         * opQueuePack there requires the parameter to be effectively final.
         */
        public ClientPushPullReply(int clientNum, int pushPullId, OpQueuePack opQueuePack)
        {
            this(clientNum, pushPullId, new ArrayList<OpQueuePack>() {{
                add(opQueuePack);
            }});
        }

        static ClientPushPullReply fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);

            int pushPullId = d.readInt();
            int numOfOpQueuePack = d.readInt();
            List<OpQueuePack> opQueuePacks = new ArrayList<OpQueuePack>();
            for(int iOpQueuePack=0; iOpQueuePack < numOfOpQueuePack; iOpQueuePack++)
            {
                opQueuePacks.add(OpQueuePack.fromBytes(d.readByteArray()));
            }

            return new ClientPushPullReply(clientNum, pushPullId, opQueuePacks);
        }

        /**
         * Concatenates the packs of every queued reply, in queue iteration order, into one reply;
         * the given clientNum and pushPullId replace those of the parts. The queue is not drained,
         * its iterator is weakly consistent, so replies added during the loop may or may not be
         * included, and an empty queue gives a reply with no packs.
         */
        public static ClientPushPullReply unite(ConcurrentLinkedQueue<ClientPushPullReply> listPP, int clientNum, int pushPullId)
        {
            List<OpQueuePack> opQueuePacks = new ArrayList<OpQueuePack>();
            for(ClientPushPullReply pp : listPP)
            {
                for(OpQueuePack op : pp.opQueuePacks)
                {
                    opQueuePacks.add(op);
                }
            }

            return new ClientPushPullReply(clientNum, pushPullId, opQueuePacks);
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(pushPullId);
            s.write(opQueuePacks.size());
            for(OpQueuePack opQueuePack : opQueuePacks) s.write(opQueuePack.toBytes());
            return s.finish();
        }
    }

    /**
     * Server-initiated push of packs; unlike the push-pull messages, its body has no pushPullId
     * and starts directly with the pack count.
     */
    public static final class ServerPushOnly extends Request
    {
        public final List<OpQueuePack> opQueuePackMap;
        @Override protected String getProtocolPath() { return null; }

        /**
         * Starts with an empty mutable list for callers to fill before encoding.
         */
        public ServerPushOnly(int clientNum)
        {
            super(PROTOCOL_VERSION, SERVER_PUSHONLY, clientNum);
            this.opQueuePackMap = new ArrayList<OpQueuePack>();
        }

        public ServerPushOnly(int clientNum, List<OpQueuePack> opQueuePackMap)
        {
            super(PROTOCOL_VERSION, SERVER_PUSHONLY, clientNum);
            this.opQueuePackMap = opQueuePackMap;
        }

        /**
         * Same pack loop as ClientPushPull.fromBytes, without the leading pushPullId.
         */
        static ServerPushOnly fromBytes(int clientNum, byte[] body)
        {
            PrivDeserializer.Deserializer d = DeserializerBuilder.getDefault(body);
            int numOfOpQueuePack = d.readInt();
            List<OpQueuePack> opQueuePacks = new ArrayList<OpQueuePack>();
            for(int iOpQueuePack=0; iOpQueuePack < numOfOpQueuePack; iOpQueuePack++)
            {
                opQueuePacks.add(OpQueuePack.fromBytes(d.readByteArray()));
            }
            return new ServerPushOnly(clientNum, opQueuePacks);
        }

        @Override
        protected byte[] toBodyBytes()
        {
            PrivSerializer.Serializer s = SerializerBuilder.getDefault();
            s.write(opQueuePackMap.size());
            for(OpQueuePack opQueuePack : opQueuePackMap) s.write(opQueuePack.toBytes());
            return s.finish();
        }

        /**
         * Encodes the whole framed message, header included, not just the body.
         */
        public String encodeBase64()
        {
            return Base64.encodeBase64String(this.toBytes());
        }

        /**
         * The result is a framed message such as encodeBase64 produces, to be passed to
         * Request.decode(byte[]).
         */
        public static byte[] decodeBase64(String base64)
        {
            return PubBase64.decode(base64);
        }
    }
}
