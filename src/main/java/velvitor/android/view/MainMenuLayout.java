package velvitor.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.api.PostReceiver;
import app.api.WeakAsyncTask;
import app.chat.model.Space;
import app.chat.model.SpaceNotificationStatus;
import app.db.CurrentSpace;
import app.db.NotificationStatusRepository;
import app.main.AppUtils;
import app.topics.ui.TopicDropdownItems;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.dm.DirectMessageActivity;
import velvitor.android.likesactivity.LikesActivityActivity;
import velvitor.android.main.MainActivity;
import velvitor.android.notifications.NotificationsActivity;

/**
 * The menu that links the main screens (direct messages, notifications, likes). It loads the
 * spaces with their unread state, marks the items that have something unread in the current
 * space, and reports the spaces to its listener. It also keeps the topic mode the topic screens
 * go back to.
 */
public class MainMenuLayout extends FrameLayout {

    public interface SpacesLoadListener {
        void onSpacesLoaded(List<Space> spaces, String spaceKey);
    }

    /** What one load delivers: the spaces in drawer order and the current space's unread state. */
    public static final class SpacesResult {
        public final ArrayList<Space> spaces = new ArrayList<>();
        public String spaceKey;
        public SpaceNotificationStatus status;
    }

    public Activity activity;
    public SpacesLoadListener spacesLoadListener;
    public TopicDropdownItems selectedTopicMode = TopicDropdownItems.ALL_TOPICS;

    public final WeakAsyncTask.Callback<SpacesResult, Void> spacesCallback = new WeakAsyncTask.Callback<SpacesResult, Void>(null, true) {
        @Override
        public void onProgress(WeakAsyncTask task, SpacesResult result) {
            if (result.status != null) {
                setDmUnreads(result.status.hasUnreadDm);
                markItem(R.id.notification_item, result.status.hasUnreadNotification);
                markItem(R.id.likes_activity_item, result.status.hasUnreadLike);
            }
            if (spacesLoadListener != null) {
                spacesLoadListener.onSpacesLoaded(result.spaces, result.spaceKey);
            }
        }
    };

    /** Every post may change the unread state, so the spaces are fetched again. */
    public final PostReceiver.PostListener postReceiver = new PostReceiver.PostListener() {
        @Override
        public void onPost(PostReceiver.PostEvent p) {
            loadSpaces(true);
        }

        @Override
        public void onBatch(ArrayList l) {
            loadSpaces(true);
        }
    };

    public MainMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Links the items to their screens; the item of the hosting screen is shown selected. */
    public void attach(Activity activity) {
        this.activity = activity;
        bindItem(R.id.dm_item, DirectMessageActivity.class);
        bindItem(R.id.likes_activity_item, LikesActivityActivity.class);
        bindItem(R.id.notification_item, NotificationsActivity.class);
    }

    private void bindItem(int id, final Class<? extends Activity> screen) {
        View item = findViewById(id);
        item.setSelected(screen.isInstance(activity));
        item.setOnClickListener(v -> {
            if (!screen.isInstance(activity)) {
                activity.startActivity(new Intent(activity, screen));
            }
        });
    }

    public void setSpacesLoadListener(SpacesLoadListener listener) {
        this.spacesLoadListener = listener;
    }

    /**
     * Shows the stored spaces, then fetches the unread state from the server (at most every 15
     * seconds unless forced) and shows them again when it changed.
     */
    public void loadSpaces(boolean force) {
        new SpacesLoadTask(force, spacesCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public TopicDropdownItems getSelectedTopicMode() {
        return selectedTopicMode;
    }

    public void setSelectedTopicMode(TopicDropdownItems mode) {
        this.selectedTopicMode = mode;
    }

    public PostReceiver.PostListener getPostReceiver() {
        return postReceiver;
    }

    /**
     * On the main screen, expanded means the drawer lists the spaces to switch to. The drawer
     * collapses it when a space is chosen, so the marks are loaded again, for the new space.
     */
    public void setExpanded(boolean expanded) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).drawerContent.spaceList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        if (!expanded) {
            loadSpaces(false);
        }
    }

    public void setDmUnreads(boolean hasUnreads) {
        markItem(R.id.dm_item, hasUnreads);
    }

    /** An item with something unread gets a dot after its label. */
    public void markItem(int id, boolean unread) {
        TextView item = findViewById(id);
        item.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, unread ? R.drawable.menu_unread_dot : 0, 0);
    }

    public static final class SpacesLoadTask extends WeakAsyncTask<SpacesResult, Void> {
        public final boolean force;
        public final NotificationStatusRepository repository = new NotificationStatusRepository(VelvitorApp.instance.dbHelper);

        public SpacesLoadTask(boolean force, Callback<SpacesResult, Void> callback) {
            super(callback);
            this.force = force;
        }

        @Override
        public Void computeResult() {
            notifyProgress(querySpaces());
            if (AppUtils.isNetworkAvailable() && repository.fetchNotificationStatus(force)) {
                notifyProgress(querySpaces());
            }
            return null;
        }

        public SpacesResult querySpaces() {
            SpacesResult result = new SpacesResult();
            result.spaceKey = CurrentSpace.getCurrentSpaceKey();
            if (result.spaceKey != null) {
                result.status = repository.findSpaceNotificationStatus(result.spaceKey);
            }
            Cursor cursor = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                    "select s.key, s.name, s.image_url, p.plan_key, s.list_mode, s.enabled,"
                    + " s.unread_other_count, s.unread_my_topic_count, s.unread_dm_count, s.unread_notification_count,"
                    + " u.clear_at, u.is_notification_disabled"
                    + " from spaces s left outer join my_plan p on p.space_key = s.key"
                    + " left outer join space_user_status u on u.space_key = s.key"
                    + " where s.order_no is not null order by s.order_no", null);
            try {
                while (cursor.moveToNext()) {
                    Space space = new Space();
                    space.key = cursor.getString(0);
                    space.name = cursor.getString(1);
                    space.imageUrl = cursor.getString(2);
                    space.planKey = cursor.getString(3);
                    space.isAll = "all".equals(cursor.getString(4));
                    space.showSuspensionPage = cursor.getInt(5) == 0;
                    space.hasUnreadTopics = cursor.getInt(6) > 0;
                    space.hasUnreadMyTopics = cursor.getInt(7) > 0;
                    space.hasDirectMessage = cursor.getInt(8) > 0;
                    space.hasMention = cursor.getInt(9) > 0;
                    space.userStatusClearAt = cursor.isNull(10) ? null : cursor.getLong(10);
                    space.userStatusNotificationDisabled = cursor.getInt(11) == 1;
                    result.spaces.add(space);
                }
            } finally {
                cursor.close();
            }
            return result;
        }
    }
}
