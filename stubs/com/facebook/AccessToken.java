// Stand-in for Facebook's SDK: the access token a login gives.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
    /**
     * Held only in memory here, so the current token is gone after a restart; Facebook's SDK
     * caches it in preferences.
     */
    private static AccessToken s_current = null;

    private final String m_token;
    private final String m_applicationId;
    private final Set<String> m_permissions;
    private final Set<String> m_declinedPermissions;

    public AccessToken(String token, String applicationId, Collection<String> permissions, Collection<String> declinedPermissions)
    {
        m_token = token;
        m_applicationId = applicationId;
        m_permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        m_declinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions));
    }

    public static AccessToken getCurrentAccessToken()
    {
        return s_current;
    }

    public static void setCurrentAccessToken(AccessToken token)
    {
        s_current = token;
    }

    public String getToken()
    {
        return m_token;
    }

    public Set<String> getPermissions()
    {
        return m_permissions;
    }

    public Set<String> getDeclinedPermissions()
    {
        return m_declinedPermissions;
    }

    @Override
    public String toString()
    {
        return "{AccessToken token:" + m_token + " application:" + m_applicationId
                + " permissions:" + m_permissions + " declined:" + m_declinedPermissions + "}";
    }
}
