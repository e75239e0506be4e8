/* Stand-in for the Facebook SDK's GraphObjectList: a list over a JSON array. */
package com.facebook.model;

import org.json.JSONArray;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
    <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);

    JSONArray getInnerJSONArray();
}
