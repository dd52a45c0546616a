/*
 * Collects the login screen's views: inflate builds the layout and looks up each child by id, then
 * the constructor keeps them in final fields, with the two buttons stored as the sign-in and
 * sign-up buttons.
 */
package ui.layouts;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import velvitor.android.R;

/**
 * Holds the views of a web page screen; the frame layout passed to the constructor is its root.
 */
public final class WebPageViews {
    public final FrameLayout root;
    public final Button signInButton;
    public final LinearLayout linearLayout;
    public final ProgressBar progressBar;
    public final Button signUpButton;
    public final WebView webView;

    /**
     * firstButton becomes signInButton and secondButton becomes signUpButton; both are Buttons, so
     * swapped arguments would compile and exchange their roles.
     */
    public WebPageViews(FrameLayout frameLayout, LinearLayout linearLayout, ProgressBar progressBar, Button firstButton, Button secondButton, WebView webView) {
        this.root = frameLayout;
        this.linearLayout = linearLayout;
        this.progressBar = progressBar;
        this.signInButton = firstButton;
        this.signUpButton = secondButton;
        this.webView = webView;
    }

    /**
     * Inflates the login screen (R.layout.activity_login) and collects its views.
     */
    public static WebPageViews inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root comes back detached for the caller
        // to attach. The casts assume the layout's root is a FrameLayout and that each id names a
        // view of the cast type, otherwise a ClassCastException is thrown.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_login, null, false);
        return new WebPageViews(root, (LinearLayout) root.findViewById(R.id.linearLayout),
                (ProgressBar) root.findViewById(R.id.progressBar), (Button) root.findViewById(R.id.signInButton),
                (Button) root.findViewById(R.id.signUpButton), (WebView) root.findViewById(R.id.webView));
    }
}
