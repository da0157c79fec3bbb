// Stand-in for Facebook's SDK: what a successful login gives.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult
{
    private final AccessToken m_accessToken;

    LoginResult(AccessToken accessToken)
    {
        m_accessToken = accessToken;
    }

    public AccessToken getAccessToken()
    {
        return m_accessToken;
    }
}
