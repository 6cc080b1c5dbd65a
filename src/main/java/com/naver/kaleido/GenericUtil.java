/*
 * Converts values between the forms callers pass in, the forms held in storage, the forms handed
 * back, and a binary encoding. The value's runtime class is first checked against an allowed set,
 * then classified by FullGenericType.fromClass, and each method switches on that classification.
 * forStore and forReturn copy mutable values (Date, byte[], JSON) so caller and store never share
 * them. encode and decode must stay in step: each value is written as a one-byte type code
 * followed by its payload, and decode reads the code back to choose the reader.
 */
package com.naver.kaleido;

import static com.naver.kaleido.Config.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivGenericType.FullGenericType;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivTransform.Transform;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

class GenericUtil {

  /**
   * Classes refused by both permission checks, whether used as values or as keys.
   */
  private static final HashSet<Class<?>> inhibit =
      new HashSet<>(Arrays.asList(Short.class, Character.class, Float.class, Byte.class));

  /**
   * Shared by every method here for object-to-JSON conversion and for the JSON round trips.
   */
  static Gson gson = new Gson();
  static JsonParser parser = new JsonParser();

  /**
   * check permitable key class.
   */
  public static void checkPermitableKeyClass(Object o, final Class<?> k) {
    // Key types are stricter than value types: all arrays, Booleans, the inhibited wrappers and
    // anything classified as JSON are refused.
    if (k.isArray()) {
      throw new KaleidoRuntimeException("no array type class is allowed : " + k + (o == null ? "" : " (" + o + ")"));
    } else if (inhibit.contains(k) || Boolean.class == k || FullGenericType.fromClass(k) == FullGenericType.JSON) {
      throw new KaleidoRuntimeException("Integer, Long, Double, String, Byte[], Date class types are only allowed for the hash key : " + k + (o == null ? "" : "(" + o + ")"));
    }
  }

  /**
   * specify allowed class
   * <p>
   * Available: all primitive object and generic object for json
   * <p>
   * Not allowed: byte, short, char, float, and array.
   * - byte[] is allowed.
   */
  public static void checkPermitableClass(Object o, final Class<?> k) {
    // byte[] is the only array type that passes; a null o only changes the error message.
    if (k.isArray()) {
      if(k != byte[].class){
        throw new KaleidoRuntimeException("Except byte[], no array type class is allowed : " + k + (o == null ? "" : " (" + o + ")"));
      }
    } else if (inhibit.contains(k)) {
      throw new KaleidoRuntimeException("Short, Character, Float, and Byte class types are not allowed : " + k + (o == null ? "" : "(" + o + ")"));
    }
  }

  /**
   * transform input object to be stored
   * At the same time, check request object class Type
   */
  static Object forStore(final Object o) {
    Object result = null;

    if (o == null) {
      return null;
    }

    // Throws before any conversion, so a disallowed value never reaches storage.
    checkPermitableClass(o, o.getClass());

    FullGenericType type = FullGenericType.fromClass(o.getClass());

    switch (type) {
      case BOOLEAN:
      case INTEGER:
      case LONG:
      case DOUBLE:
      case STRING:        // as is
        // These types are immutable, so the caller's instance is kept without copying.
        result = o;
        break;
      case JSON:
      case OBJECT:
        // Serializing to JSON text and parsing it again yields a new JsonObject detached from the
        // caller's object.
        result = parser.parse(gson.toJson(o)).getAsJsonObject();
        break;
      case DATE:
        // Stored as a copy, so later changes the caller makes to its Date or array do not alter
        // the stored value.
        result = ((Date) o).clone();
        break;
      case BYTES:
        result = ((byte[]) o).clone();
        break;
    }

    return result;
  }

  /**
   * Builds a display form: bytes become a size label and a sanitized preview, longs get an "L"
   * suffix, JsonObjects become maps with big arrays summarized, and anything else goes through
   * forReturn.
   */
  static Object forPrint(final Object o, Class<?> c) {

    if (o == null) {
      return null;
    }

    FullGenericType type = FullGenericType.fromClass(o.getClass());
    if (type == FullGenericType.BYTES) {
      byte[] bytes = (byte[]) o;
      // Every character outside the kept set becomes '?', so binary data prints as a single line.
      String str = new String(bytes, UTF_8).replaceAll("[^가-힣xfe0-9a-zA-Z]", "?");
      // Above 129 characters, only the first and last 64 are kept; a 200-character string becomes
      // 64 + " ... " + 64 = 133 characters.
      if(str.length()>64*2+1){
        str = str.substring(0, 64) + " ... " + str.substring(str.length() - 64, str.length());
      }
      return Transform.humanReadableByteCount(bytes.length, false) + " binary[" + str + "]";

    } else if (type == FullGenericType.LONG) {
      // For example, 5L prints as "5L".
      return ((Long) o) + "L";

    }else if(type == FullGenericType.JSON && o instanceof JsonObject){
      JsonObject jo = ((JsonObject) o).deepCopy();
      // large arrays are replaced by their size
      for(Entry<String, JsonElement> e : jo.entrySet()){
        // Arrays with more than 64 elements are replaced in a copy, so the passed JsonObject
        // keeps them.
        if(e.getValue() instanceof JsonArray){
          JsonArray arr = (JsonArray) e.getValue();
          if(arr.size()>64){
            jo.addProperty(e.getKey(), Transform.humanReadableByteCount(arr.size(), false) + " array");
          }
        }
      }

      // The Gson map gives plain Java values, and each is passed back through forPrint using its
      // own class.
      Map<String, Object> map = gson.fromJson(jo, new TypeToken<Map<String, Object>>() {
      }.getType());
      for (String key : map.keySet()) {
        Object obj = map.get(key);
        if (obj != null) {
          obj = GenericUtil.forPrint(obj, obj.getClass());
          map.put(key, obj);
        } else {
          map.put(key, null);
        }
      }
      return map;

    } else {
      return GenericUtil.forReturn(o, c);

    }

  }


  /**
   * transform retrieved object into requested class
   */
  @SuppressWarnings("unchecked")
  static <V> V forReturn(final Object o, final Class<V> requestedClass) {

    if (o == null) {
      return null;
    }

    FullGenericType type = FullGenericType.fromClass(o.getClass());

    switch (type) {
      case BOOLEAN:
      case INTEGER:
      case LONG:
      case DOUBLE:
      case STRING:        // as is
        // Immutable types are returned as stored; requestedClass is not checked for them.
        return (V) o;

      case DATE:
        return (V) ((Date) o).clone();

      case BYTES:
        return (V) ((byte[]) o).clone();

      // Object requests get a fresh JsonObject parsed from the stored text; collections and maps
      // are returned unchanged; any other class is filled by Gson from the JSON text, and any
      // failure is reported as "Not compatible class".
      case JSON:
        try {
          if (requestedClass == Object.class) {
            return (V) gson.fromJson(o.toString(), JsonObject.class);
          } else if (o instanceof Collection || o instanceof Map) {
            return (V) o;
          } else {
            return (V) gson.fromJson(o.toString(), requestedClass);
          }
        } catch (Exception e) {
          throw new KaleidoRuntimeException("Not compatible class");
        }
      default:
        // Classifications with no case here, such as NULL, give null.
        return null;
    }

  }

  /**
   * Estimates the stored size: fixed widths for numbers, booleans and dates, and UTF-8 byte counts
   * for text, so "가a" counts 3 + 1 = 4.
   */
  static int getSizeInByte(final Object o) {
    if (o == null) {
      return 0;
    }

    checkPermitableClass(o, o.getClass());

    FullGenericType type = FullGenericType.fromClass(o.getClass());
    switch (type) {
      case BOOLEAN:
        return 1;
      case INTEGER:
        return 4;
      case LONG:
      case DATE:
        return 8;
      case DOUBLE:
        return 8;
      case STRING:
        return ((String) o).getBytes(UTF_8).length;
      case BYTES: {
        return ((byte[]) o).length;
      }
      case OBJECT:
        // Objects are measured by their Gson JSON text and JSON values by their toString text.
        return gson.toJson(o).getBytes(UTF_8).length;
      case JSON:
        return o.toString().getBytes(UTF_8).length;
    }
    return 0;
  }

  // encode and decode
  public static void encode(Serializer s, Object o) {

    if (o == null) {
      // A null is written as only the NULL code, with no payload.
      s.write(FullGenericType.NULL.code);
      return;
    }

    FullGenericType type = FullGenericType.fromClass(o.getClass());

    // The type code goes first so decode can pick the matching reader before the payload.
    s.write(type.code);
    switch (type) {
      case BOOLEAN:
        s.write((Boolean) o);
        break;
      case INTEGER:
        s.write((int) o);
        break;
      case LONG:
        s.write((long) o);
        break;
      case DOUBLE:
        s.write((double) o);
        break;
      case STRING:
        s.write((String) o);
        break;
      case BYTES:
        s.write((byte[]) o);
        break;
      case DATE:
        s.write((Date) o);
        break;
      case JSON:
        s.write((JsonObject) o);
        break;
    }
  }

  public static Object decode(Deserializer d) {
    // Reads the one-byte code encode wrote, then the payload in the same order.
    FullGenericType type = FullGenericType.fromCode(d.readByte());

    Object result = null;
    switch (type) {
      case BOOLEAN:
        result = d.readBoolean();
        break;
      case INTEGER:
        result = d.readInt();
        break;
      case LONG:
        result = d.readLong();
        break;
      case DOUBLE:
        result = d.readDouble();
        break;
      case STRING:
        result = d.readString();
        break;
      case BYTES:
        result = d.readByteArray();
        break;
      case DATE:
        result = d.readDate();
        break;
      case JSON:
        result = d.readJsonObject();
        break;
      case NULL:
        result = null;
        break;
    }
    return result;
  }
}
