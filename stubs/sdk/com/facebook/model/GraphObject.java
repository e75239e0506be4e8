/*
 * Stand-in for the Facebook SDK's GraphObject. Typed graph objects are proxies of their
 * interface: each getter reads its field from the JSON behind it (getFirstName reads first_name).
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.AbstractList;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String name);

    <T extends GraphObject> T cast(Class<T> graphObjectClass);

    final class Factory {
        public static GraphObject create(JSONObject json) {
            return create(json, GraphObject.class);
        }

        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass },
                    (proxy, method, args) -> invoke(json, method, args)));
        }

        public static <T> GraphObjectList<T> createList(JSONArray array, Class<T> itemClass) {
            return new ListImpl<T>(array, itemClass);
        }

        private static Object invoke(JSONObject json, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
            case "getInnerJSONObject": return json;
            case "getProperty": return json.opt((String) args[0]);
            case "cast": return create(json, ((Class<?>) args[0]).asSubclass(GraphObject.class));
            case "equals": return args[0] == json;
            case "hashCode": return json.hashCode();
            case "toString": return json.toString();
            }
            // Setters and any other method with arguments throw here, whereas the SDK's proxies
            // also handle setX methods by writing the matching JSON field.
            if (!name.startsWith("get") || method.getParameterCount() != 0) {
                throw new UnsupportedOperationException(name);
            }

            String field = name.substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
            Object value = json.opt(field);
            Class<?> type = method.getReturnType();
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
            if (type == String.class) {
                return value.toString();
            }
            if (type == GraphObjectList.class && value instanceof JSONArray) {
                Type itemType = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                return createList((JSONArray) value, (Class<?>) itemType);
            }
            if (GraphObject.class.isAssignableFrom(type) && value instanceof JSONObject) {
                return create((JSONObject) value, type.asSubclass(GraphObject.class));
            }
            return type.cast(value);
        }

        /**
         * Read-only: add and set fall to AbstractList and throw UnsupportedOperationException,
         * whereas the SDK's list writes them through to the JSON array.
         */
        private static final class ListImpl<T> extends AbstractList<T> implements GraphObjectList<T> {
            private final JSONArray m_array;
            private final Class<T> m_itemClass;

            ListImpl(JSONArray array, Class<T> itemClass) {
                m_array = array;
                m_itemClass = itemClass;
            }

            @Override
            public T get(int index) {
                Object value = m_array.opt(index);
                if (GraphObject.class.isAssignableFrom(m_itemClass) && value instanceof JSONObject) {
                    return m_itemClass.cast(create((JSONObject) value, m_itemClass.asSubclass(GraphObject.class)));
                }
                return m_itemClass.cast(value);
            }

            @Override
            public int size() {
                return m_array.length();
            }

            @Override
            public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
                return new ListImpl<U>(m_array, graphObjectClass);
            }

            @Override
            public JSONArray getInnerJSONArray() {
                return m_array;
            }
        }
    }
}
