/*
 * WebView client for the top screen that drives the fragment's progress bar. It sends the view to
 * a bundled offline page when the network is down or the main frame's host cannot be resolved. It
 * serves "ufmpreview" requests as local image files. On a certificate error it shows a dialog
 * whose OK button loads a fixed service page. The fragment's progressBar and webView must be set
 * before the first page loads.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.runtime.AppState;
import app.runtime.NetworkBinder;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top.CNDETopFragment;

/**
 * Topクラス TopWebViewClientクラス<br/>
 */
public class TopWebViewClient extends WebViewClient {
	public final CNDETopFragment fragment;

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		// ProgressDialog を閉じる
		fragment.progressBar.setVisibility(View.INVISIBLE);

		// Comparing against the offline page keeps the page from reloading itself once it is
		// shown.
		if(!NetworkBinder.isNetworkConnected(AppState.appContext) && !url.equals("file:///android_asset/html/offline-page/offline.html")) {
			fragment.webView.clearCache(true);
			fragment.webView.loadUrl("file:///android_asset/html/offline-page/offline.html");
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);

		// ProgressDialog を表示する。
		fragment.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		super.onReceivedError(view, request, error);

		// Subresource failures are ignored; only main-frame errors can switch to the offline page.
		if (request.isForMainFrame())
		{
			String errStr = new StringBuilder("errorCode=").append(error.getErrorCode())
					.append(", description=").append(error.getDescription())
					.append(", failingUrl=").append(request.getUrl())
					.toString();

			// オフライン処理
			if (error.getErrorCode() == ERROR_HOST_LOOKUP)
			{
				// Only a host lookup failure counts as offline; other errors leave the WebView's
				// own error handling in place.
				fragment.webView.loadUrl("file:///android_asset/html/offline-page/offline.html");
			}

		}
	}

	public TopWebViewClient(CNDETopFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {

		String actualCertificate = String.format("url: %s", error.getUrl());
		String expectedCertificate = String.format("error: %s", error.toString());
		// OK replaces the failing page with the fixed service page.
		new AlertDialog.Builder(fragment.getActivity())
				.setTitle(R.string.ms_ufoma_NetworkError)
				.setMessage(R.string.ms_ufoma_NetworkCertificateInvalid)
				.setPositiveButton(R.string.gl_Android_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.webView.loadUrl("https://www.service.example/mobile/");
					}
				})
				.show();
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

		String url = String.valueOf(request.getUrl());

		// Returning null lets the WebView load any other request normally.
		if (!url.contains("ufmpreview"))
		{
			return null;
		}

		url = url.replaceFirst("ufmpreview://", "");
		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		} catch (IllegalArgumentException ex) {
		}

		File file = new File(url);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode reads just the header, which reveals the MIME type without loading
		// pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		FileInputStream inStream = null;
		try {
			// Only files that BitmapFactory reports as images are opened; otherwise inStream stays
			// null and the response has no body.
			if (opts.outMimeType != null && opts.outMimeType.startsWith("image/")) {
				inStream = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
		}
		return new WebResourceResponse("image/*", null, inStream);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{

        // Same offline redirect as onPageFinished, applied before a navigation.
        if (!NetworkBinder.isNetworkConnected(AppState.appContext) && !request.getUrl().toString().equals("file:///android_asset/html/offline-page/offline.html")) {
			fragment.webView.clearCache(true);
            fragment.webView.loadUrl("file:///android_asset/html/offline-page/offline.html");
        }

		// Returning false lets the WebView load the requested URL itself.
		return false;

	}
}
