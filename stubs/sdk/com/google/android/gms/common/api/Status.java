/* Stand-in for Google Play services' Status: code 0 is success. */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int m_code;
    private final String m_message;

    public Status(int code, String message) {
        m_code = code;
        m_message = message;
    }

    /**
     * Only 0 succeeds here, while Play services also counts negative codes as success.
     */
    public boolean isSuccess() { return m_code == 0; }
    public int getStatusCode() { return m_code; }
    public String getStatusMessage() { return m_message; }

    @Override
    public Status getStatus() { return this; }
}
