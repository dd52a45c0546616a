/*
 * Opens its URL with a generic VIEW intent started from the links layout's context, which lets the
 * system choose the app that handles it.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import velvitor.android.post.LinksLayout;

public final class LinkClickListener implements View.OnClickListener {
    public final LinksLayout layout;
    public final String url;

    public LinkClickListener(LinksLayout layout, String url) {
        this.layout = layout;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        layout.getContext().startActivity(intent);
    }
}
