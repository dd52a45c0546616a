package app.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.twitter.TwitterModel;

import velvitor.android.R;

/**
 * A tweet shown as a card: author name and id, the tweet text and its date. A tap opens the tweet.
 */
public class TwitterCardView extends LinearLayout {
    public final TextView authorNameText;
    public final TextView authorIdText;
    public final TextView descriptionText;
    public final TextView dateText;

    public TwitterCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin);
        setPadding(padding, padding, padding, padding);
        // attachToRoot true adds the layout's views under this LinearLayout, so the lookups below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.view_twitter_card, this, true);
        authorNameText = findViewById(R.id.twitter_author_name_text);
        authorIdText = findViewById(R.id.twitter_author_id_text);
        descriptionText = findViewById(R.id.twitter_description_text);
        dateText = findViewById(R.id.twitter_date_text);
    }

    public void setModel(final TwitterModel model) {
        authorNameText.setText(model.getAuthorName());
        authorIdText.setText(model.getAuthorId());
        // The text is a piece of the tweet's HTML, so its tags and entities are resolved here;
        // the blank lines its paragraph leaves at the end are dropped.
        CharSequence description = HtmlCompat.fromHtml(model.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY);
        int end = description.length();
        // In legacy mode, fromHtml ends a paragraph with newlines, so "<p>Hi</p>" becomes "Hi"
        // plus trailing newlines, and trimming leaves "Hi". A text made only of whitespace ends up
        // empty.
        while (end > 0 && Character.isWhitespace(description.charAt(end - 1))) {
            end--;
        }
        // Taking a subSequence of the Spanned result keeps its styling spans.
        descriptionText.setText(description.subSequence(0, end));
        dateText.setText(model.getTwitterDate());
        // Each setModel replaces the previous listener, so a reused card opens the URL of its
        // latest model.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl())));
            }
        });
    }
}
