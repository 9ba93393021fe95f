/*
 * Builds an about-document text file on a background thread and then shows it in the activity's
 * text view. It reads documentUrl, documentType and isOnline from the activity, and writes
 * fallbackText and errorCode back to it. The web part is downloaded from the URL when online, or
 * otherwise taken from a bundled asset when no earlier download exists. That web part is copied to
 * the combined file, and the bundled native text is then written into the same file. A task posted
 * to the UI thread reads the combined file as UTF-8 into contentsView and hides the progress bar.
 */
package app.webbridge;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.file.FileUtils;
import app.image.ImageUtils;
import app.util.StringUtil;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.fenrovex.oip.android.ufoma.webnative.UFMShowAboutDocumentActivity;

public class AboutDocumentLoader
        implements Runnable
{
    public final UFMShowAboutDocumentActivity activity;

    public AboutDocumentLoader(final UFMShowAboutDocumentActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void run()
    {
        final UFMShowAboutDocumentActivity activity = this.activity;

        URL targetUrl = null;
        try
        {
            // A malformed URL leaves targetUrl null, so every file step below is skipped.
            targetUrl = new URL(activity.documentUrl);
        }
        catch (final MalformedURLException ex)
        {
        }

        // an invalid URL skips loading; the view is still updated below (from the text path set here)
        activity.fallbackText = activity.getDocumentFilePath("web_native.txt");
        if (targetUrl != null)
        {
            final String nativePath = activity.getDocumentFilePath("native.txt");
            final String remoteWebPath = activity.getDocumentFilePath("web.txt");

            // native assets
            final String assetPath = "about_documents/" + activity.documentType + "_native.txt";

            // The native asset is staged in native.txt first and written into the combined file
            // only at the end, after the web part is in place.
            ImageUtils.copyAssetToFile(activity, assetPath, nativePath);

            if (activity.isOnline)
            {
                boolean downloaded = false;
                HttpURLConnection conn = null;
                try
                {
                    conn = (HttpURLConnection)targetUrl.openConnection();
                    conn.connect();
                    // Only a 200 response is saved; any other status leaves downloaded false.
                    if (conn.getResponseCode() == 200)
                    {
                        final InputStream istream = conn.getInputStream();

                        final File remoteWebPathFile = new File(remoteWebPath);
                        // The flag here is false, unlike the true passed when the native text is
                        // written into the combined file below.
                        ImageUtils.copyStreamToFile(istream, remoteWebPathFile, false);

                        istream.close();
                        downloaded = true;
                    }
                    else
                    {
                        conn.getResponseCode();
                    }
                }
                catch (IOException ex2)
                {
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }

                // A failed download records NETWORK_FAILURE but does not stop loading; the local
                // copies below still produce text.
                if (!downloaded)
                {
                    activity.errorCode = ErrorCode.NETWORK_FAILURE;
                }
            }

            final File remoteWebPathFile = new File(remoteWebPath);
            // File.length() is 0 both for an empty file and for a missing one. An earlier
            // non-empty web.txt is therefore reused, and only when none exists is the bundled
            // asset used. For example, documentType "terms" selects about_documents/terms_web.txt.
            if (0 == remoteWebPathFile.length())
            {
                final String webAssetPath = StringUtil.newBuilder("about_documents/").append(activity.documentType).append("_web.txt").toString();
                ImageUtils.copyAssetToFile(activity, webAssetPath, remoteWebPath);
            }

            // The combined file starts from the web text; the native text follows it.
            FileUtils.copyFile(remoteWebPath, activity.fallbackText);

            final String fallbackText = activity.fallbackText;

            try
            {
                // If native.txt cannot be opened or copied, the error is ignored and the combined
                // file holds only the web part.
                try (final InputStream istream2 = new FileInputStream(nativePath))
                {
                    final File fallbackTextFile = new File(fallbackText);
                    ImageUtils.copyStreamToFile(istream2, fallbackTextFile, true);
                }
            }
            catch (IOException ex3)
            {
            }
        }
        // View updates must run on the UI thread. This runs even when the URL was invalid, and
        // then reads whatever the fallbackText path holds.
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final TextView contentsView = AboutDocumentLoader.this.activity.contentsView;
                final String path = AboutDocumentLoader.this.activity.fallbackText;
                final File textFile = new File(path);
                // The buffer is sized from the file length, so a missing file gives an empty
                // buffer and an empty string.
                final byte[] buffer = new byte[(int)textFile.length()];
                String text = "";
                try
                {
                    final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(textFile));
                    bis.read(buffer);
                    bis.close();
                    text = new String(buffer, StandardCharsets.UTF_8);
                }
                catch (Exception ex)
                {
                }
                // On any read error, text stays "" and the view is cleared rather than left
                // unchanged.
                contentsView.setText(text);
                // The progress bar is looked up by id and may be absent, hence the null check.
                final ProgressBar progress = (ProgressBar)AboutDocumentLoader.this.activity.findViewById(R.id.show_about_progress);
                if (progress != null)
                {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
