// Part of the in-memory Cloud Firestore replacement: maps objects to document values and back with
// Firestore's rules (public getters/setters and fields; an "isX" getter names property "x"; private
// fields set for known properties; @Exclude, @ServerTimestamp, @IgnoreExtraProperties; numbers
// stored as Long/Double, maps as HashMap, lists as ArrayList, Date stored as Timestamp).
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CustomClassMapper {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private CustomClassMapper() {}

    /** Turns a value the app writes into a stored value; FieldValue sentinels are kept. */
    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long
                || o instanceof Double || o instanceof Timestamp || o instanceof FieldValue) return o;
        if (o instanceof Integer) return ((Integer) o).longValue();
        if (o instanceof Float) return ((Float) o).doubleValue();
        if (o instanceof Number || o instanceof Character || o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing values of type " + o.getClass().getName() + " is not supported");
        }
        if (o instanceof Date) return new Timestamp((Date) o);
        // Enum constants are stored by name() alone; the library uses a constant's @PropertyName
        // when it has one.
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Maps with non-string keys are not supported");
                result.put((String) e.getKey(), serialize(e.getValue()));
            }
            return result;
        }
        // A Set or other Collection that is not a List falls through to the bean mapper below; the
        // library's mapper rejects it with an error.
        if (o instanceof List) {
            ArrayList<Object> result = new ArrayList<>();
            for (Object e : (List<?>) o) result.add(serialize(e));
            return result;
        }
        // GeoPoint, Blob and DocumentReference values also land here and are mapped through their
        // getters, where the library stores them unchanged.
        return bean(o.getClass()).serialize(o);
    }

    /** A deep copy of a stored value, so callers never share the store's maps and lists. */
    static Object copy(Object o) {
        if (o instanceof Map) {
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) result.put((String) e.getKey(), copy(e.getValue()));
            return result;
        }
        if (o instanceof List) {
            ArrayList<Object> result = new ArrayList<>();
            for (Object e : (List<?>) o) result.add(copy(e));
            return result;
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object o, Class<T> clazz) {
        return (T) toType(o, clazz);
    }

    private static Object toType(Object o, Type type) {
        if (type instanceof Class) return toClass(o, (Class<?>) type);
        if (type instanceof WildcardType) return toType(o, ((WildcardType) type).getUpperBounds()[0]);
        if (!(type instanceof ParameterizedType)) throw error("Type " + type + " is not supported");
        if (o == null) return null;
        ParameterizedType p = (ParameterizedType) type;
        Class<?> raw = (Class<?>) p.getRawType();
        if (List.class.isAssignableFrom(raw)) {
            if (!(o instanceof List)) throw error("Expected a List, but got a " + o.getClass());
            ArrayList<Object> result = new ArrayList<>();
            for (Object e : (List<?>) o) result.add(toType(e, p.getActualTypeArguments()[0]));
            return result;
        }
        if (Map.class.isAssignableFrom(raw)) {
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> e : expectMap(o).entrySet()) {
                result.put(e.getKey(), toType(e.getValue(), p.getActualTypeArguments()[1]));
            }
            return result;
        }
        // Messages from error() carry no field path; the library adds the field the failure was
        // found in.
        throw error("Class " + raw.getName() + " has generic type parameters");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toClass(Object o, Class<?> c) {
        if (o == null) return null;
        if (c == int.class || c == Integer.class) {
            if (o instanceof Long || o instanceof Double) {
                double d = ((Number) o).doubleValue();
                if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) return ((Number) o).intValue();
                throw error("Numeric value out of 32-bit integer range: " + o);
            }
            throw error("Failed to convert a value of type " + o.getClass().getName() + " to int");
        }
        if (c == long.class || c == Long.class) {
            // A Double beyond the long range is clamped by Java's conversion, so 1e20 gives
            // Long.MAX_VALUE; the library throws a range error instead.
            if (o instanceof Long || o instanceof Double) return ((Number) o).longValue();
            throw error("Failed to convert a value of type " + o.getClass().getName() + " to long");
        }
        if (c == double.class || c == Double.class || c == float.class || c == Float.class) {
            if (!(o instanceof Long || o instanceof Double)) {
                throw error("Failed to convert a value of type " + o.getClass().getName() + " to double");
            }
            // A Long that a double cannot hold exactly, such as 2^53 + 1, is rounded silently
            // here; the library throws a loss-of-precision error.
            double d = ((Number) o).doubleValue();
            return c == float.class || c == Float.class ? (Object) (float) d : (Object) d;
        }
        if (c == boolean.class || c == Boolean.class || c == String.class) {
            if (c == String.class ? o instanceof String : o instanceof Boolean) return o;
            throw error("Failed to convert value of type " + o.getClass().getName() + " to " + c.getSimpleName());
        }
        if (c == Date.class || c == Timestamp.class) {
            Timestamp t;
            if (o instanceof Timestamp) t = (Timestamp) o;
            else if (o instanceof Date) t = new Timestamp((Date) o);
            else throw error("Failed to convert value of type " + o.getClass().getName() + " to " + c.getSimpleName());
            return c == Date.class ? t.toDate() : t;
        }
        if (c == Object.class) return o;
        if (c.isEnum()) {
            // An unknown name makes Enum.valueOf throw IllegalArgumentException, not the "Could
            // not deserialize" error the library gives.
            if (o instanceof String) return Enum.valueOf((Class<Enum>) c, (String) o);
            throw error("Expected a String while deserializing to enum " + c + " but got a " + o.getClass());
        }
        if (c.isArray() || c.getTypeParameters().length > 0) throw error("Class " + c.getName() + " is not supported");
        return bean(c).deserialize(expectMap(o));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> expectMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw error("Expected a Map while deserializing, but got a " + o.getClass());
    }

    private static RuntimeException error(String message) {
        return new RuntimeException("Could not deserialize object. " + message);
    }

    private static Bean bean(Class<?> c) {
        Bean b = BEANS.get(c);
        if (b == null) {
            b = new Bean(c);
            BEANS.put(c, b);
        }
        return b;
    }

    /** Property name of a getter/setter: the prefix dropped and the leading upper-case run lowered. */
    private static String propertyName(String methodName) {
        String name = methodName.substring(methodName.startsWith("is") ? 2 : 3);
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static final class Bean {
        private final Class<?> clazz;
        private final Set<String> properties = new LinkedHashSet<>();
        private final Map<String, Method> getters = new HashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();
        private final Set<String> serverTimestamps = new LinkedHashSet<>();

        Bean(Class<?> c) {
            clazz = c;
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if ((n.startsWith("get") || n.startsWith("is")) && m.getDeclaringClass() != Object.class
                        && !Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class
                        && m.getParameterTypes().length == 0 && !m.isAnnotationPresent(Exclude.class)) {
                    String p = propertyName(n);
                    properties.add(p);
                    getters.put(p, m);
                    // @ServerTimestamp is taken on a property of any type; the library rejects
                    // types other than Date and Timestamp.
                    if (m.isAnnotationPresent(ServerTimestamp.class)) serverTimestamps.add(p);
                }
            }
            for (Field f : c.getFields()) {
                if (f.getDeclaringClass() != Object.class && !Modifier.isStatic(f.getModifiers())
                        && !Modifier.isTransient(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                    properties.add(f.getName());
                }
            }
            // Setters and fields (also private ones, e.g. Kotlin backing fields) of known properties.
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    String n = m.getName();
                    if (n.startsWith("set") && !Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
                            && m.getParameterTypes().length == 1 && !m.isAnnotationPresent(Exclude.class)) {
                        String p = propertyName(n);
                        if (properties.contains(p) && !setters.containsKey(p)) {
                            m.setAccessible(true);
                            setters.put(p, m);
                        }
                    }
                }
                for (Field f : k.getDeclaredFields()) {
                    String p = f.getName();
                    if (!Modifier.isStatic(f.getModifiers()) && properties.contains(p) && !fields.containsKey(p)) {
                        f.setAccessible(true);
                        fields.put(p, f);
                        if (f.isAnnotationPresent(ServerTimestamp.class)) serverTimestamps.add(p);
                    }
                }
            }
        }

        Map<String, Object> serialize(Object o) {
            HashMap<String, Object> result = new HashMap<>();
            for (String p : properties) {
                try {
                    Object value = getters.containsKey(p) ? getters.get(p).invoke(o) : fields.get(p).get(o);
                    result.put(p, value == null && serverTimestamps.contains(p)
                            ? FieldValue.serverTimestamp() : CustomClassMapper.serialize(value));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
            return result;
        }

        Object deserialize(Map<String, Object> values) {
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object o = constructor.newInstance();
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    String p = e.getKey();
                    if (setters.containsKey(p)) {
                        Method s = setters.get(p);
                        s.invoke(o, toType(e.getValue(), s.getGenericParameterTypes()[0]));
                    } else if (fields.containsKey(p)) {
                        Field f = fields.get(p);
                        f.set(o, toType(e.getValue(), f.getGenericType()));
                    } else if (!clazz.isAnnotationPresent(IgnoreExtraProperties.class)) {
                        Log.w("Firestore", "No setter/field for " + p + " found on class " + clazz.getName());
                    }
                }
                return o;
            } catch (NoSuchMethodException e) {
                throw error("Class " + clazz.getName() + " does not define a no-argument constructor.");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
