/* Stand-in for the Facebook SDK's Response: a graph object or an error. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject m_graphObject;
    private final FacebookRequestError m_error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        m_graphObject = graphObject;
        m_error = error;
    }

    public FacebookRequestError getError() { return m_error; }

    public GraphObject getGraphObject() { return m_graphObject; }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        return m_graphObject == null ? null : m_graphObject.cast(graphObjectClass);
    }
}
