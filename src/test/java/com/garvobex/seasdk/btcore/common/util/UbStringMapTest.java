/*
 * Parses JSON text through the shared Gson instance into a UbStringMap and checks its typed
 * getters. getString gives the JSON text of any primitive. getMap accepts either a nested object
 * or a string that holds one. getBoolean is true only for true or "true". An absent key gives
 * null, an empty map or false, depending on the getter.
 */
package com.garvobex.seasdk.btcore.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvobex.seasdk.btcore.common.util.http.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.junit.Test;

/**
 * How the game's JSON is read, as MainActivity reads it.
 */
public class UbStringMapTest {

    private static UbStringMap read(String json) {
        // The anonymous TypeToken subclass carries the full UbStringMap type into fromJson.
        return GsonUtil.getInstance().getGson().fromJson(json, new TypeToken<UbStringMap>() {
        }.getType());
    }

    @Test
    public void stringsKeepTheJsonTextOfNumbers() {
        UbStringMap map = read("{\"eventId\":12,\"price\":1.50,\"name\":\"a\",\"on\":true}");
        assertEquals("12", map.getString("eventId"));
        // The trailing zero survives, giving 1.50 rather than 1.5, so the value is the token text
        // and not a re-printed double.
        assertEquals("1.50", map.getString("price"));
        assertEquals("a", map.getString("name"));
        assertEquals("true", map.getString("on"));
        assertNull(map.getString("absent"));
    }

    @Test
    public void mapsComeFromObjectsOrStringsHoldingOne() {
        UbStringMap map = read("{\"properties\":{\"tab\":2,\"deep\":{\"x\":1}},\"extra\":\"{\\\"level\\\":3}\"}");
        // Values inside the nested map are text too: the number 2 becomes "2" and the inner object
        // becomes its compact JSON.
        assertEquals(Map.of("tab", "2", "deep", "{\"x\":1}"), map.getMap("properties"));
        // The escaped string value is itself parsed as a JSON object.
        assertEquals(Map.of("level", "3"), map.getMap("extra"));
        assertEquals(Map.of(), map.getMap("absent"));
    }

    @Test
    public void booleansAreTrueOnlyForTrue() {
        UbStringMap map = read("{\"a\":true,\"b\":\"true\",\"c\":false,\"d\":1}");
        assertTrue(map.getBoolean("a"));
        assertTrue(map.getBoolean("b"));
        assertFalse(map.getBoolean("c"));
        // The number 1 counts as false, so no truthy conversion applies.
        assertFalse(map.getBoolean("d"));
        assertFalse(map.getBoolean("absent"));
    }
}
