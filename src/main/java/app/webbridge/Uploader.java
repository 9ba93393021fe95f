package app.webbridge;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Uploader
{
    public final Listener listener;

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
            return null;
        }

        // Set request headers.
        if (headerParams != null)
        {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(headerParams, Map.class);
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return connection;
    }
}
