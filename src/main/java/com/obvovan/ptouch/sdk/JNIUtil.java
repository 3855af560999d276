/*
 * Converts between JSON text and Java objects by reflection, in both directions. On the way in,
 * the public deserializers check the text's shape and hand it to private workers. The workers
 * build an instance through its no-argument constructor and fill each non-static declared field
 * from the matching JSON key, recursing into nested objects. Scalar values go through getInstance,
 * which also maps numeric IDs to enum constants. On the way out, JSONSerializeValue walks maps,
 * lists, arrays, scalars, enums, dates and plain objects into a StringBuilder. A field-name alias
 * map is shared by both directions, and an alias of "" drops that field.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class JNIUtil
{
  /**
 * @brief JSONObject形式のstring → Class変換
 *
 * @see JSONArrayDeserialize
 *
 * @param clazz (Class型)
 * @param json (json文字列)
 * @param fieldAlias ([Java側フィールド名 : json側フィールド名]Mapオブジェクト) nullにした場合、javaフィールド名がそのままjsonフィールド名として扱われる
 * @return (JSON → Enum/Class変換)したオブジェクト
 */
    public static <T> T JSONObjectDeserialize(Class<T> clazz, String json, Map<String, String> fieldAlias) throws JSONException {
          // The text is parsed here only as a test and parsed again by the worker. Reflection
          // failures make the worker log and return null, so callers must expect null as well as
          // JSONException.
          if (!isJSONObject(json)) {
              throw new JSONException("JSONDeserialize: json is not JSONObject");
          }
        return JSONObjectDeserialize_(clazz, null, json, fieldAlias);
    }
    /**
      * @brief JSONObject形式のstring → Class変換
      *
      * @see JSONArrayDeserialize
      *
      * @param clazz (Class型)
      * @param genericsType (ジェネリクスの型を変数として使用する場合に必要となる) 不要な場合はnullでもよい ex.) LinkedList<String> -> new Class<?>[]{String.class}
      * @param json (json文字列)
      * @param fieldAlias ([Java側フィールド名 : json側フィールド名]Mapオブジェクト) nullにした場合、javaフィールド名がそのままjsonフィールド名として扱われる
      * @return (JSON → Enum/Class変換)したオブジェクト
      */
    public static <T> T JSONObjectDeserialize(Class<T> clazz, Class<?>[] genericsType, String json, Map<String, String> fieldAlias) throws JSONException {
          if (!isJSONObject(json)) {
              throw new JSONException("JSONDeserialize: json is not JSONObject");
          }
        return JSONObjectDeserialize_(clazz, genericsType, json, fieldAlias);
    }

/**
 * @brief JSONArray形式のstring → Class変換
 *
 * @see JSONObjectDeserialize
 *
 * @param elementClazz
 * @param json
 * @param fieldAlias ([Java側フィールド名 : json側フィールド名]Mapオブジェクト) nullにした場合、javaフィールド名がそのままjsonフィールド名として扱われる
 * @return (JSON → Enum/Class変換)したオブジェクトのList
 */
    public static <T> ArrayList<T> JSONArrayDeserialize(Class<T> elementClazz, String json, Map<String, String> fieldAlias) throws JSONException
    {
        if (!isJSONArray(json))
        {
            throw new JSONException("JSONDeserialize: json is not JSONArray");
        }
        // Nested arrays and missing keys raise JSONException, which propagates. Reflection
        // failures yield null instead of a partial list.
        return JSONArrayDeserialize_(elementClazz, json, fieldAlias);
    }

/**
 * @brief jsonをJavaクラス変数へ変換する関数
 * @param clazz クラス型
 * @param json  JSON文字列
 * @param fieldAlias java側フィールド名に対するjson側フィールド名の対応付け. 空文字に対応付けたフィールドはスキップされる

 * @param genericsType (ジェネリクスの型を変数として使用する場合に必要となる) 不要な場合はnullでもよい ex.) LinkedList<String> -> new Class<?>[]{String.class}
 *
 * @return Class型にデシリアライズされたjson
 */
	private static <T> T JSONObjectDeserialize_(Class<T> clazz, Class<?>[] genericsType, String json, Map<String, String> fieldAlias) throws JSONException
    {
        JSONObject main = new JSONObject(json);
        try
        {
            // This is true for Map itself and for any supertype of Map, including Object.
            // genericsType must then hold the key class at index 0 and the value class at index 1;
            // with null the result is null.
            if (clazz.isAssignableFrom(Map.class)) {
                if (genericsType == null) {
                    return null;
                }
                Class<?> keyclass = genericsType[0];
                Class<?> valueclass = genericsType[1];
                Map<?, ?> map = createMap(keyclass, valueclass);
                for (Iterator<String> itr = main.keys(); itr.hasNext(); ) {
                    String key = itr.next();
                    Object value = main.get(key);
                    // JSON keys are always strings, so getInstance converts them, e.g. "3" becomes
                    // 3 for an Integer key class. putMap drops, with a log, any pair whose
                    // converted key or value does not fit the classes, such as a nested object
                    // under a String value class.
                    putMap(map, keyclass, valueclass, getInstance(keyclass, key), getInstance(valueclass, value));
                }
                return (T) map;
            }

            Field[] fields = clazz.getDeclaredFields();
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Making the constructor accessible lets a private no-argument constructor be used; a
            // class without one ends in NoSuchMethodException and a null result.
            constructor.setAccessible(true);
            T instance = constructor.newInstance();

            final int size = fields.length;
            int generics_index = 0;
            for (int i = 0; i < size; i++)
            {
                Field field = fields[i];
                // Static fields and fields whose names start with "$" are never read from JSON.
                if (Modifier.isStatic(field.getModifiers())
                  || field.getName().startsWith("$")
                ) {
                    continue;
                }

                Class<?> fieldClass = field.getType();

                // ジェネリクスの型を変数として参照する場合はgenericsTypeからデシリアライズ先の型を特定する
                Type genericType = field.getGenericType();
                // Each field typed by a type variable takes the next genericsType entry, in the
                // order getDeclaredFields returns the fields. If entries run out, the exception
                // below is caught further down and the whole result becomes null.
                if (genericType instanceof TypeVariable<?>) {
                    if (genericsType != null && genericsType.length > generics_index) {
                        fieldClass = genericsType[generics_index];
                        generics_index++;
                    } else {
                        throw new ArrayIndexOutOfBoundsException(
                          "The contents of the \"genericsType\" array are too few or null.");
                    }
                }

                field.setAccessible(true);
                String key = field.getName();
                if (fieldAlias != null) {
                    // An alias is used only if the JSON actually has the aliased name; otherwise
                    // the Java name is looked up. main.get throws JSONException when neither key
                    // exists, and that exception propagates.
                    if (fieldAlias.containsKey(key) && main.has(fieldAlias.get(key))) {
                        key = fieldAlias.get(key);
                    }
                    // The check uses the key as it stands after the step above. A field aliased to
                    // "" normally keeps its Java name there, still maps to "", and so is skipped.
                    if (fieldAlias.containsKey(key) && Objects.requireNonNull(fieldAlias.get(key)).isEmpty()) {
                        continue;
                    }
                }
                Object value = main.get(Objects.requireNonNull(key));
                if (value instanceof JSONObject) {
                    Class<?>[] types = null;
                    // Type arguments of a parameterized field become the genericsType of the
                    // recursive call. For example, Map<String, List<Integer>> passes
                    // {String.class, List.class}.
                    if (genericType instanceof ParameterizedType) {
                        Type[] fieldActualType = ((ParameterizedType) genericType).getActualTypeArguments();
                        types = new Class[fieldActualType.length];
                        for (int j=0; j<fieldActualType.length; j++) {
                            // A wildcard stands for its bound and a parameterized argument for its raw class.
                            Type argument = fieldActualType[j];
                            if (argument instanceof WildcardType) argument = ((WildcardType) argument).getUpperBounds()[0];
                            if (argument instanceof ParameterizedType) argument = ((ParameterizedType) argument).getRawType();
                            types[j] = argument instanceof Class<?> ? (Class<?>) argument : Object.class;
                        }
                    }
                    field.set(instance, JSONObjectDeserialize_(fieldClass, types, value.toString(), fieldAlias));
                } else if (value instanceof JSONArray) {
                    // The field receives an ArrayList of raw JSON values whatever its declared
                    // element type. Nested objects and arrays are stored as their JSON text, e.g.
                    // [1,{"a":2}] gives [1, "{\"a\":2}"].
                    ArrayList<Object> newList = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) value;
                    for (int j = 0; j < jsonArray.length(); j++) {
                        Object obj = jsonArray.get(j);
                        if (obj instanceof JSONObject) {
                            newList.add(obj.toString());
                        } else if (obj instanceof JSONArray) {
                            newList.add(obj.toString());
                        } else {
                            newList.add(obj);
                        }
                    }
                    field.set(instance, newList);
                } else if (value == JSONObject.NULL) {
                    // For a primitive field, Field.set rejects null with IllegalArgumentException,
                    // which is caught below, so the whole result is null.
                    field.set(instance, null);
                } else {
                    field.set(instance, getInstance(fieldClass, value));
                }
            }
            return instance;
        } catch (IllegalAccessException | NoSuchMethodException | ArrayIndexOutOfBoundsException | InstantiationException
                 | InvocationTargetException e) {
            // Each reflection failure is logged and the method falls through to return null.
            // JSONException is not caught and reaches the caller.
            Log.e("JSONDeserialize", String.valueOf(e.getMessage()));
            if(e instanceof NoSuchMethodException) {
                Log.e("JSONDeserialize", "Maybe there is no default constructor.");
                Log.e("JSONDeserialize", "Maybe enum class does not have (@JvmStatic)valueFromID method.");
            }
        } catch (IllegalArgumentException e) {
            Log.e("JSONDeserialize", e.getMessage());
            Log.e("JSONDeserialize", "Maybe format is not matched.");
        } catch (NoSuchFieldException e) {
            Log.e("JSONDeserialize", e.getMessage());
            Log.e("JSONDeserialize", "Maybe enum class does not have \"id\" field.");
        }
        return null;
    }
	private static <T> ArrayList<T> JSONArrayDeserialize_(Class<T> elementClazz, String json, Map<String, String> fieldAlias) throws JSONException
	{
		JSONArray main = new JSONArray(json);
		ArrayList<T> list = new ArrayList<>();
		try
		{
			for(int i = 0; i < main.length(); i++)
			{
				Object value = main.get(i);
				if (value instanceof JSONObject) {
					// Object elements are deserialized without generic type arguments, so element
					// classes that need genericsType cannot be filled here.
					list.add(JSONObjectDeserialize_(elementClazz, null, value.toString(), fieldAlias));
				} else if (value instanceof JSONArray) {
					throw new JSONException("JSONArrayDeserialize: ArrayList of ArrayList is not implemented");
				} else {
					// Scalars are converted by getInstance, e.g. "7" becomes 7 when elementClazz
					// is Integer.
					list.add((T)getInstance(elementClazz, value));
				}
			}
			return list;
		} catch ( IllegalAccessException
			    | NoSuchMethodException
			    | InvocationTargetException e) {
            Log.e("JSONDeserialize", String.valueOf(e.getMessage()));
            if(e instanceof NoSuchMethodException) {
                Log.e("JSONDeserialize", "Maybe there is no default constructor.");
                Log.e("JSONDeserialize", "Maybe enum class does not have (@JvmStatic)valueFromID method.");
            }
        } catch (NoSuchFieldException e) {
            Log.e("JSONDeserialize", e.getMessage());
            Log.e("JSONDeserialize", "Maybe enum class does not have \"id\" field.");
		}
		return null;
	}

/**
 * @brief T型のクラスのインスタンスを生成する
 * @param clazz クラス型
 * @param v インスタンスの値
 * @return (Class&Enum)T型のインスタンス
 */
	private static <T> Object getInstance(Class<T> clazz, Object v)
			throws JSONException, NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if (clazz.isEnum()) {
			Integer value = getInteger(clazz, v);
			if (value == null)
				return null;

			String methodName_valueFromID = "valueFromID";
			// valueFromIDが実装されているかどうか確認する
			Optional<Method> method_valueFromID = Arrays.asList(clazz.getDeclaredMethods()).stream()
				    .filter(m -> m.getName() == methodName_valueFromID)
				    .findFirst();
			boolean hasValueFromIDMethod = method_valueFromID.isPresent();
			if (hasValueFromIDMethod)
			{
				// valueFromID is looked up with an int parameter and invoked statically with the
				// converted ID.
				Method serializer_method = clazz.getDeclaredMethod(methodName_valueFromID, int.class);
				serializer_method.setAccessible(true);
				return ((Enum)serializer_method.invoke(null, value));
			}

			// Without valueFromID, each constant's int field "id" is compared with the value. A
			// missing field throws NoSuchFieldException, which the caller catches and turns into
			// null.
			Field id_field = clazz.getDeclaredField("id");
			id_field.setAccessible(true);
			T[] constants = clazz.getEnumConstants();
			if (constants == null)
				return null;

			for (T t : constants)
			{
				long id = id_field.getInt(t);
				if (value.longValue() == id) {
					return t;
				}
			}
            Log.e("JSONDeserialize", String.format("Enum %s ID Not Match:%d",
                clazz.getName(), value.longValue()));

			// When no ID matches, the last declared constant is returned. For example, constants
			// with ids 0, 1 and -1 map value 5 to the third one.
			return clazz.getEnumConstants()[clazz.getEnumConstants().length -1];
		}
		else if (clazz == Date.class) {
            // A number is read as milliseconds since the epoch; any other value gives Date(0)
            // after a log.
            if(v instanceof Number) {
                return new Date(((Number)v).longValue());
            }
            Log.e("JSONDeserialize", "Failed to serialize of Date.");
            return new Date(0);
		}
		else if(clazz == int.class || clazz == Integer.class)
		{
			Integer value = getInteger(clazz, v);
			// An unconvertible value becomes 0 rather than null, even for an Integer target.
			return value == null ? 0 : value;
		}
		else if(clazz == long.class || clazz == Long.class)
		{
			if(v instanceof Number) {
				return ((Number)v).longValue();
			}
			// JSON keys are always strings, so "3" becomes 3 for a Long key, as for an Integer key.
			if(v instanceof String) {
				try {
					return Long.parseLong((String)v);
				} catch (NumberFormatException ignored) {
				}
			}
            Log.e("JSONDeserialize", "Failed to serialize of long.");
            return 0L;
		}
		else
		{
			// Every other class gets the JSON value unchanged, e.g. a String, Boolean or Double as
			// org.json produced it.
			return v;
		}
	}

	private static <T> Integer getInteger(Class<T> clazz, Object v)
	{
		// Wider numbers are narrowed with intValue, so 2.9 gives 2 and 4294967297L gives 1. A
		// string that does not parse gives null after a log.
		if(v instanceof Integer) return (Integer) v;
		else if(v instanceof Long) return ((Long) v).intValue();
		else if (v instanceof Number) return ((Number)v).intValue();
		else if (v instanceof String) {
			try {
				return Integer.parseInt((String)v);
			} catch (NumberFormatException e) {
				Log.e("JSONDeserialize", e.getMessage());
			}
        } else {
            Log.e("JSONDeserialize",
                String.format("Logic Error : Tried to convert %s to %s", v.toString(), clazz.getName()));
        }
		return null;
	}

/**
 * @brief ジェネリクスの型を引数にMapオブジェクトを生成する
 * @param keyclass 型
 * @param valueclass 型
 * @return keyclass,valueclassをそれぞれkey,valueの型として持つHashMap
 */
	private static Map<?, ?> createMap(Class<?> keyclass, Class<?> valueclass) {
		// The result is always an empty HashMap. Type safety for its entries comes only from
		// putMap's isInstance checks.
		return new HashMap<>();
	}

/**
 * @brief Map型の変数に要素を追加するメソッド。Class<T>やClass<U>を型引数ではなくそのまま変数として渡したい場合に使用する。
 * @param map Mapオブジェクト
 * @param keyclass 型
 * @param valueclass 型
 */
	private static <K,V> void putMap(Map<?, ?> map, Class<K> keyclass, Class<V> valueclass, Object keyinstance, Object valueinstance)
	{
		// Primitive classes such as int.class never match isInstance, so map types must be given
		// as wrapper classes.
		if (keyclass.isInstance(keyinstance) && valueclass.isInstance(valueinstance)) {
			((Map<K,V>) map).put(keyclass.cast(keyinstance), valueclass.cast(valueinstance));
		} else {
            Log.e("JSONDeserialize",
                String.format("Logic Error : Failed to put map (%s , %s) ", keyclass.getName(), valueclass.getName()));
        }
	}

    private static boolean isJSONObject(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    private static boolean isJSONArray(String json) {
        try {
            new JSONArray(json);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    } 	

	/**
	 * The bytes are decoded with the platform default charset. One trailing NUL character is
	 * removed, so "ab\0" gives "ab" but "ab\0\0" gives "ab\0". Null input gives null through the
	 * catch.
	 */
	public static String SafeNewStringUTF(byte[] bytes)
 	{
 		String lastString = null;
 		try
 		{
 			String retStr = new String(bytes);
 			int cnt = retStr.length();
 			if (cnt > 0)
 			{
 				char lastch = retStr.charAt(cnt - 1);
 			   	if (lastch == (char)0)
 			   	{
 			   		lastString = retStr.substring(0, cnt - 1);
 			   	}
 			   	else
 			   	{
 			   		lastString = retStr;
 			   	}
 			}
 			else
 			{
 			   lastString = new String(bytes);
 			}
 		}
 		catch(Exception e)
 		{
 			lastString = null;
 		}
 		return lastString;
 	}

	/**
	 * Nested values that fail reflection come back null from JSONSerializeValue, so the text may
	 * be incomplete rather than an exception being raised.
	 */
	public static <T> String JSONSerialize(T value_T, Map<String, String> fieldAlias) throws JSONException
	{
		return JSONSerializeValue(value_T, fieldAlias).toString();
	}

	private static <T> StringBuilder JSONSerializeValue(T value_T, Map<String, String> fieldAlias) throws JSONException
	{
		StringBuilder buf = new StringBuilder();
		try {
			// The branch order matters: Map and sequences come before scalars, and the reflective
			// field walk is the fallback for anything else.
			if (value_T == null) {
				buf.append("null");
			} else if (value_T instanceof Map) {
				Map<?, ?> map = ((Map<?, ?>) value_T);
				boolean hasContent = false;
				buf.append("{");
				for (final Map.Entry<?, ?> e : map.entrySet()) {
                    String key = e.getKey().toString();
					if (fieldAlias != null) {
						// A key aliased to "" is left out, as in deserialization; any other alias is
						// applied unconditionally.
						if (fieldAlias.containsKey(key) && Objects.requireNonNull(fieldAlias.get(key)).isEmpty()) {
							continue;
						}
						if (fieldAlias.containsKey(key)) {
							key = fieldAlias.get(key);
						}
					}
					buf.append(JSONSerializeString(key));
					buf.append(":");
					buf.append(JSONSerializeValue(e.getValue(), fieldAlias));
					// Each entry is followed by a comma, and the last comma is removed below when
					// there was at least one entry. So {a:1,b:"x"} gives {"a":1,"b":"x"} and an
					// empty map gives {}.
					buf.append(",");
					hasContent = true;
				}
				if(hasContent) {
					buf.deleteCharAt(buf.length() - 1);
				}
				buf.append("}");
			} else if (value_T.getClass().isArray()
					|| value_T instanceof Array
					|| value_T instanceof List) {
				List<?> value_objects;
				if (value_T instanceof List) {
					value_objects = (List<?>) value_T;
				} else if (value_T instanceof Array) {
					value_objects = Collections.singletonList((Array) value_T);
				} else {
					// A primitive array is copied element by element with Array.get, which boxes
					// them, so int[]{1,2} gives [1,2].
					List<Object> list = new ArrayList<>();
					int size = Array.getLength(value_T);
					for (int i = 0; i < size; i++) {
						Object val = Array.get(value_T, i);
						list.add(val);
					}
					value_objects = list;
				}
				boolean hasContent = false;
				buf.append("[");
				for (Object value_child_object : value_objects) {
					buf.append(JSONSerializeValue(value_child_object, fieldAlias));
					buf.append(",");
					hasContent = true;
				}
				if(hasContent) {
					buf.deleteCharAt(buf.length() - 1);
				}
				buf.append("]");
			} else if (value_T instanceof Number) {
				buf.append(value_T);
			} else if (value_T instanceof Character) {
				buf.append(JSONSerializeString(((Character) value_T).toString()));
			} else if (value_T instanceof String) {
				buf.append(JSONSerializeString((String) value_T));
			} else if (value_T instanceof Boolean) {
				buf.append(value_T);
			} else if (value_T instanceof Enum<?>) {
				// An enum is written as its ID rather than its name, so it reads back through
				// getInstance's ID lookup.
				buf.append(JSONSerializeNumber((Enum<?>) value_T));
			} else if (value_T instanceof Date) {
				// A Date is written as epoch milliseconds, the same form getInstance reads back.
				buf.append(((Date) value_T).getTime());
			} else {
				Field[] fields = value_T.getClass().getDeclaredFields();
				boolean hasContent = false;
				buf.append("{");
				for (Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getName().startsWith("$")) {
                        continue;
                    }

					field.setAccessible(true);
                    String key = field.getName();
					if (fieldAlias != null) {
						// Unlike deserialization, a non-empty alias here is applied whether or not
						// anything else uses that name.
						if (fieldAlias.containsKey(key) && Objects.requireNonNull(fieldAlias.get(key)).isEmpty()) {
							continue;
						}
						if (fieldAlias.containsKey(key)) {
							key = fieldAlias.get(key);
						}
					}
                    Object value = field.get(value_T);
					buf.append(JSONSerializeString(key));
					buf.append(":");
					buf.append(JSONSerializeValue(value, fieldAlias));
					buf.append(",");
					hasContent = true;
				}
				if(hasContent) {
					buf.deleteCharAt(buf.length() - 1);
				}
				buf.append("}");
			}

		} catch (IllegalAccessException | NoSuchMethodException | ArrayIndexOutOfBoundsException | InvocationTargetException e) {
			Log.e("JSONDeserialize", String.valueOf(e.getMessage()));
			if(e instanceof NoSuchMethodException) {
				Log.e("JSONDeserialize", "Maybe there is no default constructor.");
				Log.e("JSONDeserialize", "Maybe enum class does not have (@JvmStatic)valueFromID method.");
			}
			// Returning null makes the enclosing serialization write "null" text or lose this
			// value, rather than throwing.
			return null;
		} catch (IllegalArgumentException e) {
			Log.e("JSONDeserialize", e.getMessage());
			Log.e("JSONDeserialize", "Maybe format is not matched.");
			return null;
		} catch (NoSuchFieldException e) {
			Log.e("JSONDeserialize", e.getMessage());
			Log.e("JSONDeserialize", "Maybe enum class does not have \"id\" field.");
			return null;
		}
		return buf;
	}

	private static StringBuilder JSONSerializeString(String str) {
		StringBuilder buf = new StringBuilder();
		buf.append("\"");
		buf.append(JSONEscapedString(str));
		buf.append("\"");
		return buf;
	}

	public static String JSONEscapedString(String str) {
		// Backslashes are replaced first so that the backslashes added by later replacements are
		// not doubled again. For example, a"b/c becomes a\"b\/c.
		return str
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("/", "\\/")
				.replace("\b", "\\b")
				.replace("\f", "\\f")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t");
	}
	/**
	 * Each overload renders its value with String.valueOf, so the char overload yields the
	 * character itself rather than its code.
	 */
	private static StringBuilder JSONSerializeNumber(int v)
	{
		return new StringBuilder(String.valueOf(v));
	}
	private static StringBuilder JSONSerializeNumber(long v)
	{
		return new StringBuilder(String.valueOf(v));
	}
	private static StringBuilder JSONSerializeNumber(double v)
	{
		return new StringBuilder(String.valueOf(v));
	}
	private static StringBuilder JSONSerializeNumber(final byte v)
	{
		return new StringBuilder(String.valueOf(v));
	}
	private static StringBuilder JSONSerializeNumber(final short v)
	{
		return new StringBuilder(String.valueOf(v));
	}
	private static StringBuilder JSONSerializeNumber(final char v)
	{
		return new StringBuilder(String.valueOf(v));
	}

	private static StringBuilder JSONSerializeNumber(Enum<?> component) throws InvocationTargetException, IllegalAccessException, NoSuchFieldException, JSONException, NoSuchMethodException
  {
		StringBuilder retStr = new StringBuilder();
		Class<?> enum_clazz = component.getClass();
		String methodName_getID = "getID";
		// getIDが実装されているかどうかを確認する
		Optional<Method> method_getID = Arrays.asList(enum_clazz.getDeclaredMethods()).stream()
			    .filter(m -> m.getName().equals(methodName_getID))
			    .findFirst();
    if (method_getID.isPresent())
    {
    	Method serializer_method = enum_clazz.getDeclaredMethod(methodName_getID);
  		serializer_method.setAccessible(true);
      // getID must return an int or Integer, because its result is cast to Integer.
      Integer v = (Integer)serializer_method.invoke(component);
      retStr.append(v);
      return retStr;
    }
		Optional<Field> field_id = Arrays.asList(enum_clazz.getDeclaredFields()).stream()
			    .filter(f -> f.getName() == "id")
			    .findFirst();

		// With no "id" field, the ordinal is written, e.g. 2 for the third declared constant.
		if (field_id.isPresent() == false)
		{
			retStr.append(component.ordinal());
			return retStr;
		}

		Field id_field = field_id.get();
		id_field.setAccessible(true);

		Object id = id_field.get(component);
		// A String id is quoted and escaped, a numeric id is written bare, and any other id is
		// serialized recursively with no aliases.
		if (id instanceof String) {
			retStr.append(JSONSerializeString((String) id));
		} else if (id instanceof Number) {
			retStr.append(id);
		} else {
			retStr.append(JSONSerializeValue(id, null));
		}
		return retStr;
	}

	public static <T extends Enum<T>> T EnumNoExceptionValueOf(Class<T> clazz, String name, T defaultValue)
	{
		T value;
		try
		{
			// The match is exact and case-sensitive on the constant name. An unknown name, or a
			// null name (which throws NullPointerException), yields defaultValue.
			value = Enum.valueOf(clazz, name);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;
	}
}
