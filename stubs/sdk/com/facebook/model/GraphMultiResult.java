/* Stand-in for the Facebook SDK's GraphMultiResult: a graph reply holding a data list. */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
    GraphObjectList<GraphObject> getData();
}
