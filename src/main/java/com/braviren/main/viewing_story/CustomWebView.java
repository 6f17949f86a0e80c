/*
 * A WebView subclass that holds an HTML string and two flags for a story view, plus a reference to
 * a separate WebView that reloadCustomWeb renders into. The setters only store values. Nothing is
 * loaded until reloadCustomWeb runs, and the flags are read back through their getters and in
 * invalidate.
 */
package com.braviren.main.viewing_story;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView implements WebViewInterface{
    WebView wView;
    String htmlContent;
    boolean contentIsOnlyText, loadedYet;
    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView getWebView() {
        return wView;
    }

    public void setWebView(WebView wView) {
        this.wView = wView;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String html) {
        this.htmlContent = html;
    }

    public void reloadCustomWeb(){
        // Loads the stored HTML into the WebView passed to setWebView, not into this view, so
        // setWebView must be called first.
        wView.loadDataWithBaseURL(null, getHtmlContent(), null, null, null);
    }

    public boolean getContentIsOnlyText(){
        return contentIsOnlyText;
    }

    public void setContentIsOnlyText(boolean textOnly){
        this.contentIsOnlyText = textOnly;
    }

    public boolean getLoadedYet(){
        return loadedYet;
    }

    public void setLoadedYet(boolean loadedYet){
        this.loadedYet = loadedYet;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        int height = this.getContentHeight();
        if(height > 0 && contentIsOnlyText){
        }
    }



}
