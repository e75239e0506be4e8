package sts.game.iap.googleplay.util;

/**
 * The outcome of a billing operation: a billing response code (0 is success), or one of
 * IabHelper's own negative codes, with a message for the log.
 */
public class IabResult {
    private final int m_response;
    private final String m_message;

    public IabResult(int response, String message) {
        m_response = response;
        m_message = (response == IabHelper.BILLING_RESPONSE_RESULT_OK) ? message : message + " (response: " + response + ")";
    }

    public int getResponse() { return m_response; }
    public String getMessage() { return m_message; }
    public boolean isSuccess() { return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
}
