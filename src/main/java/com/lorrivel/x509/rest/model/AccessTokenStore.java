/*
 * Keeps use-limited, time-limited access tokens in memory, keyed by a random UUID string.
 * createAccessToken registers a token and returns its key, and utilizeAccessToken consumes one
 * use, dropping the token once it has expired or its last use is taken. The map is a
 * ConcurrentHashMap and the counter is atomic, so concurrent callers each take a distinct use.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccessTokenStore {
    
    private class AccessToken {
        private final AtomicInteger limit;
        private final Instant expiredPoint;
        private final String uuid = UUID.randomUUID().toString();
        
        public AccessToken(int aLimit, int aUptimeTimeSeconds) {
            limit = new AtomicInteger(aLimit);
            expiredPoint = Instant.now().plusSeconds(aUptimeTimeSeconds);
        }
        
        boolean isExpired() {
            return Instant.now().isAfter(expiredPoint);
        }        
    }
    
    private Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

    public boolean utilizeAccessToken(String aSignMarkerUUID) {
        
        AccessToken at = aSignMarkerUUID == null ? null : 
            tokens.getOrDefault(aSignMarkerUUID, null);
        // no virtual token present
        if (at == null) return false;
        
        if (at.isExpired()) {
            String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "accessTokenExpired");
            LoggerHelper.getLogger().info(LoggerMessage.builder(message)
                    .accessTokenUuid(at.uuid)
                    .build().getFormattedMessage());
            tokens.remove(aSignMarkerUUID);
            
            return false;    // determined as expired

        }
        
        // getAndDecrement returns the count before decrementing. With a limit of 2, the first call
        // sees 2, and the second sees 1, removes the entry and also returns true; a third call
        // finds no entry. Only one caller can ever see 1, so the removal happens once.
        final int c = at.limit.getAndDecrement();
        if (c == 1) {
            // exhausted
            tokens.remove(aSignMarkerUUID);
        }

        // A token created with a limit of zero or less yields false on every call until it
        // expires.
        return c > 0;
    }
    
    public String createAccessToken(int aLimit, int aUptimeTimeSeconds) {
        
        AccessToken atm = new AccessToken(aLimit, aUptimeTimeSeconds);
        tokens.put(atm.uuid, atm);
        
        return atm.uuid;
    }    

    public void reset() {
        
        tokens.clear();
    }

    
    public IAccessToken getAccessToken(String aSignMarkerUUID) {
        // Consumption is deferred: nothing is used until the returned token is invoked, and each
        // invocation takes one use.
        return () -> {
            return utilizeAccessToken(aSignMarkerUUID);
        };
    }
}
