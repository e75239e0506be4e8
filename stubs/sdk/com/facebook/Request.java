/*
 * Stand-in for the Facebook SDK's Request. Facebook's graph can't be reached here, so requests
 * are answered from GRAPH, an in-memory graph of path to object that a test or a try fills: GET
 * reads a path and DELETE removes it. An unknown path or a session that is not open gives an
 * error response. Callbacks run on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Request {
    public static final Map<String, JSONObject> GRAPH = Collections.synchronizedMap(new HashMap<String, JSONObject>());

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session m_session;
    private final String m_graphPath;
    private final HttpMethod m_httpMethod;
    private final Callback m_callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        m_session = session;
        m_graphPath = graphPath;
        m_httpMethod = httpMethod;
        m_callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, response -> callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response));
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Response response = executeAndWait();
            if (m_callback != null) {
                m_callback.onCompleted(response);
            }
        });
    }

    public Response executeAndWait() {
        if (m_session == null || !m_session.isOpened()) {
            return new Response(null, new FacebookRequestError(190, "An active access token must be used"));
        }

        JSONObject object = (m_httpMethod == HttpMethod.DELETE) ? GRAPH.remove(m_graphPath) : GRAPH.get(m_graphPath);
        if (object == null) {
            return new Response(null, new FacebookRequestError(803, "Unknown path components: /" + m_graphPath));
        }

        if (m_httpMethod == HttpMethod.DELETE) {
            try {
                object = new JSONObject().put("success", true);
            } catch (JSONException e) {
                throw new FacebookException(e.toString());
            }
        }
        return new Response(GraphObject.Factory.create(object), null);
    }
}
