// Stand-in for Facebook's SDK: a graph request's answer, an object or an error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse
{
    private final JSONObject m_object;
    private final FacebookRequestError m_error;

    GraphResponse(JSONObject object, FacebookRequestError error)
    {
        m_object = object;
        m_error = error;
    }

    public FacebookRequestError getError()
    {
        return m_error;
    }

    public String getRawResponse()
    {
        return (m_object == null) ? null : m_object.toString();
    }

    JSONObject getJSONObject()
    {
        return m_object;
    }
}
