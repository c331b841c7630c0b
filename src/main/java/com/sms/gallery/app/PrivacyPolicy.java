/*
 * Shows a hosted privacy policy page in a WebView, with a spinner until each page finishes
 * loading. The client keeps link navigation inside the same WebView and shows the spinner again
 * for every new URL.
 */
package com.sms.gallery.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class PrivacyPolicy extends BaseAdActivity {
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        // Swaps the default indeterminate animation for the app's circular drawable before the
        // spinner is shown.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.circular_progress_bar));
        progressBar.setVisibility(View.VISIBLE);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable zoom controls and fit the page to the screen
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Set a WebViewClient to handle links within the WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires when the first page or any followed link finishes, hiding the spinner
                // again.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                // Returning true tells the WebView the app has handled the URL; because it loads
                // the URL into the same view, links stay in the app instead of opening a browser.
                return true;
            }
        });

        // Load the privacy policy page
        webView.loadUrl("https://www.app-policy.example/extras/privacy-policy.html");
    }
}
