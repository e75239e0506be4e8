/* Stand-in for the Facebook SDK's FacebookRequestError: a graph error code and message. */
package com.facebook;

public final class FacebookRequestError {
    private final int m_errorCode;
    private final String m_errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        m_errorCode = errorCode;
        m_errorMessage = errorMessage;
    }

    public int getErrorCode() { return m_errorCode; }

    public String getErrorMessage() { return m_errorMessage; }

    @Override
    public String toString() { return "{HttpStatus: 400, errorCode: " + m_errorCode + ", errorMessage: " + m_errorMessage + "}"; }
}
