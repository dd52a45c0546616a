/*
 * Maps an incoming VIEW URL to an app screen: topic URLs open the post, talk or topic screen, and
 * space message URLs open TopicActivity with a space key and account name. Any other URL gets a
 * dialog whose OK button passes the URL on as a new VIEW intent, and closing the dialog finishes
 * the activity.
 */
package velvitor.android.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velvitor.android.R;
import velvitor.android.analytics.AppEvent;
import velvitor.android.post.PostActivity;
import velvitor.android.topic.TalkActivity;
import velvitor.android.topic.TopicActivity;

public class ReceiveUrlActivity extends Activity {
  /**
   * Group 1 is the topic id, group 2 a post id and group 3 a talk id. The suffixes are
   * alternatives, so at most one of groups 2 and 3 is set. matches() needs the whole string, so
   * extra text such as a query string leads to the dialog.
   */
  public static final Pattern TOPIC_URL_PATTERN = Pattern.compile(
      "https://typetalk.(?:in|com)/topics/(\\d+)(?:(?:/posts/(\\d+))|(?:/talks/(\\d+)))?");

  /**
   * Group 1 is the space key; group 2 is the account name, made of word characters, '|' or '-'.
   */
  public static final Pattern SPACE_MESSAGE_URL_PATTERN = Pattern.compile(
      "https://typetalk.com/spaces/(\\w+)/messages/@([\\w|-]+)");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent incomingIntent = getIntent();
    // An intent without a URL has nothing to open.
    if(incomingIntent == null || incomingIntent.getDataString() == null) {
      finish();
      return;
    }
    final String incomingUrl = incomingIntent.getDataString();
    Matcher matcher = TOPIC_URL_PATTERN.matcher(incomingUrl);
    // For example, ".../topics/12/posts/34" gives topicId 12 and postId 34 and opens the post
    // screen.
    if (matcher.matches()) {
      String topicId = matcher.group(1);
      String postId = matcher.group(2);
      String talkId = matcher.group(3);

      // The tab is sent only to the post and talk screens.
      AppEvent.EntryPointTab entryPointTab = AppEvent.EntryPointTab.Topic;

      if (postId != null) {
        Intent i = new Intent(this, PostActivity.class);
        // The digit groups hold at least one digit, so "/topics/" alone is an unsupported URL.
        i.putExtra("topicId", Long.parseLong(topicId));
        i.putExtra("postId", Long.parseLong(postId));
        i.putExtra("entrypoint_tab", entryPointTab);
        startActivity(i);
        return;
      }

      if (talkId != null) {
        Intent i = new Intent(this, TalkActivity.class);
        i.putExtra("topicId", Long.parseLong(topicId));
        i.putExtra("talkId", Long.parseLong(talkId));
        i.putExtra("entrypoint_tab", entryPointTab);
        startActivity(i);
        return;
      }

      // Group 1 is not optional, so every match without a post or talk id reaches this branch.
      if (topicId != null) {
        Intent i = new Intent(this, TopicActivity.class);
        i.putExtra("topicId", Long.parseLong(topicId));
        startActivity(i);
        return;
      }
    } else {
      Matcher spaceMessageMatcher = SPACE_MESSAGE_URL_PATTERN.matcher(incomingUrl);
      if (spaceMessageMatcher.matches()) {
        String spaceKey = spaceMessageMatcher.group(1);
        String accountName = spaceMessageMatcher.group(2);

        Intent i = new Intent(this, TopicActivity.class);
        i.putExtra("spaceKey", spaceKey);
        i.putExtra("accountName", accountName);
        startActivity(i);
        return;
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    CharSequence title = getText(R.string.app_name);
    builder.setTitle(title);
    builder.setMessage(getText(R.string.error_unsupported_url));
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        // Hands the URL to any app that can view it.
        Uri url = Uri.parse(incomingUrl);
        Intent viewIntent= new Intent(Intent.ACTION_VIEW, url);
        startActivity(viewIntent);
      }
    });
    Dialog dialog = builder.create();
    // Runs however the dialog closes, including after OK, so the activity always ends.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialogInterface) {
        finish();
      }
    });
    dialog.show();
  }
}
