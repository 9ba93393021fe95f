/*
 * Uploads one local file by HTTP POST on a background thread and reports the outcome as a
 * ResponseEvent. The event is dispatched through the uploader's listener, which is cast to
 * EventBus. The filepath, endpoint and header values come from the JSON params, and
 * Uploader.openConnection builds the connection. Bad parameters give INVALID_PARAMETER, a missing
 * file gives OBJECT_NOT_FOUND, and a transfer error gives NETWORK_FAILURE. A completed transfer
 * gives NO_ERROR together with the HTTP status code.
 */
package app.webbridge;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.ResponseEvent;

public class FileUploadTask
implements Runnable
{
    public final Uploader uploader;
    public final JSONObject params;

    public FileUploadTask(final Uploader uploader, final JSONObject params)
    {
        super();
        this.uploader = uploader;
        this.params = params;
    }

    @Override
    public void run()
    {
        final Uploader uploader = this.uploader;
        final JSONObject params = this.params;
        URL url;
        String filePath = null;
        String headerParams = null;

        try
        {
            // All three keys are required, and any missing key throws JSONException. filePath may
            // still be null in the event when "filepath" itself is absent.
            filePath = params.getString("filepath");
            url = new URL(params.getString("endpoint"));
            headerParams = params.getString("header");
        }
        catch (JSONException | MalformedURLException ex)
        {
            ((EventBus) uploader.listener).dispatchEvent(new ResponseEvent(uploader, filePath, ErrorCode.INVALID_PARAMETER, -1));
            return;
        }


        ResponseEvent evt = null;

        // A null path and a path to a file that does not exist are both reported as
        // OBJECT_NOT_FOUND, with -1 as the response code.
        if (filePath != null && (new File(filePath)).exists())
        {
            HttpURLConnection connection = null;
            BufferedOutputStream bos = null;
            FileInputStream fis = null;
            try
            {
                // openConnection returns null when setup fails. connect() then throws a
                // NullPointerException, which the catch below reports as NETWORK_FAILURE.
                connection = uploader.openConnection(url, filePath, headerParams);
                connection.connect();

                int BUFFER_SIZE = 65536;
                bos = new BufferedOutputStream(connection.getOutputStream());
                fis = new FileInputStream(filePath);
                byte[] buf = new byte[BUFFER_SIZE];

                // The file is streamed in 64 KiB chunks until read returns -1, so large files are
                // never held in memory whole.
                for(;;)
                {
                    int nread = fis.read(buf);

                    if (nread == -1)
                    {
                        break;
                    }
                    else
                    {
                        bos.write(buf, 0, nread);
                    }
                }

                // Close and flush errors are ignored so that the response code is still read.
                try
                {
                    fis.close();

                    bos.flush();
                    bos.close();
                }
                catch(IOException e)
                {
                }

                // NO_ERROR only means the body was sent; the HTTP status goes in the last
                // argument. A 500 reply, for example, still arrives as NO_ERROR with code 500.
                evt = new ResponseEvent(uploader, filePath, ErrorCode.NO_ERROR, connection.getResponseCode());

                ((EventBus) uploader.listener).dispatchEvent(evt);
                // Clearing evt stops the final block from dispatching a second event for this
                // upload.
                evt = null;
            }
            catch (Exception e)
            {
                closeQuietly(fis);
                closeQuietly(bos);
                if (connection != null)
                {
                    connection.disconnect();
                }
                // No status is available after a failure, so -1 stands in the response-code slot.
                evt = new ResponseEvent(uploader, filePath, ErrorCode.NETWORK_FAILURE, -1);
            }
        }
        else
        {
            evt = new ResponseEvent(uploader, filePath, ErrorCode.OBJECT_NOT_FOUND, -1);
        }

        // The missing-file and failure paths dispatch here, at a single point.
        if (evt != null)
        {
            ((EventBus) uploader.listener).dispatchEvent(evt);
            evt = null;
        }
    }

    /**
     * Closes a stream that may be null and ignores close errors. The failure path uses it so
     * cleanup never throws past the catch.
     */
    private static void closeQuietly(final Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
