// Stand-in for Facebook's SDK: the error a graph request answers.
package com.facebook;

public final class FacebookRequestError
{
    private final String m_errorMessage;

    FacebookRequestError(String errorMessage)
    {
        m_errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return m_errorMessage;
    }
}
