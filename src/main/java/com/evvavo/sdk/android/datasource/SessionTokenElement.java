/*
 * Holds a session token together with the absolute time, in milliseconds, at which it stops being
 * valid; that time is fixed once, at construction.
 */
package com.evvavo.sdk.android.datasource;

public class SessionTokenElement {

    private String sessionToken;

    private long sessionValidTill;

    public SessionTokenElement(String sessionToken, long sessionTTLinMinutes) {
        this.sessionToken = sessionToken;
        // Example: a TTL of 30 minutes adds 30 * 1000 * 60 = 1,800,000 ms to now; the long
        // parameter makes the product long.
        this.sessionValidTill = System.currentTimeMillis() + sessionTTLinMinutes * 1000 * 60;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isValidByTtl() {
        // A TTL of zero or less is invalid at once.
        return (sessionValidTill - System.currentTimeMillis() > 0);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionTokenElement that = (SessionTokenElement) o;

        // Equality covers both token and expiry, so the same token created at different moments
        // gives unequal elements.
        if (sessionValidTill != that.sessionValidTill) return false;
        if (!sessionToken.equals(that.sessionToken)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = sessionToken.hashCode();
        result = 31 * result + (int) (sessionValidTill ^ (sessionValidTill >>> 32));
        return result;
    }
}
