/*
 * Stand-in for the Firebase Realtime Database's class mapping. Stores: String, Boolean, whole
 * numbers as Long, other numbers as Double, Maps, Lists (children "0", "1", ...) and model
 * objects by their bean properties: public getX()/isX() of the class and its superclasses (not
 * of interfaces such as Parcelable) name property "x", leading capitals lowered (getU_id is
 * "u_id", getUserID "userID", isReaded "readed"). Reads a node back into a class through its
 * no-arg constructor, then per property a public setter of that name (setReady for "ready"),
 * else a declared field of that name (ChatHistory's "readed"); other keys are skipped.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

    private ValueMapper() {
    }

    /** The stored form of a value, or null when it stores nothing (null, an empty node). */
    static Object toStore(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        // Characters become one-letter strings and enums their toString() here. Firebase refuses
        // to serialize a Character and stores an enum by name(), which differs from toString()
        // when that is overridden.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> node = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type pass through String.valueOf here, where Firebase throws for a
                // Map with non-String keys.
                put(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(node, String.valueOf(i++), item);
        } else {
            for (Method m : value.getClass().getMethods()) {
                String property = getterProperty(m);
                if (property == null) continue;
                try {
                    put(node, property, m.invoke(value));
                } catch (Exception e) {
                    throw new DatabaseException("Can't read property " + property + " of " + value.getClass().getName(), e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object stored = toStore(value);
        if (stored != null) node.put(key, stored);
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getDeclaringClass() == Object.class || m.getDeclaringClass().isInterface()) return null;
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) {
            return property(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return property(name.substring(2));
        }
        return null;
    }

    private static String property(String name) {
        int i = 0;
        while (i < name.length() && Character.isUpperCase(name.charAt(i))) i++;
        return name.substring(0, i).toLowerCase() + name.substring(i);
    }

    /** A stored value as the given type; DatabaseException when it cannot be one. */
    static Object fromStore(Object value, Type type) {
        if (value == null) return null;
        Class<?> cls = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (cls == Object.class) {
            return value instanceof Map ? fromStore(value, Map.class) : value;
        }
        if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            Class<?> wanted = cls == String.class ? String.class : Boolean.class;
            if (wanted.isInstance(value)) return value;
        } else if (value instanceof Number && (cls.isPrimitive() || Number.class.isAssignableFrom(cls))) {
            Number n = (Number) value;
            // intValue() truncates out-of-range numbers here; Firebase throws for a value outside
            // the 32-bit integer range.
            if (cls == int.class || cls == Integer.class) return n.intValue();
            if (cls == long.class || cls == Long.class) return n.longValue();
            if (cls == double.class || cls == Double.class) return n.doubleValue();
            if (cls == float.class || cls == Float.class) return n.floatValue();
            if (cls == short.class || cls == Short.class) return n.shortValue();
            if (cls == byte.class || cls == Byte.class) return n.byteValue();
        } else if (value instanceof Map) {
            Map<?, ?> node = (Map<?, ?>) value;
            if (Map.class.isAssignableFrom(cls)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : node.entrySet()) {
                    map.put((String) e.getKey(), fromStore(e.getValue(), typeArgument(type, 1)));
                }
                return map;
            }
            if (cls.isAssignableFrom(ArrayList.class)) {
                List<Object> list = new ArrayList<>();
                for (Object item : node.values()) list.add(fromStore(item, typeArgument(type, 0)));
                return list;
            }
            if (!cls.isPrimitive() && !cls.isInterface() && !Number.class.isAssignableFrom(cls)) {
                return toBean(node, cls);
            }
        }
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                + " to type " + cls.getName());
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static Object toBean(Map<?, ?> node, Class<?> cls) {
        Object bean;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Class " + cls.getName() + " has no usable no-argument constructor", e);
        }
        for (Map.Entry<?, ?> e : node.entrySet()) {
            String property = (String) e.getKey();
            try {
                Method setter = setter(cls, property);
                if (setter != null) {
                    setter.invoke(bean, fromStore(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = field(cls, property);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, fromStore(e.getValue(), field.getGenericType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Can't set property " + property + " of " + cls.getName(), ex);
            }
        }
        return bean;
    }

    private static Method setter(Class<?> cls, String property) {
        for (Method m : cls.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && property(m.getName().substring(3)).equals(property)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> cls, String property) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(property) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }
}
