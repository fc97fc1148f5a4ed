/*
 * Holds an HTTP status code, raw body bytes and headers flattened to one string per name, and can
 * render those headers as a JSON object string.
 */
package com.bradero.ghsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class HttpResponse
{
    HttpResponse (int code, Map<String, List<String>> headers, byte[] data)
    {
        _code = code;
        _headers = null;
        _data = data;

        // Multi-valued headers become comma-joined strings, so two values a and b become "a,b";
        // entries with a null name are skipped, and a null map leaves _headers null.
        if (headers != null)
        {
            _headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
            {
                if (entry.getKey() != null)
                    _headers.put (entry.getKey(), TextUtils.join (",", entry.getValue()));
            }
        }
    }

    /**
     * Returns an empty string both when there are no headers and when JSON conversion fails, so
     * callers cannot tell the two apart.
     */
    String _getHeadersJSON()
    {
        String res = "";

        if (_headers == null)
            return res;

        try
        {
            JSONObject jsonObj = new JSONObject (_headers);
            res = jsonObj.toString();
        }
        catch (Exception e)
        {
            Logger.exception ("http-response", e);
        }

        return res;
    }

    private int                 _code;
    private Map<String,String>  _headers;
    private byte[]              _data;
}
