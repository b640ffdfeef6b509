/*
 * Shows the authorization page in a title-less dialog and turns the end of the flow into exactly
 * one Listener call. onCreate registers a cancel listener and then a WebViewClient that watches
 * every navigation. Ordinary pages load normally under a loading overlay, and a load error swaps
 * the page for an error message. InstagramSession.login creates this dialog and owns the listener.
 */
package com.dranorel.instagram.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dranorel.instagram.android.exceptions.InstagramAPIException;
import com.dranorel.instagram.android.instagram_android_sdk.R;

/**
 * Web view over the authorization page (layout fragment_webview_instagram). It follows the pages
 * until one goes to the redirect URI, then closes and hands over the "code" parameter, or the
 * "error_description" as an error.
 */
public class InstagramLoginDialog extends Dialog {

    public interface Listener {

        void onCode(String code);

        void onError(Throwable error);
    }

    private final String url;

    /**
     * This is matched as a prefix. Any navigation whose URL starts with it ends the flow.
     */
    private final String redirectUri;

    private final Listener listener;

    public InstagramLoginDialog(Activity activity, String url, String redirectUri, Listener listener) {
        super(activity);
        this.url = url;
        this.redirectUri = redirectUri;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_webview_instagram);

        // Pressing back or touching outside cancels the dialog. That is reported through onError,
        // so the caller hears back even when no redirect happens.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onError(new InstagramAPIException("Login cancelled"));
            }
        });

        WebView webView = findViewById(R.id.webview_instagram);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the page itself. Because the match is by
                // prefix, the redirect URI followed by a query string such as ?code=abc is caught.
                if (!url.startsWith(redirectUri)) return false;

                // Dismissing does not fire the cancel listener, because only cancel() does. A
                // redirect is therefore never also reported as "Login cancelled".
                dismiss();
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                // A redirect without code counts as a refusal. If error_description is also
                // absent, the exception is built with a null message.
                if (code != null) listener.onCode(code);
                else listener.onError(new InstagramAPIException(uri.getQueryParameter("error_description")));
                // Returning true stops the WebView from loading the redirect URI, so nothing needs
                // to be served there.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start shows the overlay and the matching onPageFinished hides it, so
                // the overlay tracks the page currently loading.
                findViewById(R.id.webview_loading_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.webview_loading_layout).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This hides the web content and shows a fixed message. Nothing here retries or
                // closes the dialog, so the user leaves by cancelling, which reaches onError.
                findViewById(R.id.webview_normal_layout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.socialfeedreader_webview_error)).setText(R.string.page_load_error);
                findViewById(R.id.webview_error_layout).setVisibility(View.VISIBLE);
            }
        });
        // The page is loaded only after the client is set, so the first page's callbacks already
        // reach it.
        webView.loadUrl(url);
    }
}
