package com.braviren.main.viewing_story;

import android.webkit.WebView;

/**
 * Gives access to the WebView in use and the HTML it shows.
 */
public interface WebViewInterface {
    /**
     * get current WebView
     * @return WebView
     */
    WebView getWebView();
    /**
     * set current WebView
     * @param webView set WebView
     */
    void setWebView(WebView webView);

    /**
     * set current html content
     * @param htmlContent html content
     */
    void setHtmlContent(String htmlContent);
    /**
     * get current html content
     * @return htmlContent html content
     */
    String getHtmlContent();
}
