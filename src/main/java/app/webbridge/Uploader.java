/*
 * Prepares HTTP POST connections for file uploads and holds the listener that FileUploadTask
 * dispatches results to. openConnection sets a 30-second connect timeout and a Content-Type
 * derived from the file's extension. It then adds any extra headers supplied as a JSON object
 * string. The connection is returned unconnected, and the caller connects and writes the body.
 */
package app.webbridge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Uploader
{
    public final Listener listener;
    public EventBus.CallbackRequest request;

    public Uploader(Listener pListener)
    {
        this.listener = pListener;
    }

    public final HttpURLConnection openConnection(URL url, String filePath, String headerParams)
    {
        HttpURLConnection connection;

        try
        {
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", PreviewHelper.getMimeType(filePath));
            connection.setRequestMethod("POST");
        }
        catch (Exception ex)
        {
            // Any setup error yields null, which the caller must handle.
            return null;
        }

        // Set request headers.
        if (headerParams != null)
        {
            Gson gson = new Gson();
            // The header string must be a JSON object of string values, such as
            // {"Accept":"application/json"}. Each entry becomes a request header and can replace
            // the Content-Type set above. Malformed JSON or non-primitive values throw here,
            // outside the try block, so the exception reaches the caller.
            JsonObject map = gson.fromJson(headerParams, JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : map.entrySet())
            {
                connection.setRequestProperty(entry.getKey(), entry.getValue().getAsString());
            }
        }

        return connection;
    }
}
