package velvitor.android.service;

import app.worker.Strings;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.core.graphics.drawable.IconCompat;

import app.data.AccountDao;

import com.google.firebase.messaging.FirebaseMessagingService;

import d0.b0_2;
import d0.n_2;
import d0.r_2;
import d0.w_2;

import d9.y_2;

import app.api.AppRequestBuilder;
import app.api.NotificationHelper;
import app.api.VelvitorApi;

import i3.f_2;

import app.dao.TopicDao;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.db.AccountStore;

import app.main.AppUtils;

import app.chat.model.PostData;

import app.post.render.MessageFormatter;

import app.store.PostStore;

import m3.e;

import r7.t_2;

import s.b_2;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
  @Override
  public final void d(t_2 message)
  {
    BaseBundle bundle = message.h;
    bundle.getString("from");

    // build the data payload once, skipping reserved keys
    if (message.i == null) {
      b_2<String, String> payload = new b_2<>();
      for (String key : bundle.keySet()) {
        Object value = bundle.get(key);
        if (value instanceof String) {
          String text = (String) value;
          // Reserved transport keys are dropped so only app fields such as "type" or "topicId"
          // reach the payload.
          if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
              && !key.equals("message_type") && !key.equals("collapse_key")) {
            payload.put(key, text);
          }
        }
      }
      message.i = payload;
    }

    b_2<String, String> data = message.i;

    try {
      // An id of -1 means no account is signed in, so the push is ignored.
      if (AccountStore.getMyAccountId() == -1) {
        return;
      }

      String type = data.getOrDefault("type", null);

      if ("post".equals(type)) {
        notifyPost(data);
      }
    } catch (Exception ex) {
      AppUtils.e("MyFirebaseMessagingService#onMessage Exception", ex);
    }
  }

  /**
   * Called with a new push token; a signed-out app unregisters that token from the server instead
   * of registering it.
   */
  @Override public final void e(String token)
  {
    try {
      if (AccountStore.getMyAccountId() == -1) {
        // The token is URL-encoded because it becomes a path segment.
        String path = "/api/v1/devices/android/" + URLEncoder.encode(token, "UTF-8");
        VelvitorApi.prepare();
        try (y_2 response = VelvitorApi.request("DELETE", path, true, null, null)) {
          VelvitorApi.checkResponse(response, "DELETE", path, false);
        }
      } else {
        VelvitorApi.registerDevice(token);
      }
    } catch (Exception ex) {
      AppUtils.e("MyFirebaseMessagingService error", ex);
    }
  }

  /**
   * Stores the pushed post, raises a notification for it if it was new, then broadcasts it inside
   * the app.
   */
  public final void notifyPost(b_2<String, String> data)
  {
    PostData postData = new PostData();
    postData.receivedAt = new Date().getTime();
    postData.spaceKey = data.getOrDefault("spaceKey", null);
    if (data.containsKey("mentions")) {
      // Mentions arrive as a comma-separated id list; "12,34" marks a mention only when the own id
      // is 12 or 34.
      List<String> mentions = Arrays.asList(data.getOrDefault("mentions", null).split(","));
      postData.mention = mentions.contains(Integer.toString(AccountStore.getMyAccountId()));
    } else {
      postData.mention = false;
    }
    postData.dm = data.containsKey("isDM") && "true".equals(data.getOrDefault("isDM", null));
    // topicId, accountId and postId must be present and numeric, otherwise parsing throws and the
    // caller logs it.
    postData.topicId = Long.parseLong(data.getOrDefault("topicId", null));
    postData.topicName = postData.dm ? "DM" : data.getOrDefault("topicName", null);
    postData.accountId = Integer.parseInt(data.getOrDefault("accountId", null));
    postData.accountFullName = data.getOrDefault("accountFullName", null);
    postData.accountImageUrl = data.getOrDefault("accountImageUrl", null);
    postData.postId = Long.parseLong(data.getOrDefault("postId", null));
    postData.message = data.getOrDefault("message", null);

    // A message of 100 or more characters gets "..." appended; the text itself is not cut.
    if (postData.message.length() >= 100) {
      postData.message = Strings.concat(new StringBuilder(), postData.message, "...");
    }

    boolean insert = false;

    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();

    // Account, topic and post writes share one transaction so a failure leaves none of them
    // applied.
    db.beginTransaction();

    try {
      // insert/update the account
      {
        int accountId = postData.accountId;
        String fullName = postData.accountFullName;
        String imageUrl = postData.accountImageUrl;

        SQLiteStatement stmt = db.compileStatement("update accounts set full_name = ?, image_url = ? where _id = ?");
        stmt.bindString(1, fullName);
        stmt.bindString(2, imageUrl);
        stmt.bindLong(3, accountId);
        // No row updated means the account is unknown, so it is inserted with an empty name and as
        // a non-bot.
        if (stmt.executeUpdateDelete() == 0) {
          db.execSQL("insert into accounts(_id, name, full_name, image_url, is_bot) values(?, '', ?, ?, 0)", new Object[] { accountId, fullName, imageUrl });
        }
      }

      TopicDao.updateTopic(db, postData);
      TopicDao.updateLastPost(db, postData);
      // The insert result decides whether to notify, so a repeated push for the same post raises
      // no second notification.
      insert = PostStore.insertPostIfAbsent(db, postData);

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }

    if (insert) {
      String channelId;

      // Mention takes priority over DM when choosing the channel.
      if (postData.mention) {
        channelId = "mention";
      } else if (postData.dm) {
        channelId = "dm";
      } else {
        channelId = "favorite";
      }

      r_2 builder = new r_2(this, channelId);

      builder.o = e0.a_2.d_2.a(this, R.color.orange);

      Notification notification = builder.s;

      notification.icon = R.drawable.ic_small;
      notification.tickerText = r_2.c(postData.message);

      final String imageUrl = postData.accountImageUrl;

      Bitmap accountIcon = null;

      try {
        com.bumptech.glide.m_2 request = ((AppRequestBuilder) AccountDao.glide(this).h().G(imageUrl)).J();
        f_2 future = new f_2<>();
        request.D(future, future, request, e.b);
        // Blocks until the avatar loads; on failure the notification is still shown without a
        // large icon.
        accountIcon = (Bitmap) future.get();
      } catch (Exception ex) {
        AppUtils.e("Couldn't get account image on notifying post", ex);
      }

      builder.e(accountIcon);

      notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      builder.d(16, true);

      // DMs and mentions get raised priority; favorite-topic posts keep the default.
      if (postData.dm || postData.mention) {
        builder.j = 1;
      }

      w_2 notifier = new w_2(this);

      if (postData.dm) {
        builder.e = r_2.c("DM from " + postData.accountFullName);
        builder.g = NotificationHelper.buildPendingIntent(this, postData, 2);

        long topicId = postData.topicId;

        // The DM notification shows the latest eight unread posts of the topic, newest first.
        Cursor c = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
            "select message from posts where topic_id = ? and notification = 'unread' order by _id desc limit 8",
            new String[] { Long.toString(topicId) });

        ArrayList<CharSequence> messages = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
          messages.add(MessageFormatter.toSpannable(c.getString(0), MessageFormatter.iconEmojiSource));
        }

        c.close();

        // Nothing is posted when no unread rows remain.
        if (!messages.isEmpty()) {
          CharSequence summaryText = null;
          NotificationHelper.applyMessageStyle(builder, messages, summaryText);
          // Tagged by topic id, so each DM topic keeps a single notification that is replaced on
          // every new post.
          NotificationHelper.postNotification(notifier, this, "topic", (int)postData.topicId, builder.b());
        }
      } else if (postData.mention) {
        builder.e = r_2.c(postData.accountFullName + " - " + postData.topicName);
        builder.f = r_2.c(postData.message);
        builder.g = NotificationHelper.buildPendingIntent(this, postData, 0);

        // Icon 0 gives this action no icon; its label is the topic name.
        builder.a(0, postData.topicName, NotificationHelper.buildPendingIntent(this, postData, 2));
        builder.a(R.drawable.heart_white_outlined, getText(R.string.button_notification_like), NotificationHelper.buildPendingIntent(this, postData, 1));
        builder.a(R.drawable.topics, getText(R.string.button_notification_topics), NotificationHelper.buildPendingIntent(this, postData, 3));

        ArrayList<Notification> pages = new ArrayList<>();

        // wearable extensions: like action and a voice reply action
        {
          ArrayList<d0.l_2> actions = new ArrayList<>();

          actions.add(new d0.l_2.a_2(R.drawable.heart_white_outlined,
              getText(R.string.button_notification_like),
              NotificationHelper.buildPendingIntent(this, postData, 1)).a());

          d0.l_2.a_2 replyAction = new d0.l_2.a_2(R.drawable.mention,
              getText(R.string.button_notification_reply),
              NotificationHelper.buildPendingIntent(this, postData, 3));

          HashSet<String> allowedDataTypes = new HashSet<>();
          Bundle inputExtras = new Bundle();
          String[] choices = getResources().getStringArray(R.array.reply_choices);
          // Voice reply input keyed "extra_voice_reply" offering the canned reply choices.
          b0_2 voiceReply = new b0_2("extra_voice_reply", choices, true, inputExtras, allowedDataTypes);

          if (replyAction.f == null) {
            replyAction.f = new ArrayList<>();
          }

          replyAction.f.add(voiceReply);
          actions.add(replyAction.a());

          Bundle bundle = new Bundle();

          if (!actions.isEmpty()) {
            ArrayList<Notification.Action> platformActions = new ArrayList<>(actions.size());

            for (d0.l_2 action : actions) {
              // Each action is converted by hand into a platform action for the wearable extras
              // bundle.
              int sdkInt = Build.VERSION.SDK_INT;
              IconCompat icon = action.a();
              Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon == null ? null
                  : IconCompat.a_2.f(icon, null), action.i, action.j);

              Bundle actionExtras;
              if (action.a != null) {
                actionExtras = new Bundle(action.a);
              } else {
                actionExtras = new Bundle();
              }

              boolean allowGeneratedReplies = action.d;
              actionExtras.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
              actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);

              // This extra is applied only on API level 31 and above.
              if (sdkInt >= 31) {
                n_2.c(actionBuilder, action.k);
              }

              actionBuilder.addExtras(actionExtras);

              b0_2[] remoteInputs = action.c;
              if (remoteInputs != null) {
                RemoteInput[] platformInputs = new RemoteInput[remoteInputs.length];
                for (int index = 0; index < remoteInputs.length; index++) {
                  platformInputs[index] = b0_2.a(remoteInputs[index]);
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

          if (builder.n == null) {
          builder.n = new Bundle();
          }

          builder.n.putBundle("android.wearable.EXTENSIONS", bundle);
        }

        // Tagged by post id, so each mention gets its own notification.
        NotificationHelper.postNotification(notifier, this, "post", (int)postData.postId, builder.b());
      } else {
        long topicId = postData.topicId;

        // Non-DM, non-mention posts are grouped: unread posts of the topic with the sender's name
        // in bold.
        Cursor c = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
            "select full_name, message from posts p inner join accounts a on a._id = account_id where topic_id = ? and notification = 'unread' order by p._id desc limit 8",
            new String[] { Long.toString(topicId) });

        ArrayList<CharSequence> messages = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
          SpannableStringBuilder s = new SpannableStringBuilder();
          s.append(c.getString(0));
          s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          s.append(": ");

          MessageFormatter.applyRules(s, c.getString(1), MessageFormatter.iconEmojiSource.emojis);
          messages.add(s);
        }

        c.close();

        if (!messages.isEmpty()) {
          builder.e = r_2.c(postData.topicName);
          builder.g = NotificationHelper.buildPendingIntent(this, postData, 2);
          builder.a(R.drawable.topics, getText(R.string.button_notification_topics), NotificationHelper.buildPendingIntent(this, postData, 3));

          // With the "notify every post" setting off, repeat updates of the grouped notification
          // stay silent.
          boolean onlyAlertOnce = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification_every_post", true);
          builder.d(8, onlyAlertOnce);

          topicId = postData.topicId;

          // Other topics holding unread posts, most recently updated first, make up the summary
          // line.
          c = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
              "select t.name from topics t where exists(select * from posts p where p.topic_id = t._id and p.notification = 'unread') and t._id <> ? order by t.last_updated_at desc",
              new String[] { Long.toString(topicId) });

          CharSequence summaryText;
          int otherTopics = c.getCount();

          // Up to two other topics are listed by name; more become a count, e.g. five gives the
          // "other topics" string with 5.
          if (otherTopics <= 2) {
            StringBuilder sb = new StringBuilder();

            while (c.moveToNext()) {
              int pos = c.getPosition();

              if (pos > 0) {
                sb.append(", ");
              }

              sb.append(c.getString(0));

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

          // One shared "topics" notification with id 0 is replaced for every favorite-topic post.
          NotificationHelper.postNotification(notifier, this, "topics", 0, builder.b());
        }
      }
    }

    // Sent for every push, new or repeated, and limited to this app's own package.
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
