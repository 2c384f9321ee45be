/*
 * Caches one session token per ad place ID in a concurrent map, each with its own expiry time;
 * setSessionToken stores or replaces an entry, and getSessionToken returns the token only while
 * its TTL holds, dropping the entry once it has expired.
 */
package com.evvavo.sdk.android.datasource;

import java.util.concurrent.ConcurrentHashMap;

public class SessionDataStorage {

    private ConcurrentHashMap<String, SessionTokenElement> sessionCache;

    public SessionDataStorage() {
        sessionCache = new ConcurrentHashMap<String, SessionTokenElement>();
    }

    public void setSessionToken(String adPlaceID, String sessionToken, int sessionTTLinMinutes) {
        // Null tokens or IDs are ignored, so any earlier entry for that place is kept.
        if (sessionToken != null && adPlaceID != null) {
            sessionCache.put(adPlaceID, new SessionTokenElement(sessionToken, sessionTTLinMinutes));
        }
    }

    public String getSessionToken(String adPlaceID) {
        String sessionToken = null;
        if (sessionCache.containsKey(adPlaceID)) {
            SessionTokenElement ste = sessionCache.get(adPlaceID);
            if (ste != null) {
                if (ste.isValidByTtl()) {
                    sessionToken = ste.getSessionToken();
                } else {
                    // The two-argument remove drops only this exact element, so a fresh token
                    // stored by another thread between get and remove survives.
                    sessionCache.remove(adPlaceID, ste);
                }
            }
        }
        return sessionToken;
    }

}
