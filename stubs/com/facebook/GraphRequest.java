// Stand-in for Facebook's SDK: the Graph API's server can't be had, so an in-memory graph, one
// object at each path, answers the requests. POST merges the parameters into the object at the
// path; GET answers that object, only the requested "fields" when they are given.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> s_graph = new HashMap<>();

    private final String m_graphPath;
    private final HttpMethod m_httpMethod;
    private final Callback m_callback;
    private Bundle m_parameters;

    /**
     * The access token is ignored here; Facebook's SDK sends it with the request, and uses the
     * current token when it is null.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        m_graphPath = graphPath;
        m_parameters = (parameters == null) ? new Bundle() : parameters;
        m_httpMethod = httpMethod;
        m_callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters)
    {
        m_parameters = parameters;
    }

    /**
     * Answers on the main thread, after this returns.
     */
    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                m_callback.onCompleted(execute());
            }
        });
    }

    private GraphResponse execute()
    {
        try
        {
            JSONObject stored = s_graph.get(m_graphPath);

            if (m_httpMethod == HttpMethod.POST)
            {
                if (stored == null)
                    s_graph.put(m_graphPath, stored = new JSONObject());
                for (String key : m_parameters.keySet())
                    stored.put(key, m_parameters.get(key));
                return new GraphResponse(new JSONObject().put("id", m_graphPath), null);
            }

            if (stored == null)
                return error("Unknown path components: /" + m_graphPath);

            String fields = m_parameters.getString("fields");
            if (fields == null)
                return new GraphResponse(new JSONObject(stored.toString()), null);
            JSONObject answer = new JSONObject();
            for (String field : fields.split(","))
                if (stored.has(field.trim()))
                    answer.put(field.trim(), stored.get(field.trim()));
            return new GraphResponse(answer, null);
        }
        catch (JSONException e)
        {
            return error(e.getMessage());
        }
    }

    private static GraphResponse error(String message)
    {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
