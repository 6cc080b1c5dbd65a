/*
 * Holds the library's settings as static fields and moves them to and from JSON by reflection.
 * load reads a JSON object and hands it to setClass, which first walks the superclass chain, then
 * each non-enum nested class under the key of its simple name, and then copies each declared field
 * whose name matches a key through setField. dump goes the other way: writeClass emits one JSON
 * object per nested class, holding its non-final fields. Kaleido is the nested group that load and
 * dump reach, and its getters derive the request and push endpoints from the chosen environment.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config
 * <P/>
 * Configuration holder for Kaleido configurations.
 */
class Config {
    static final Logger log = LoggerFactory.getLogger(Config.class);

    public static final String MAX_PULL_SIZE = "MaxPullSize";

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String Library = "java";
    private static final String SdkVersion = "1.4.8";

    private static final Integer ProtocolVersion = 1;
    private static final Integer FeatureVersion = 1;
    private static final Integer MaxDataKeyLength = 256;
    private static final Integer MaxArraySize = 1024;
    /**
     * Not final, so a top-level "AllowedEpoch" key in a loaded file can replace it through
     * setClass.
     */
    private static Integer AllowedEpoch = 4;
    private static String PlatformId = "kaleido-java";

    public static Integer getProtocolVersion() {
        return ProtocolVersion;
    }

    public static Integer getFeatureVersion() {
        return FeatureVersion;
    }

    public static Integer getMaxDataKeyLength() {
        return MaxDataKeyLength;
    }

    public static Integer getMaxArraySize() {
        return MaxArraySize;
    }

    public static Integer getAllowedEpoch() {
        return AllowedEpoch;
    }

    /**
     * Returns the first of AllowedEpoch consecutive epochs that end at syncEpoch: with syncEpoch
     * 10 and AllowedEpoch 4 it gives 10 - 4 + 1 = 7, so the window is 7 to 10.
     */
    public static Integer getAllowedEpoch(int syncEpoch) {
        return syncEpoch - AllowedEpoch + 1;
    }

    public static String getPlatformId() {
        return PlatformId;
    }

    public static void setPlatformId(String platformId) {
        PlatformId = platformId;
    }

    /**
     * Converts one JSON value to the field's declared type and stores it. The fields are static,
     * so cls only serves as the ignored receiver of Field.set.
     */
    @SuppressWarnings("all")
    private static void setField(Class cls, Field f, JsonElement elem) throws IllegalAccessException {
        boolean accessible = f.isAccessible();
        f.setAccessible(true);

        Class<?> clazz = f.getType();
        // An absent key never reaches here, because setClass filters it out, but an explicit JSON
        // null clears the field to null.
        if (elem != null && !elem.isJsonNull()) {
            if (clazz.equals(String.class)) {
                f.set(cls, elem.getAsString());

            } else if (clazz.equals(String[].class)) {
                // Each element is read with getAsString, so ["a", 1] becomes {"a", "1"}.
                String[] array = new String[elem.getAsJsonArray().size()];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = elem.getAsJsonArray().get(i).getAsString();
                }
                f.set(cls, array);

            } else if (clazz.equals(Integer.class)) {
                f.set(cls, elem.getAsInt());

            } else if (clazz.equals(Boolean.class)) {
                f.set(cls, elem.getAsBoolean());

            } else if (clazz.equals(JsonObject.class)) {
                f.set(cls, elem.getAsJsonObject());
            } else if (clazz.equals(EnvironmentInformation.class)) {
                try {
                    Gson gson = new Gson();
                    // The nested object is bound by Gson through EnvironmentInformation's field
                    // names, so its keys are spelled like "RequestHost".
                    f.set(cls, gson.fromJson(elem.getAsJsonObject(), EnvironmentInformation.class));
                } catch (JsonSyntaxException ex) {
                    throw new KaleidoRuntimeException("EnvironmentInfo is malformed. " + ex);
                }

            } else {
                try {

                    // Any other type needs a static method named "set" plus the exact field name,
                    // taking a JsonElement, on the same class. It is invoked with a null receiver,
                    // so it must be static, and any failure to find or run it becomes the
                    // IllegalArgumentException below.
                    Method m = cls.getDeclaredMethod("set" + f.getName(), JsonElement.class);
                    m.invoke(null, elem);

                } catch (Exception e) {
                    throw new IllegalArgumentException("Unsupported configurable type: " + cls.getName() + ", " + f.getName());
                }

            }
        } else {
            f.set(cls, null);
        }

        f.setAccessible(accessible);
    }

    /**
     * With strict false, a key missing from json leaves that field or group at its current
     * default. With strict true, the first missing key throws.
     */
    protected static void setClass(Class cls, JsonObject json, boolean strict) throws IllegalAccessException {
        if (cls == null || json == null)
            return;
        // Superclass settings are applied before this class's own, so an equal key declared here
        // is written last and wins.
        setClass(cls.getSuperclass(), json, strict);

        Class[] ic = cls.getDeclaredClasses();
        for (Class i : ic) {
            if (!i.isEnum()) {
                JsonElement elem = json.get(i.getSimpleName());

                if (elem == null && strict) {
                    throw new IllegalAccessException("Could not found KEY: " + cls.getSimpleName() + "." + i.getSimpleName());
                }
                // A missing nested object reaches the recursive call as null and returns at the
                // guard above. For {"Kaleido": {"Timeout": 5000}}, this call sets Kaleido.Timeout
                // to 5000.
                setClass(i, (JsonObject) elem, strict);
            }
        }

        Field[] fc = cls.getDeclaredFields();
        for (Field f : fc) {
            // Keys match field names exactly and by case, so "timeout" would not set Timeout.
            JsonElement elem = json.get(f.getName());

            if (elem != null) {
                setField(cls, f, elem);
            } else if (strict) {
                throw new IllegalAccessException("Could not found KEY: " + cls.getSimpleName() + "." + f.getName());
            }
        }
    }

    /**
     * The string is tried first as a URL. A plain path such as "/kaleido.json" throws
     * MalformedURLException, an IOException, and is then looked up as a class-path resource
     * relative to cls.
     */
    public static void load(Class cls, String resourceFile) {
        if (resourceFile == null)
            return;

        InputStream is = null;
        try {
            URL url = new URL(resourceFile);
            is = url.openStream();
        } catch (IOException e) {
            is = cls.getResourceAsStream(resourceFile);
        }

        if (is == null) {
            log.error("[KALEIDO] Could not loaded '{}' resource.", resourceFile);
            throw new IllegalArgumentException("Could not loaded a resource: " + resourceFile);
        }

        // Try-with-resources closes the stream whether or not parsing succeeds. Reflection and I/O
        // failures are rethrown with the resource name attached.
        try (InputStream in = is) {
            Config.load(cls, in);
        } catch (IllegalAccessException | IOException e) {
            throw new IllegalArgumentException("Could not be loadable: " + resourceFile, e);
        }
    }

    public static void load(Class cls, InputStream is) throws UnsupportedEncodingException, IllegalAccessException {
        if (is == null)
            return;

        JsonParser parser = new JsonParser();
        // The text is decoded as UTF-8, and the top-level value is cast to an object. Loading is
        // always non-strict here.
        JsonObject config = (JsonObject) parser.parse(new InputStreamReader(is, "UTF-8"));

        setClass(cls, config, false);
    }

    /**
     * Writes only the nested classes of cls and of its superclasses, each as a named object
     * holding that class's fields and then its own nested classes. This is the shape that setClass
     * reads back.
     */
    @SuppressWarnings("unchecked")
    private static void writeClass(JsonWriter jw, Class cls) throws IOException {
        if (cls == null || jw == null)
            return;
        writeClass(jw, cls.getSuperclass());

        Class[] ic = cls.getDeclaredClasses();
        for (Class i : ic) {
            if (!i.isEnum()) {
                jw.name(i.getSimpleName());
                jw.beginObject();

                Field[] fields = i.getDeclaredFields();
                for (Field f : fields) {
                    boolean accessible = f.isAccessible();
                    f.setAccessible(true);

                    // Final fields such as MinPullOperationSize are skipped, so constants never
                    // appear in a dump.
                    if ((f.getModifiers() & Modifier.FINAL) != Modifier.FINAL) {
                        try {
                            jw.name(f.getName());

                            if (f.getType().equals(String.class)) {
                                // A null String field is written as a JSON null.
                                jw.value((String) f.get(i));
                            } else if (f.getType().equals(String[].class)) {
                                jw.beginArray();
                                for (String str : (String[]) f.get(i))
                                    jw.value(str);
                                jw.endArray();
                            } else if (f.getType().equals(Integer.class)) {
                                jw.value((Integer) f.get(i));
                            } else if (f.getType().equals(Boolean.class)) {
                                jw.value(((Boolean) f.get(i)).booleanValue());
                            } else if (f.getType().equals(JsonObject.class)) {
                                Streams.write(((JsonObject) f.get(i)), jw);
                            } else if (f.getType().equals(int[].class)) {
                                jw.beginArray();
                                for (int n : (int[]) f.get(i))
                                    jw.value(n);
                                jw.endArray();
                            } else if (f.getType().equals(EnvironmentInformation.class)) {
                                Gson gson = new Gson();
                                // The environment block is written as a nested object (null when
                                // unset), the form that setField reads back.
                                jw.jsonValue(gson.toJson(f.get(i)));

                            } else {
                                try {
                                    // As a fallback for other types, a static getter named "get"
                                    // plus the field name is called, and its toString is written
                                    // as a JSON string.
                                    Method m = i.getDeclaredMethod("get" + f.getName());
                                    jw.value(m.invoke(null).toString());

                                } catch (Exception e) {
                                    log.error("Failed to parse configuration. ", e);
                                    throw new IllegalArgumentException("Unsupported configurable type!. ");
                                }
                            }
                        } catch (IllegalAccessException e) {
                        }

                        f.setAccessible(accessible);
                    }
                }
                writeClass(jw, i);

                jw.endObject();
            }
        }
    }

    /**
     * Wraps the output in one top-level object indented by two spaces. It flushes the writer but
     * leaves it open, so the caller keeps ownership of out.
     */
    public static void dump(Class cls, Writer out) throws IOException {
        JsonWriter jw = new JsonWriter(out);
        jw.setIndent("  ");

        jw.beginObject();
        writeClass(jw, cls);
        jw.endObject();
        jw.flush();
    }

    public static String getLibrary() {
        return Library;
    }

    public static String getSdkVersion() {
        return SdkVersion;
    }

    /**
     * Kaleido normal parameter setting class
     */
    @SuppressWarnings("unused")
    public static class Kaleido {
        /**
         * Each field name here is the JSON key under "Kaleido" that load sets and dump writes.
         */
        private static String Environment;
        private static EnvironmentInformation EnvironmentInfo;
        private static final Integer MinPullOperationSize = 5;
        private static final Integer MaxPullOperationSize = 10000;
        private static Integer Timeout = 10000;
        private static Boolean InMemoryStorage = false;
        private static Integer MaxLocalBuffer = 3000;
        private static Integer InitialRetrialDelay = 3000;
        private static Integer MaxRetrialDelay = 60000;
        private static String ApiGwConsumerId = "kaleido";
        /**
         * 10 * 1024 * 1024 = 10485760 bytes.
         */
        private static Integer CapacityLimit = 10 * 1024 * 1024;

        //default thread pool size
        private static Integer MaxExecutors = Runtime.getRuntime().availableProcessors();

        public static String getEnvironment() {
            return Environment;
        }

        public static void setEnvironment(String environment) {
            Environment = environment;
        }

        /**
         * A null Environment, or "dev" in any case, selects the dev preset, and "real" selects the
         * real preset. Any other value needs EnvironmentInfo to be set and to pass validateFields.
         * For example, Environment "staging" with no EnvironmentInfo throws IllegalStateException.
         */
        public static EnvironmentInformation getEnvironmentInfo() {
            if (Environment == null || Environment.toLowerCase().equals("dev"))
                return EnvironmentInformation.getDevEnvInfo();
            if (Environment.toLowerCase().equals("real"))
                return EnvironmentInformation.getRealEnvInfo();

            if (EnvironmentInfo == null)
                throw new IllegalStateException("Build configuration is not properly set. Set 'Environment' field as either 'real' or 'dev'");

            EnvironmentInfo.validateFields();

            return EnvironmentInfo;
        }

        public static void setEnvironmentInfo(EnvironmentInformation envInfo) {
            EnvironmentInfo = envInfo;
        }

        static String getRequestURL() {
            EnvironmentInformation envInfo = getEnvironmentInfo();

            String requestURL = envInfo.getRequestPort() == 443 ?
                    String.format("https://%s:%d", envInfo.getRequestHost(), envInfo.getRequestPort()) :
                    String.format("http://%s:%d", envInfo.getRequestHost(), envInfo.getRequestPort());

            requestURL += envInfo.getRequestAddressFormat();

            return requestURL;
        }

        static String getPushURL() {
            EnvironmentInformation envInfo = getEnvironmentInfo();

            // This follows the same rule as getRequestURL, but with the WebSocket schemes wss and
            // ws.
            String pushURL = envInfo.getPushPort() == 443 ?
                    String.format("wss://%s:%d", envInfo.getPushHost(), envInfo.getPushPort()) :
                    String.format("ws://%s:%d", envInfo.getPushHost(), envInfo.getPushPort());

            pushURL += envInfo.getPushAddressFormat();
            return pushURL;
        }
        public static int getMaxPullOperationSize() {
            return MaxPullOperationSize;
        }

        public static int getMinPullOperationSize() {
            return MinPullOperationSize;
        }

        static Integer getTimeout() {
            return Timeout;
        }

        public static void setTimeout(int timeout) {
            Timeout = timeout;
        }

        static Boolean getInMemoryStorage() {
            return InMemoryStorage;
        }

        public static void setInMemoryStorage(boolean inMemoryStorage) {
            InMemoryStorage = inMemoryStorage;
        }

        static Integer getMaxLocalBuffer() {
            return MaxLocalBuffer;
        }

        public static void setMaxLocalBuffer(int maxLocalBuffer) {
            MaxLocalBuffer = maxLocalBuffer;
        }

        static Integer getInitialRetrialDelay() {
            return InitialRetrialDelay;
        }

        static Integer getMaxRetrialDelay() {
            return MaxRetrialDelay;
        }

        public static String getApiGwConsumerId() {
            return ApiGwConsumerId;
        }

        public static void setApiGwConsumerId(String apiGwConsumerId) {
            ApiGwConsumerId = apiGwConsumerId;
        }

        public static Integer getCapacityLimit() {
            return CapacityLimit;
        }

        public static void setCapacityLimit(int capacityLimit) {
            CapacityLimit = capacityLimit;
        }

        public static Integer getMaxExecutors() {
            return MaxExecutors;
        }

        public static void setMaxExecutors(Integer executors) {
            MaxExecutors = executors;
        }
    }
}
