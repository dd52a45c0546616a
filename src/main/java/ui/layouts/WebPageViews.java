package ui.layouts;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Holds the views of a web page screen; the frame layout passed to the constructor is accepted but
 * not kept.
 */
public final class WebPageViews {
    public final Button firstButton;
    public final LinearLayout linearLayout;
    public final ProgressBar progressBar;
    public final Button secondButton;
    public final WebView webView;

    public WebPageViews(FrameLayout frameLayout, LinearLayout linearLayout, ProgressBar progressBar, Button firstButton, Button secondButton, WebView webView) {
        this.linearLayout = linearLayout;
        this.progressBar = progressBar;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.webView = webView;
    }
}
