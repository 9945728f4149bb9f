// Stand-in for the Facebook Android SDK's AccessToken: the current token and its permissions.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Current token is only a static field; the SDK also caches and broadcasts it.
 */
public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<String>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
