/*
 * Handles push messages and token changes for the app. A message of type "post" is parsed into a
 * PostData, and the account, topic and post are written to the local database in one transaction.
 * Only if the post was newly inserted, a notification is built on a channel chosen from the
 * mention and DM flags. The DM and topic layouts list up to eight unread posts read back from the
 * database. A package-local broadcast then follows whether or not a notification was shown. On a
 * new token, the device is unregistered on the server when the account id is -1 and registered
 * otherwise.
 */
package velvitor.android.service;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.Response;

import app.api.NotificationHelper;
import app.api.VelvitorApi;

import dao.TopicDao;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.db.AccountStore;

import app.main.AppUtils;

import app.chat.model.PostData;

import app.post.render.MessageFormatter;

import app.store.PostStore;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
  /**
   * Only the "post" type is acted on; other types are ignored, and any exception, including a
   * parse failure in notifyPost, is logged rather than rethrown.
   */
  @Override
  public final void onMessageReceived(RemoteMessage message)
  {
    // The data payload, without the reserved transport keys (google., gcm., from, message_type,
    // collapse_key), so only app fields such as "type" or "topicId" reach it.
    Map<String, String> data = message.getData();

    try {
      // With an account id of -1 the message is dropped, so nothing is stored, shown or broadcast.
      if (AccountStore.getMyAccountId() == -1) {
        return;
      }

      // A missing "type" yields null, which "post".equals treats as no match.
      String type = data.getOrDefault("type", null);

      if ("post".equals(type)) {
        notifyPost(data);
      }
    } catch (Exception ex) {
      AppUtils.logError("MyFirebaseMessagingService#onMessage Exception", ex);
    }
  }

  /**
   * Exceptions from encoding, the request or registration are logged, so a failed update is not
   * retried here.
   */
  @Override public final void onNewToken(String token)
  {
    try {
      if (AccountStore.getMyAccountId() == -1) {
        // The token is URL-encoded so that reserved characters in it cannot break the request
        // path.
        String path = "/api/v1/devices/android/" + URLEncoder.encode(token, "UTF-8");
        VelvitorApi.refreshTokenIfExpired();
        // Try-with-resources closes the response even when checkResponse throws.
        try (Response response = VelvitorApi.execute("DELETE", path, true, null, null)) {
          VelvitorApi.checkResponse(response, "DELETE", path, false);
        }
      } else {
        VelvitorApi.registerDevice(token);
      }
    } catch (Exception ex) {
      AppUtils.logError("MyFirebaseMessagingService error", ex);
    }
  }

  /**
   * topicId, accountId, postId and message must be present: parseLong or parseInt of null throws
   * NumberFormatException, and a null message throws on length(). All of these happen before the
   * transaction, so nothing is written.
   */
  public final void notifyPost(Map<String, String> data)
  {
    PostData postData = new PostData();
    postData.receivedAt = new Date().getTime();
    postData.spaceKey = data.getOrDefault("spaceKey", null);
    if (data.containsKey("mentions")) {
      // Account ids are matched as whole strings: "12,34" marks a mention for id 34, while "134"
      // does not.
      List<String> mentions = Arrays.asList(data.getOrDefault("mentions", null).split(","));
      postData.mention = mentions.contains(Integer.toString(AccountStore.getMyAccountId()));
    } else {
      postData.mention = false;
    }
    // Only the exact value "true" marks a DM; "True" or "1" do not.
    postData.dm = data.containsKey("isDM") && "true".equals(data.getOrDefault("isDM", null));
    postData.topicId = Long.parseLong(data.getOrDefault("topicId", null));
    // DM posts are always titled "DM", whatever topicName the payload carries.
    postData.topicName = postData.dm ? "DM" : data.getOrDefault("topicName", null);
    postData.accountId = Integer.parseInt(data.getOrDefault("accountId", null));
    postData.accountFullName = data.getOrDefault("accountFullName", null);
    postData.accountImageUrl = data.getOrDefault("accountImageUrl", null);
    postData.postId = Long.parseLong(data.getOrDefault("postId", null));
    postData.message = data.getOrDefault("message", null);

    // Nothing is cut here: a message of 100 characters becomes 103 with the ellipsis, and shorter
    // ones are left unchanged.
    if (postData.message.length() >= 100) {
      postData.message = postData.message + "...";
    }

    boolean insert = false;

    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();

    // The account upsert, both topic updates and the post insert commit together. If any of them
    // throws, endTransaction runs without setTransactionSuccessful and rolls everything back. The
    // exception then reaches onMessageReceived, so no notification or broadcast follows.
    db.beginTransaction();

    try {
      // insert/update the account
      {
        int accountId = postData.accountId;
        String fullName = postData.accountFullName;
        String imageUrl = postData.accountImageUrl;

        // SQLiteStatement.bindString rejects null, so a missing accountFullName or accountImageUrl
        // aborts the whole transaction.
        SQLiteStatement stmt = db.compileStatement("update accounts set full_name = ?, image_url = ? where _id = ?");
        stmt.bindString(1, fullName);
        stmt.bindString(2, imageUrl);
        stmt.bindLong(3, accountId);
        // When no row has this id, a new account row is inserted with an empty name and is_bot 0.
        if (stmt.executeUpdateDelete() == 0) {
          db.execSQL("insert into accounts(_id, name, full_name, image_url, is_bot) values(?, '', ?, ?, 0)", new Object[] { accountId, fullName, imageUrl });
        }
      }

      TopicDao.updateTopic(db, postData);
      TopicDao.updateLastPost(db, postData);
      // The result gates only the notification; the broadcast at the end is sent even when this
      // returns false.
      insert = PostStore.insertPostIfAbsent(db, postData);

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }

    if (insert) {
      String channelId;

      // Mention outranks DM when the channel is chosen, but the DM branch below is checked first.
      // A DM that mentions this account therefore uses the "mention" channel with the DM layout.
      if (postData.mention) {
        channelId = "mention";
      } else if (postData.dm) {
        channelId = "dm";
      } else {
        channelId = "favorite";
      }

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

      builder.setColor(ContextCompat.getColor(this, R.color.orange));

      builder.setSmallIcon(R.drawable.ic_small);
      builder.setTicker(postData.message);

      final String imageUrl = postData.accountImageUrl;

      Bitmap accountIcon = null;

      try {
        // Blocks until the image loads. If loading fails, the large icon stays null and the
        // notification is still shown.
        FutureTarget<Bitmap> future = Glide.with(this).asBitmap().load(imageUrl).circleCrop().submit();
        accountIcon = future.get();
      } catch (Exception ex) {
        AppUtils.logError("Couldn't get account image on notifying post", ex);
      }

      builder.setLargeIcon(accountIcon);

      // DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS.
      builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
      builder.setAutoCancel(true);

      // Priority matters only where channels do not exist; on newer platforms the channel's
      // importance applies.
      if (postData.dm || postData.mention) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      }

      NotificationManagerCompat notifier = NotificationManagerCompat.from(this);

      // The tag "topic" plus the topic id gives one notification per DM topic, which each new post
      // replaces.
      if (postData.dm) {
        builder.setContentTitle("DM from " + postData.accountFullName);
        builder.setContentIntent(NotificationHelper.buildPendingIntent(this, postData, 2));

        long topicId = postData.topicId;

        // Newest first, at most eight unread posts of this topic.
        Cursor c = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
            "select message from posts where topic_id = ? and notification = 'unread' order by _id desc limit 8",
            new String[] { Long.toString(topicId) });

        ArrayList<CharSequence> messages = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
          messages.add(MessageFormatter.toSpannable(c.getString(0), MessageFormatter.iconEmojiSource));
        }

        c.close();

        // If the topic has no unread posts, no DM notification is posted.
        if (!messages.isEmpty()) {
          CharSequence summaryText = null;
          NotificationHelper.applyMessageStyle(builder, messages, summaryText);
          NotificationHelper.postNotification(notifier, this, "topic", (int)postData.topicId, builder.build());
        }
      } else if (postData.mention) {
        // Each mention gets its own notification, keyed by tag "post" and the post id.
        builder.setContentTitle(postData.accountFullName + " - " + postData.topicName);
        builder.setContentText(postData.message);
        builder.setContentIntent(NotificationHelper.buildPendingIntent(this, postData, 0));

        builder.addAction(0, postData.topicName, NotificationHelper.buildPendingIntent(this, postData, 2));
        builder.addAction(R.drawable.heart_white_outlined, getText(R.string.button_notification_like), NotificationHelper.buildPendingIntent(this, postData, 1));
        builder.addAction(R.drawable.topics, getText(R.string.button_notification_topics), NotificationHelper.buildPendingIntent(this, postData, 3));

        ArrayList<Notification> pages = new ArrayList<>();

        // wearable extensions: like action and a voice reply action
        {
          ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

          actions.add(new NotificationCompat.Action.Builder(R.drawable.heart_white_outlined,
              getText(R.string.button_notification_like),
              NotificationHelper.buildPendingIntent(this, postData, 1)).build());

          // The reply goes to the topic (depth 2), which reads "extra_voice_reply" with the post id.
          NotificationCompat.Action.Builder replyAction = new NotificationCompat.Action.Builder(R.drawable.mention,
              getText(R.string.button_notification_reply),
              NotificationHelper.buildPendingIntent(this, postData, 2));

          Bundle inputExtras = new Bundle();
          String[] choices = getResources().getStringArray(R.array.reply_choices);
          androidx.core.app.RemoteInput voiceReply = new androidx.core.app.RemoteInput.Builder("extra_voice_reply")
              .setChoices(choices).setAllowFreeFormInput(true).addExtras(inputExtras).build();

          replyAction.addRemoteInput(voiceReply);
          actions.add(replyAction.build());

          Bundle bundle = new Bundle();

          if (!actions.isEmpty()) {
            ArrayList<Notification.Action> platformActions = new ArrayList<>(actions.size());

            // Each compat action is copied by hand into a platform Notification.Action, which is
            // stored in the wearable extensions bundle under "actions".
            for (NotificationCompat.Action action : actions) {
              int sdkInt = Build.VERSION.SDK_INT;
              IconCompat icon = action.getIconCompat();
              // A missing compat icon gives the platform action a null icon.
              Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon == null ? null
                  : icon.toIcon(null), action.title, action.actionIntent);

              Bundle actionExtras;
              if (action.getExtras() != null) {
                actionExtras = new Bundle(action.getExtras());
              } else {
                actionExtras = new Bundle();
              }

              boolean allowGeneratedReplies = action.getAllowGeneratedReplies();
              // The generated-replies flag is stored both in the action extras and on the builder.
              actionExtras.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
              actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);

              // This extra is applied only on API level 31 and above; these actions never require
              // authentication.
              if (sdkInt >= Build.VERSION_CODES.S) {
                actionBuilder.setAuthenticationRequired(false);
              }

              actionBuilder.addExtras(actionExtras);

              // Each compat RemoteInput is copied with its result key ("extra_voice_reply"),
              // label, choices, free-form flag and extras. The label is null here because none was
              // set at 278.
              androidx.core.app.RemoteInput[] remoteInputs = action.getRemoteInputs();
              if (remoteInputs != null) {
                RemoteInput[] platformInputs = new RemoteInput[remoteInputs.length];
                for (int index = 0; index < remoteInputs.length; index++) {
                  androidx.core.app.RemoteInput input = remoteInputs[index];
                  platformInputs[index] = new RemoteInput.Builder(input.getResultKey()).setLabel(input.getLabel())
                      .setChoices(input.getChoices()).setAllowFreeFormInput(input.getAllowFreeFormInput())
                      .addExtras(input.getExtras()).build();
                }
                for (RemoteInput input : platformInputs) {
                  actionBuilder.addRemoteInput(input);
                }
              }

              platformActions.add(actionBuilder.build());
            }

            bundle.putParcelableArrayList("actions", platformActions);
          }

          if (!pages.isEmpty()) {
            bundle.putParcelableArray("pages", pages.toArray(new Notification[pages.size()]));
          }

          // The extensions bundle is attached to the builder's extras before build(), so the
          // posted notification carries it.
          builder.getExtras().putBundle("android.wearable.EXTENSIONS", bundle);
        }

        NotificationHelper.postNotification(notifier, this, "post", (int)postData.postId, builder.build());
      } else {
        // Posts that are neither a mention nor a DM share a single notification, tag "topics" and
        // id 0, which each new post replaces.
        long topicId = postData.topicId;

        Cursor c = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
            "select full_name, message from posts p inner join accounts a on a._id = account_id where topic_id = ? and notification = 'unread' order by p._id desc limit 8",
            new String[] { Long.toString(topicId) });

        ArrayList<CharSequence> messages = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
          // Each line reads "full name: message"; only the name is bold, because the span is
          // EXCLUSIVE_EXCLUSIVE and does not grow over text appended after it.
          SpannableStringBuilder s = new SpannableStringBuilder();
          s.append(c.getString(0));
          s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          s.append(": ");

          MessageFormatter.applyRules(s, c.getString(1), MessageFormatter.iconEmojiSource.rules);
          messages.add(s);
        }

        c.close();

        if (!messages.isEmpty()) {
          builder.setContentTitle(postData.topicName);
          builder.setContentIntent(NotificationHelper.buildPendingIntent(this, postData, 2));
          builder.addAction(R.drawable.topics, getText(R.string.button_notification_topics), NotificationHelper.buildPendingIntent(this, postData, 3));

          // The preference defaults to true, so every post alerts. When it is false, only the
          // first post alerts while the notification is still showing.
          boolean onlyAlertOnce = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification_every_post", true);
          builder.setOnlyAlertOnce(onlyAlertOnce);

          // Lists other topics that still hold unread posts, most recently updated first,
          // excluding this topic.
          c = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
              "select t.name from topics t where exists(select * from posts p where p.topic_id = t._id and p.notification = 'unread') and t._id <> ? order by t.last_updated_at desc",
              new String[] { Long.toString(topicId) });

          CharSequence summaryText;
          int otherTopics = c.getCount();

          // With zero other topics the summary is empty, with one or two it names them, e.g. "A,
          // B", and with three or more it is a localized count.
          if (otherTopics <= 2) {
            StringBuilder sb = new StringBuilder();

            while (c.moveToNext()) {
              int pos = c.getPosition();

              if (pos > 0) {
                sb.append(", ");
              }

              sb.append(c.getString(0));

              // Stops after the second name; with at most two rows the loop would end there
              // anyway.
              if (pos == 1) {
                break;
              }
            }

            c.close();
            summaryText = sb;
          } else {
            c.close();
            summaryText = VelvitorApp.instance.getString(R.string.message_other_topics, otherTopics);
          }

          NotificationHelper.applyMessageStyle(builder, messages, summaryText);

          NotificationHelper.postNotification(notifier, this, "topics", 0, builder.build());
        }
      }
    }

    // setPackage limits delivery to receivers in this app. The broadcast goes out for every stored
    // post, including one that was already present.
    Intent intent = new Intent("velvitor.android.post");
    intent.setPackage(getPackageName());
    intent.putExtra("spaceKey", postData.spaceKey);
    intent.putExtra("topicId", postData.topicId);
    intent.putExtra("postId", postData.postId);
    intent.putExtra("mention", postData.mention);
    intent.putExtra("dm", postData.dm);
    sendBroadcast(intent);
  }
}
