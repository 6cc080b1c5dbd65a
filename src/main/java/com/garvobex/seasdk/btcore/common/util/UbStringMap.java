package com.garvobex.seasdk.btcore.common.util;

import com.garvobex.seasdk.btcore.common.util.http.GsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object from the game, read as strings. Gson fills it through GsonUtil, which keeps
 * numbers as their JSON text.
 */
public class UbStringMap extends HashMap<String, Object> {

    /**
     * Null when absent; a number, boolean or nested value comes back as its JSON text.
     */
    public String getString(String key) {
        Object value = this.get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return GsonUtil.getInstance().getGson().toJson(value);
    }

    /**
     * A nested object, or a string holding one, with its values as strings; empty when absent.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getMap(String key) {
        Object value = this.get(key);
        UbStringMap nested = null;
        if (value instanceof Map) {
            nested = new UbStringMap();
            nested.putAll((Map<String, Object>) value);
        } else if (value instanceof String) {
            nested = GsonUtil.getInstance().getGson().fromJson((String) value, UbStringMap.class);
        }
        Map<String, String> result = new HashMap<>();
        if (nested != null) {
            for (String name : nested.keySet()) {
                result.put(name, nested.getString(name));
            }
        }
        return result;
    }

    /**
     * True for true or "true"; false when absent.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(String.valueOf(this.get(key)));
    }
}
