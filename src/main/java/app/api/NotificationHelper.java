/*
 * Builds, posts and styles notifications about posts. buildPendingIntent turns a post and a depth
 * into a back stack of main, topic and post screens packed into one PendingIntent, and appendFlags
 * makes the first screen start a fresh task. postNotification posts only when the notification
 * permission is granted. applyMessageStyle picks a single-message or a multi-line layout for a
 * builder.
 */
package app.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.chat.model.PostData;

import velvitor.android.analytics.AppEvent;
import velvitor.android.main.MainActivity;
import velvitor.android.post.PostActivity;
import velvitor.android.topic.TopicActivity;

public final class NotificationHelper {

    /**
     * Depth sets how deep the stack goes. A depth of 0 opens main, topic and post. A depth of 1
     * does the same and marks the post with like. A depth of 2 stops at the topic, and a depth of
     * 3 or more opens main alone.
     */
    public static PendingIntent buildPendingIntent(Context context, PostData postData, int depth) {
        ArrayList<Intent> intents = new ArrayList<>();

        // Main
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("spaceKey", postData.spaceKey);
        intents.add(mainIntent);

        if (depth < 3) {
            // Topic
            Intent topicIntent = new Intent(context, TopicActivity.class);
            topicIntent.putExtra("topicId", postData.topicId);
            topicIntent.putExtra("postId", postData.postId);
            intents.add(topicIntent);

            if (depth < 2) {
                // Post
                Intent postIntent = new Intent(context, PostActivity.class);
                postIntent.putExtra("topicId", postData.topicId);
                postIntent.putExtra("postId", postData.postId);
                postIntent.putExtra("entrypoint_tab", AppEvent.EntryPointTab.Notifications);
                if (depth == 1) {
                    postIntent.putExtra("like", true);
                }
                if (postData.mention) {
                    postIntent.putExtra("withMention", true);
                }
                intents.add(postIntent);
            }
        }

        // PendingIntent
        int requestCode = depth | ((int) postData.postId << 2);
        // The topic (depth 2) also takes the voice reply, which the system fills in: that one
        // must be mutable.
        return PendingIntent.getActivities(context, requestCode, appendFlags(intents),
                PendingIntent.FLAG_UPDATE_CURRENT | (depth == 2 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE), null);
    }

    private static Intent[] appendFlags(ArrayList<Intent> intents) {
        // getActivities needs at least one intent, so an empty list is rejected here.
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] array = intents.toArray(new Intent[0]);
        // The root is copied before flags are added, so the intent held in the list stays
        // unchanged. The new-task and clear-task flags replace the app's current task with this
        // stack, and task-on-home returns to the home screen when the stack is left.
        Intent root = new Intent(array[0]);
        root.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        array[0] = root;
        return array;
    }

    public static void postNotification(NotificationManagerCompat manager, Context context, String tag, int id, Notification notification) {
        // Without the runtime notification permission, the notification is dropped silently and
        // the caller is not told.
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        manager.notify(tag, id, notification);
    }

    public static void applyMessageStyle(NotificationCompat.Builder builder, ArrayList<CharSequence> messageList, CharSequence header) {
        // The list must hold at least one message, since get(0) throws on an empty list; the first
        // message also serves as the collapsed text.
        builder.setContentText(messageList.get(0));
        if (messageList.size() < 2) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(messageList.get(0));
            if (!TextUtils.isEmpty(header)) {
                style.setSummaryText(header);
            }
        } else {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
            if (!TextUtils.isEmpty(header)) {
                style.setSummaryText(header);
            }
            // Null entries are skipped in the inbox lines, but a null first message is still used
            // as the collapsed text above.
            for (CharSequence message : messageList) {
                if (message != null) {
                    style.addLine(message);
                }
            }
        }
    }
}
