/*
 * Stand-in for the Facebook SDK's WebDialog. Its web page can't be had here: the dialog completes
 * when a caller completes it with the values the page would return, and cancelling it reports an
 * error.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String m_action;
    private final Bundle m_parameters;
    private final OnCompleteListener m_listener;

    WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
        super(context);
        m_action = action;
        m_parameters = parameters;
        m_listener = listener;
        setTitle(action);
        setOnCancelListener(dialog -> finish(null, new FacebookException("User canceled request")));
    }

    public String getAction() { return m_action; }

    public Bundle getParameters() { return m_parameters; }

    /** The user sends the dialog; values are what the page returns, such as to[0] and to[1]. */
    public void complete(Bundle values) {
        dismiss();
        finish(values, null);
    }

    private void finish(Bundle values, FacebookException error) {
        if (m_listener != null) {
            m_listener.onComplete(values, error);
        }
    }

    public static class RequestsDialogBuilder {
        private final Context m_context;
        private final Bundle m_parameters;
        private OnCompleteListener m_listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            m_context = context;
            m_parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            m_listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(m_context, "apprequests", m_parameters, m_listener);
        }
    }
}
