/* Stand-in for Google Play services' Api: names an API a client is built with. */
package com.google.android.gms.common.api;

public final class Api {
    private final String m_name;

    public Api(String name) { m_name = name; }

    public String getName() { return m_name; }
}
