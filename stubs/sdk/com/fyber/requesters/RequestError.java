/* Stand-in for the Fyber SDK's RequestError. */
package com.fyber.requesters;

public enum RequestError {
    SDK_NOT_STARTED("The SDK was not started");

    private final String m_description;

    RequestError(String description) { m_description = description; }

    public String getDescription() { return m_description; }
}
