/*
 * Runs the topic screen: a toolbar with search and a mode spinner, a drawer of spaces and account
 * actions, and two lists that take turns being visible, an expandable one for groups or search
 * sections and a flat cursor list. Loads go through TopicListLoader and come back to
 * MainActivityListHost, which fills the matching adapter and shows its list; callers clear the old
 * lists only when loadTopics says a load started. Long presses mark a selectedId in the adapter
 * showing the row, and closing the menu or move dialog resets it to -1. On resume topics reload
 * and checkSuspension may disable the screen.
 */
package velvitor.android.main;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.google.firebase.messaging.FirebaseMessaging;

import app.api.ApiAction;
import app.api.AppRequestManager;
import app.api.PostReceiver;
import app.api.TimeUtils;
import app.api.TopicMenus;
import app.api.WeakAsyncTask;

import download.DownloadProgressDialog;
import download.MessageFileUtils;

import fcm.RegisterDeviceAction;

import main.actions.AccountClickListener;
import main.actions.AddTopicMenuListener;
import main.actions.MainActivityListener;
import main.actions.MainDrawerToggle;
import main.actions.SearchCloseListener;
import main.actions.SearchQueryListener;
import main.actions.SearchTabClickListener;
import main.actions.SignOutClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.chat.model.MyPlan;
import app.chat.model.MySpace;
import app.chat.model.MyUserStatus;
import model.NotificationMessageSettings;
import app.chat.model.Space;
import model.GroupedTopics;
import model.TopicCursor;
import model.TopicGroup;
import app.chat.model.MyTopicInfo;

import app.mention.MentionCallback;
import app.mention.NotificationSettings;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import app.permission.DownloadManagerFactory;

import app.space.list.SpaceListAdapter;

import app.session.UserStatusStore;

import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.MyPlanDao;
import app.db.MyTopicsSync;

import app.suspension.SuspensionNotifier;

import app.topics.ui.DropdownAdapter;
import app.topics.ui.MainScreenDependencies;
import app.topics.ui.RowFactory;
import app.topics.ui.TopicDropdownItems;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.search.SearchActivity;
import velvitor.android.settings.SettingsActivity;
import velvitor.android.topic.TopicActivity;
import velvitor.android.view.MainMenuLayout;
import velvitor.android.view.MyExpandableListView;
import velvitor.android.view.MyListView;
import velvitor.android.view.OverscrollHelper;

import app.main.AppUtils;
import app.util.CursorUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * Registered in onCreate, marked not ready in onPause, resumed in onResume and unregistered in
     * onDestroy.
     */
    public final PostReceiver postReceiver = new PostReceiver(this);
    public Toolbar toolbar;
    public MyListView allTopicsList;
    public MyExpandableListView expandableList;
    public Spinner modeSpinner;
    public View tabLayout;
    public View drawerDot;
    public View disabledLayout;
    public ProgressBar progressBar;
    public TextView emptyView;
    public MenuItem addTopicItem;
    public MainMenuLayout mainMenu;
    public DrawerLayout drawerLayout;
    public MainDrawerToggle drawerToggle;
    public SearchView searchView;
    public DrawerContentLayout drawerContent;
    /**
     * Adapter for grouped topics; its groups list holds fixedGroupCount leading rows followed by
     * TopicGroup entries, which the context menu code relies on.
     */
    public main.actions.TopicListAdapter groupAdapter;
    /**
     * Cursor-backed adapter of the flat list, used for the all-topics and archived cursors.
     */
    public app.topics.ui.TopicListAdapter cursorAdapter;
    /**
     * Search-section adapter, created on the first search result and null before that, which is
     * why every use checks it.
     */
    public TopicListAdapter topicAdapter;
    public TopicListLoader mainPresenter;
    /**
     * Expanded state of the group whose id is Integer.MAX_VALUE; it lives only in memory, while
     * other groups keep theirs in topic_groups.is_opened.
     */
    public boolean groupsOpened = true;
    /**
     * Search sections the user collapsed, keyed by category so the choice carries over to later
     * searches.
     */
    public final HashSet<TopicListAdapter.TopicCategory> collapsedGroups = new HashSet<>();
    /**
     * While true, the next spinner selection event is swallowed; it starts true for the event the
     * spinner delivers after its listener is set in onCreate, and onNewIntent sets it again after
     * changing the selection.
     */
    public boolean spinnerInitialized = true;

    /**
     * One shared instance, so setGroupedTopics can detach it and put the same one back.
     */
    public final GroupExpandListener groupExpandListener = new GroupExpandListener(this);
    /**
     * Row id taken from the last context item that carried list menu info; -1 until then.
     */
    public long contextMenuId = -1L;
    /**
     * Dialog created by showMoveDialog; while it is non-null, openTopicIfAllowed refuses to open
     * topics.
     */
    public AlertDialog currentDialog;

    /**
     * Records an expand or collapse according to the adapter currently installed in the expandable
     * list; positions are group positions of that adapter.
     */
    public static void setGroupOpenState(MainActivity activity, int position, boolean opened) {
        if (activity.expandableList.getExpandableListAdapter() == activity.groupAdapter) {
            Object group = activity.groupAdapter.getGroup(position);
            if (group instanceof TopicGroup) {
                TopicGroup topicGroup = (TopicGroup) group;
                // The group with id Integer.MAX_VALUE is kept only in groupsOpened; any other
                // group is written to topic_groups.is_opened as 1 or 0, and rows that are not
                // TopicGroup are ignored.
                if (topicGroup.id == Integer.MAX_VALUE) {
                    activity.groupsOpened = opened;
                } else {
                    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
                    db.execSQL("update topic_groups set is_opened = ? where _id = ?",
                            new Object[]{opened ? 1 : 0, topicGroup.id});
                }
            }
        } else if (activity.expandableList.getExpandableListAdapter() == activity.topicAdapter) {
            // For search sections the section's category is removed from collapsedGroups on expand
            // and added on collapse.
            Pair pair = activity.topicAdapter.getGroupPair(position);
            if (pair instanceof Pair) {
                if (opened) {
                    activity.collapsedGroups.remove(pair.first);
                } else {
                    activity.collapsedGroups.add((TopicListAdapter.TopicCategory) pair.first);
                }
            }
        }
    }

    /**
     * Switches toolbar pieces between the two modes, picks either the spinner's TopicFilter or a
     * query source from searchMode, and starts a load with cache and remote fetch.
     */
    public static void setSearchMode(MainActivity activity, boolean searchMode) {
        activity.addTopicItem.setVisible(searchMode);
        activity.tabLayout.setVisibility(searchMode ? View.INVISIBLE : View.VISIBLE);
        activity.modeSpinner.setVisibility(searchMode ? View.VISIBLE : View.INVISIBLE);
        int pos = activity.modeSpinner.getSelectedItemPosition();
        TopicListTask.TopicSource topicSource = searchMode ?
                TopicListTask.TopicFilter.values()[pos]
                : new TopicListTask.SearchTopicSource(activity.searchView.getQuery().toString());

        // The lists are cleared only when a load actually started, so a refused load, for example
        // with no current space, leaves the current rows in place.
        if (activity.loadTopics(topicSource, true, true)) {
            activity.clearLists();
        }
    }

    /**
     * Opens TopicActivity for a positive id when no move dialog exists, passing the selected
     * dropdown mode by name. The return value tells click listeners whether the click was
     * consumed; false leaves the list's default handling in effect.
     */
    public static boolean openTopicIfAllowed(MainActivity activity, long topicId) {
        boolean allowed = topicId > 0 && activity.currentDialog == null;
        if (allowed) {
            Intent intent = new Intent(activity, TopicActivity.class);
            intent.putExtra("topicId", topicId);
            intent.putExtra("dropdownItem", activity.mainMenu.getSelectedTopicMode().toString());
            activity.startActivity(intent);
        }
        return allowed;
    }

    /**
     * Decides whether the screen is disabled and which one-time plan notice to show for the space.
     * suspensionTab codes: 1 shows nothing, 2 the 30-day notice, 3 the 90-day notice; each notice
     * is remembered per space in default preferences once shown.
     */
    public final void checkSuspension(String spaceKey, String role, MyPlan plan) {
        // An unpaid plan past the renewal cutoff disables the screen and stops here; otherwise the
        // menu is made visible again first, which undoes an earlier disable.
        SuspensionNotifier.suspensionDialogShown = !plan.paid && SuspensionNotifier.SuspensionHelper.isRenewalCutoffPassed();
        if (SuspensionNotifier.suspensionDialogShown) {
            setMainMenuVisible(false);
            return;
        } else {
            setMainMenuVisible(true);
        }

        SuspensionNotifier suspensionNotifier = new SuspensionNotifier(this);
        int suspensionTab;
        // Guests never get a notice.
        if (!"GUEST".equals(role)) {
            Context context = suspensionNotifier.context;
            LocalDate today = suspensionNotifier.today;
            // The free plan counts days to freePlanEndDate; other plans count days to the local
            // date of endAt.
            if ("velvitor.free".equals(plan.planKey)) {
                long days = today.until(suspensionNotifier.freePlanEndDate, ChronoUnit.DAYS);
                // Whole days of the duration
                long daysLeft = days;
                // Worked example: 45 days left is over 30 and at most 90, so code 3 unless the
                // 90-day notice was already seen; 100 days gives 1; 20 days gives 2 unless the
                // 30-day notice was seen. Zero or negative counts also land in the 30-day branch.
                if (daysLeft > 30L) {
                    if (daysLeft <= 90L && !SuspensionNotifier.SuspensionHelper.isNinetyDayNoticeShown(context, spaceKey)) {
                        suspensionTab = 3;
                    } else {
                        suspensionTab = 1;
                    }
                } else if (SuspensionNotifier.SuspensionHelper.isThirtyDayNoticeShown(context, spaceKey)) {
                    suspensionTab = 1;
                } else {
                    suspensionTab = 2;
                }
            } else {
                Instant endInstant = Instant.ofEpochMilli(plan.endAt);
                ZoneId zone = ZoneId.systemDefault();
                LocalDate endDate = ZonedDateTime.ofInstant(endInstant, zone).toLocalDateTime().toLocalDate();
                // End dates before noticeStartDate, or today or earlier, show nothing; only later
                // end dates are counted in days.
                if (endDate.compareTo(suspensionNotifier.noticeStartDate) < 0 || endDate.compareTo(today) <= 0) {
                    suspensionTab = 1;
                } else {
                    long days = today.until(endDate, ChronoUnit.DAYS);
                    // Whole days of the duration
                    long daysLeft = days;
                    // Same thresholds as the free-plan branch above.
                    if (daysLeft > 30L) {
                        if (daysLeft <= 90L && !SuspensionNotifier.SuspensionHelper.isNinetyDayNoticeShown(context, spaceKey)) {
                            suspensionTab = 3;
                        } else {
                            suspensionTab = 1;
                        }
                    } else if (SuspensionNotifier.SuspensionHelper.isThirtyDayNoticeShown(context, spaceKey)) {
                        suspensionTab = 1;
                    } else {
                        suspensionTab = 2;
                    }
                }
            }
        } else {
            suspensionTab = 1;
        }

        // The shown flag is checked again here and the key NOTIFY_SUSPENSION_30_DAYS_SHOWN- plus
        // the space key is stored after the dialog is requested, so the notice does not come back
        // for that space.
        if (suspensionTab == 2
                && !SuspensionNotifier.SuspensionHelper.isThirtyDayNoticeShown(this, spaceKey)) {
            SuspensionNotifier.SuspensionHelper.showSuspensionDialog(this, plan);
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("NOTIFY_SUSPENSION_30_DAYS_SHOWN-".concat(spaceKey), true)
                    .apply();
        } else if (suspensionTab == 3
                && !SuspensionNotifier.SuspensionHelper.isNinetyDayNoticeShown(this, spaceKey)) {
            SuspensionNotifier.SuspensionHelper.showSuspensionDialog(this, plan);
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("NOTIFY_SUSPENSION_90_DAYS_SHOWN-".concat(spaceKey), true)
                    .apply();
        }
    }

    public final void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public final TopicListTask.TopicSource currentSearchMode() {
        // isIconified() is true while the search view is iconified, meaning not searching. In that
        // state the spinner position indexes TopicFilter, so the spinner order must match the order
        // of that enum.
        if (searchView.isIconified()) {
            int mode = modeSpinner.getSelectedItemPosition();
            return TopicListTask.TopicFilter.values()[mode];
        } else {
            return new TopicListTask.SearchTopicSource(searchView.getQuery().toString());
        }
    }

    /**
     * Empties and hides both lists and the empty text without loading anything; callers use it
     * right after a load starts, or with setSpinnerVisible(false) when there is no space.
     * loadedCount is reset and the cursor dropped so no stale rows remain.
     */
    public final void clearLists() {
        emptyView.setVisibility(View.INVISIBLE);

        expandableList.setVisibility(View.INVISIBLE);
        groupAdapter.groups = Collections.emptyList();
        groupAdapter.notifyDataSetChanged();
        if (topicAdapter != null) {
            topicAdapter.groups.clear();
            topicAdapter.notifyDataSetChanged();
        }

        allTopicsList.setVisibility(View.INVISIBLE);
        cursorAdapter.loadedCount = 0;
        cursorAdapter.changeCursor(null);
    }

    /**
     * Starts a load of source for the current space through mainPresenter; returns false without
     * touching the UI when no space is selected or the loader refuses. On start the progress bar
     * spans the width and runs indeterminate until onStopLoading resets it.
     */
    public final boolean loadTopics(TopicListTask.TopicSource source, boolean useCache, boolean fetchRemote) {
        TopicListLoader presenter = mainPresenter;
        String spaceKey = CurrentSpace.getCurrentSpaceKey();
        boolean loaded = spaceKey != null && presenter.load(source, useCache, fetchRemote, spaceKey, null);
        if (loaded) {
            progressBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        return loaded;
    }

    /**
     * Loads whatever the spinner or search view currently selects.
     */
    public final boolean reloadTopics(boolean useCache, boolean fetchRemote) {
        return loadTopics(currentSearchMode(), useCache, fetchRemote);
    }

    /**
     * Switches the screen between normal and disabled. Hiding removes the add and search items,
     * the spinner and its line, all lists and the empty text, makes three drawer items unclickable
     * and shows disabledLayout. Showing restores the controls but not the lists; showList and
     * onStopLoading do nothing while disabledLayout is visible, so lists come back with the next
     * load after it is hidden.
     */
    public final void setMainMenuVisible(boolean isVisible) {
        toolbar.getMenu().findItem(R.id.menu_add_topic).setVisible(isVisible);
        toolbar.getMenu().findItem(R.id.menu_search).setVisible(isVisible);
        modeSpinner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.line).setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (!isVisible) {
            expandableList.setVisibility(View.GONE);
            allTopicsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        mainMenu.findViewById(R.id.dm_item).setClickable(isVisible);
        mainMenu.findViewById(R.id.notification_item).setClickable(isVisible);
        mainMenu.findViewById(R.id.likes_activity_item).setClickable(isVisible);

        disabledLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Uses mainMenu's visibility as the current state and returns early when it already matches.
     * Hiding also hides the empty text; showing leaves it for the load result to decide. The
     * progress bar follows the same visibility.
     */
    public final void setSpinnerVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (mainMenu.getVisibility() == visibility) {
            return;
        }
        if (!visible) {
            emptyView.setVisibility(visibility);
        }
        mainMenu.setVisibility(visibility);
        progressBar.setVisibility(visibility);
    }

    /**
     * Returns false when the topic is not in the local store, so callers reset the highlight to
     * -1. Pinned topics get the move dialog and an empty context menu; others get list_topic
     * prepared for that topic.
     */
    public final boolean showTopicContextMenu(ContextMenu menu, long topicId) {
        MyTopicInfo topic = MyTopicsSync.loadTopic(topicId);
        if (topic == null) {
            return false;
        }

        boolean pinned = "pinned".equals(topic.myTopicKind);
        if (pinned) {
            showMoveDialog(topicId, topic.exTopicGroupId, topic.exTopicGroupName);
        } else {
            getMenuInflater().inflate(R.menu.list_topic, menu);
            TopicMenus.prepareMenu(menu, topic);
        }

        return true;
    }

    /**
     * Builds the unpin and move dialog for the topic and its previous group, -1 and null when
     * there is none, and keeps it in currentDialog. On dismiss every adapter drops its highlight
     * and currentDialog is cleared, which lets topics open again.
     */
    public final void showMoveDialog(long topicId, long topicGroupId, String topicGroupName) {
        currentDialog = TopicMenus.createUnpinDialog(MainActivity.this, topicId,
                topicGroupId, topicGroupName, topicChangeCallback);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                groupAdapter.selectedId = -1L;
                groupAdapter.notifyDataSetChanged();
                if (topicAdapter != null) {
                    topicAdapter.selectedId = -1L;
                    topicAdapter.notifyDataSetChanged();
                }
                cursorAdapter.selectedId = -1L;
                cursorAdapter.notifyDataSetChanged();
                currentDialog = null;
            }
        });
    }

    /**
     * Runs after a topic action: reloads the current source with cache and remote fetch and hands
     * the ApiAction to the loader with the request.
     */
    public final Consumer topicChangeCallback = new Consumer() {
        @Override
        public void accept(Object value) {
            ApiAction action = (ApiAction) value;
            mainPresenter.load(currentSearchMode(), true, true, CurrentSpace.getCurrentSpaceKey(), action);
        }
    };

    /**
     * Turns fetched message settings into one of four type strings and stores it under
     * notification_message_type in default preferences.
     */
    public final WeakAsyncTask.Callback notificationSettingsCallback = new WeakAsyncTask.Callback(this, false) {
        @Override
        public void onError(WeakAsyncTask task, Exception e) {
            super.onError(task, e);
        }

        @Override
        public void onSuccess(WeakAsyncTask task, Object result) {
            NotificationMessageSettings messageSettings = (NotificationMessageSettings) result;
            Context context = MainActivity.this;
            boolean myTopicPost = messageSettings.myTopicPost;
            // Checks go from widest to narrowest: all five flags give ALL; all but allTopicPost
            // give MY_TOPICS; any other mix with mention gives DM_MENTIONS; without mention the
            // result is NONE. Example: myTopicPost, myTopicReply and mention true but myTopicLike
            // false gives DM_MENTIONS.
            String type = myTopicPost && messageSettings.myTopicReply && messageSettings.myTopicLike
                    && messageSettings.allTopicPost && messageSettings.mention ? "ALL"
                    : myTopicPost && messageSettings.myTopicReply && messageSettings.myTopicLike
                    && messageSettings.mention ? "MY_TOPICS"
                    : messageSettings.mention ? "DM_MENTIONS" : "NONE";
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("notification_message_type", type).apply();
        }
    };

    /**
     * Refreshes the drawer's account image and the status icon for the current space, and does
     * nothing without a space. The icon shows when the stored user status turns notifications off
     * and has not expired, or else when scheduled do-not-disturb is enabled in global settings and
     * the current time is inside its window.
     */
    public final void refreshSpaceHeader() {
        try {
            String spaceKey = CurrentSpace.getCurrentSpaceKey();
            if (spaceKey == null) return;

            String notificationSettingsJson = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance)
                    .getString("global_notification_settings", null);
            String accountImageUrl = AccountStore.getMyImageUrl();
            SQLiteOpenHelper dbHelper = VelvitorApp.instance.dbHelper;
            // Only the first row for the space is used.
            String sql = StringsKt.trimIndent("\n            select _id, space_key, emoji, message, clear_at, is_notification_disabled, \n            created_at, updated_at\n            from space_user_status\n            where space_key = ?\n        ");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Starts true; only the schedule branch below can clear it.
            boolean doNotDisturbActive = true;

            Cursor cursor = db.rawQuery(sql, new String[]{spaceKey});
            MyUserStatus myStatus;
            Throwable failure = null;
            try {
                if (cursor.moveToFirst()) {
                    myStatus = UserStatusStore.fromCursor(cursor);
                } else {
                    myStatus = null;
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                // closeFinally closes the cursor and, when the read failed, adds a close failure
                // to the original exception instead of replacing it.
                CloseableKt.closeFinally(cursor, failure);
            }

            // A status that is still valid and turns notifications off keeps the icon
            boolean statusDisablesNotifications = myStatus != null
                    && (myStatus.clearAt == null || System.currentTimeMillis() < myStatus.clearAt)
                    && myStatus.notificationDisabled;
            // Example: clearAt null or in the future with notificationDisabled set skips this
            // block and keeps the icon; otherwise the schedule decides.
            if (!statusDisablesNotifications) {
                app.model.NotificationSettings.Scheduled scheduledSettings;
                // The global settings JSON is parsed on every call; missing JSON or a disabled
                // schedule means no do-not-disturb, and a JSON error propagates through
                // sneakyThrow.
                if (notificationSettingsJson != null
                        && (scheduledSettings = (app.model.NotificationSettings.Scheduled) ((app.model.NotificationSettings.DoNotDisturb)
                        new app.model.NotificationSettings(new JSONObject(notificationSettingsJson)).doNotDisturb.getValue())
                        .scheduled.getValue()).enabled) {
                    Date now = new Date();
                    // The time is formatted as HH:mm in the default time zone and
                    // TimeUtils.isInRange decides whether it lies between start and end.
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                    String nowFormatted = df.format(now);
                    doNotDisturbActive = TimeUtils.isInRange(scheduledSettings.start, scheduledSettings.end, nowFormatted);
                } else {
                    doNotDisturbActive = false;
                }
            }
            AppUtils.loadImage(accountImageUrl, drawerContent.accountImage);
            drawerContent.notificationStatusImage.setVisibility(View.GONE);
            if (doNotDisturbActive) {
                drawerContent.notificationStatusImage.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            // Rethrows whatever failed unchanged, checked exceptions included.
            throw sneakyThrow(t);
        }
    }

    /**
     * Shows the drawer dot when any space other than the current one has unread activity that the
     * stored notification type covers; null spaces leave the dot as it is. The dot is hidden
     * first, so it clears when nothing qualifies.
     */
    public final void updateDrawerDot(String spaceKey, List<Space> spaces) {
        if (spaces != null) {
            drawerDot.setVisibility(View.GONE);
            for (Space space : spaces) {
                // The current space is skipped.
                if (!space.key.equals(spaceKey)) {
                    boolean showDot = false;
                    String type = NotificationSettings.getNotificationMessageType(this, "MY_TOPICS");
                    // Each type widens the previous one: DM_MENTIONS counts direct messages and
                    // mentions, MY_TOPICS adds unread own topics, ALL adds any unread topic. Any
                    // other value, such as NONE, never shows the dot.
                    switch (type) {
                        case "ALL":
                            showDot = space.hasUnreadTopics
                                    || space.hasUnreadMyTopics
                                    || space.hasDirectMessage
                                    || space.hasMention;
                            break;
                        case "MY_TOPICS":
                            showDot = space.hasUnreadMyTopics
                                    || space.hasDirectMessage
                                    || space.hasMention;
                            break;
                        case "DM_MENTIONS":
                            showDot = space.hasDirectMessage
                                    || space.hasMention;
                            break;
                    }
                    if (showDot) {
                        drawerDot.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result for request code 20 closes this activity.
        if (requestCode == 20) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back closes the drawer first, then collapses an open search, and only then leaves the
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if (searchView.isIconified()) {
            super.onBackPressed();
        } else {
            searchView.setIconified(true);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBarDrawerToggle toggle = drawerToggle;
        // The toggle has to receive configuration changes to keep its indicator in step.
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // The id comes from either menu-info type so both lists share this path; it is stored so a
        // later selection whose menu info is neither type acts on the last recorded row.
        if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            contextMenuId = info.id;
        } else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            contextMenuId = info.id;
        }

        // menu_move only carries the move submenu, so it is not dispatched itself.
        if (item.getItemId() != R.id.menu_move) {
            TopicMenus.handleMenuItem(this, item, contextMenuId, topicChangeCallback);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onContextMenuClosed(Menu menu) {
        // Clears the row highlight in all adapters whether or not an item was chosen.
        super.onContextMenuClosed(menu);
        groupAdapter.selectedId = -1L;
        groupAdapter.notifyDataSetChanged();
        if (topicAdapter != null) {
            topicAdapter.selectedId = -1L;
            topicAdapter.notifyDataSetChanged();
        }
        cursorAdapter.selectedId = -1L;
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the whole screen; views and adapters are wired before mainPresenter is created, and
     * mainPresenter exists before onResume calls reloadTopics. A user without an account is sent
     * to login at the end of setup.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppEvent.TabChanged(AppEvent.EntryPointTab.Topic);

        setContentView(R.layout.activity_main);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mainScreenDependencies = new MainScreenDependencies(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);
        toolbar.inflateMenu(R.menu.activity_main);
        // Every toolbar menu item click goes to AddTopicMenuListener.
        toolbar.setOnMenuItemClickListener(new AddTopicMenuListener(this));
        Menu menu = toolbar.getMenu();
        addTopicItem = menu.findItem(R.id.menu_add_topic);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint(getText(R.string.hint_search));
        searchView.setOnSearchClickListener(new SearchTabClickListener(this));
        searchView.setOnCloseListener(new SearchCloseListener(this));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
        // prevent opening keyboard
        searchView.setFocusable(false);
        searchView.clearFocus();

        drawerLayout = findViewById(R.id.drawer_layout);
        MainDrawerToggle toggle = new MainDrawerToggle(this, this, drawerLayout, toolbar);
        drawerToggle = toggle;
        // Enable the drawer indicator
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(toggle);

        // Set up the drawer content
        drawerContent = findViewById(R.id.drawer_content);
        MainActivityListener drawerListener = new MainActivityListener(this);
        drawerContent.listener = drawerListener;
        drawerContent.spaceNameText = (TextView) drawerContent.findViewById(R.id.space_name_text);
        drawerContent.spaceImage = (ImageView) drawerContent.findViewById(R.id.space_image);
        drawerContent.spaceLine = drawerContent.findViewById(R.id.space_line);
        // Space icons are five margins wide.
        int spaceImageSize = drawerContent.getContext().getResources().getDimensionPixelSize(R.dimen.margin) * 5;
        AppRequestManager glideRequests = (AppRequestManager) Glide.with(drawerContent.getContext());
        drawerContent.glideRequests = glideRequests;
        drawerContent.spacesAdapter = new SpaceListAdapter(glideRequests, spaceImageSize, drawerContent.spaceClickListener);
        RecyclerView spaceList = drawerContent.spaceList = (RecyclerView) drawerContent.findViewById(R.id.space_list);
        spaceList.setAdapter(drawerContent.spacesAdapter);
        drawerContent.accountImage = (ImageView) drawerContent.findViewById(R.id.account_image);
        drawerContent.notificationStatusImage = (ImageView) drawerContent.findViewById(R.id.status_image);
        // The space header shows or hides the list of spaces.
        drawerContent.findViewById(R.id.change_space_layout).setOnClickListener(v -> spaceList.setVisibility(spaceList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        drawerContent.findViewById(R.id.user_status_settings).setOnClickListener(new AccountClickListener(drawerListener, 0));
        drawerContent.findViewById(R.id.organization_settings).setOnClickListener(new SignOutClickListener(drawerListener, 0));
        drawerContent.findViewById(R.id.application_settings).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        });
        drawerContent.findViewById(R.id.my_profile).setOnClickListener(new AccountClickListener(drawerListener, 1));
        drawerContent.findViewById(R.id.log_out).setOnClickListener(new SignOutClickListener(drawerListener, 1));
        // Drawer content changes animate over 100 ms while appearing and disappearing views switch
        // instantly.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(100L);
        transition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 0L);
        transition.setDuration(LayoutTransition.DISAPPEARING, 0L);
        transition.setDuration(LayoutTransition.APPEARING, 0L);
        drawerContent.setLayoutTransition(transition);

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityResultContracts.RequestPermission permissionContract = new ActivityResultContracts.RequestPermission();
                // The result is ignored; the request is made only while the permission is missing.
                registerForActivityResult(permissionContract, granted -> { }).launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // An account id of -1 means nobody is signed in; device registration and notification
        // fetches run only for a signed-in user.
        if (AccountStore.getMyAccountId() != -1) {
            RegisterDeviceAction registerDeviceAction = RegisterDeviceAction.INSTANCE;
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance();
            }
            // Each fetched messaging token is passed to RegisterDeviceAction.
            messaging.getToken().addOnSuccessListener(token -> registerDeviceAction.invoke(token));

            // Fetch the notification type when none is stored yet.
            if (NotificationSettings.getNotificationMessageType(this, null) == null) {
                WeakAsyncTask.Callback callback = notificationSettingsCallback;
                new NotificationSettings.NotificationTypeTask(callback)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            // Kept in a field: the task holds its callback only weakly.
            mentionCallback = new MentionCallback(this);
            new NotificationSettings.FetchMentionTask(mentionCallback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        drawerDot = findViewById(R.id.drawer_dot);

        if (getIntent().hasExtra("spaceKey")) {
            // The extra is stored as current_space_key before the list mode is read below.
            AppUtils.putPreference("current_space_key", getIntent().getStringExtra("spaceKey"));
            VelvitorApp.instance.analytics.setCurrentSpace(CurrentSpace.getCurrentSpace());
        }
        mainMenu = findViewById(R.id.main_menu_layout);
        mainMenu.attach(this);
        mainMenu.setSpacesLoadListener(new MainMenuLayout.SpacesLoadListener() {
            @Override
            public void onSpacesLoaded(List<Space> spaces, String spaceKey) {
                updateDrawerDot(spaceKey, spaces);
                drawerContent.setSpaces(spaces, spaceKey);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
        // One-time migration: a stored cache_ver below 9 copies the old main_navigation_position,
        // 1 meaning all and anything else groups, into every space's list_mode. A missing
        // cache_ver reads as Integer.MAX_VALUE, so it skips the migration; commit writes before
        // setup continues.
        if (prefs.getInt("cache_ver", Integer.MAX_VALUE) < 9) {
            SharedPreferences.Editor editor = prefs.edit();
            int navigationPosition = prefs.getInt("main_navigation_position", 0);
            boolean listModeAll = (navigationPosition == 1);
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            db.execSQL("update spaces set list_mode = ?", new Object[]{listModeAll ? "all" : "groups"});
            editor.remove("main_navigation_position");
            editor.putInt("cache_ver", 9);
            editor.commit();
        }

        modeSpinner = findViewById(R.id.spinner);
        modeSpinner.setAdapter(new DropdownAdapter(LayoutInflater.from(this)));

        String spaceKey = CurrentSpace.getCurrentSpaceKey();
        // Groups are the default: anything but all in the current space's list_mode, or no space
        // at all, selects groups at spinner position 1.
        boolean showGroups = spaceKey == null ||
                !"all".equals(CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
                        "select list_mode from spaces where key = ?", new String[]{spaceKey}));
        if (showGroups) {
            mainMenu.setSelectedTopicMode(TopicDropdownItems.MY_TOPIC_GROUPS);
            modeSpinner.setSelection(1);
        }
        // Spinner positions: 0 all topics, 1 groups, 2 archived.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Skips one selection event while spinnerInitialized is set.
                if (spinnerInitialized) {
                    spinnerInitialized = false;
                    return;
                }
                TopicDropdownItems requestedMode = TopicDropdownItems.MY_TOPIC_GROUPS;
                if (position == 0) requestedMode = TopicDropdownItems.ALL_TOPICS;
                if (position == 2) requestedMode = TopicDropdownItems.ARCHIVED_TOPICS;
                mainMenu.setSelectedTopicMode(requestedMode);
                // Only the two list modes are remembered per space; choosing archived leaves
                // list_mode unchanged.
                if (position < 2) {
                    boolean groups = (position != 0);
                    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
                    db.execSQL("update spaces set list_mode = ? where key = ?",
                            new Object[]{groups ? "groups" : "all", CurrentSpace.getCurrentSpaceKey()});
                }
                // Lists are cleared only when the reload started.
                if (reloadTopics(true, true)) {
                    clearLists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        // Hands the current query to SearchActivity.
        findViewById(R.id.search_message_button).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            intent.putExtra("query", searchView.getQuery());
            MainActivity.this.startActivity(intent);
        });

        progressBar = findViewById(R.id.refresh_progress);
        emptyView = findViewById(R.id.empty_view);
        disabledLayout = findViewById(R.id.disabled_layout);
        TextView contentDescription = disabledLayout.findViewById(R.id.textview_velvitor_unavailable_details);
        contentDescription.setMovementMethod(LinkMovementMethod.getInstance());

        groupAdapter = new main.actions.TopicListAdapter(this);

        expandableList = findViewById(R.id.main_expandable_list_view);
        // Pull-to-refresh skips the cache when online; offline it reports the error and hides the
        // progress bar.
        expandableList.refreshHelper = new OverscrollHelper(expandableList.getContext(), progressBar, false, () -> {
            if (AppUtils.isNetworkAvailable()) {
                reloadTopics(false, true);
            } else {
                AppUtils.showNetworkError(MainActivity.this, false);
                AppUtils.hideView(progressBar);
            }
        });
        // Group and child clicks both try to open a topic by row id; a false return lets the list
        // expand or collapse the group.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
                return openTopicIfAllowed(MainActivity.this, id);
            }
        });
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return openTopicIfAllowed(MainActivity.this, id);
            }
        });
        // Collapse and expand both go through setGroupOpenState; expansion uses the shared
        // groupExpandListener so setGroupedTopics can detach it.
        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                setGroupOpenState(MainActivity.this, groupPosition, false);
            }
        });
        expandableList.setOnGroupExpandListener(groupExpandListener);
        cursorAdapter = new app.topics.ui.TopicListAdapter(this, getLayoutInflater(), new RowFactory(this, getLayoutInflater()));
        allTopicsList = findViewById(R.id.all_list_view);
        allTopicsList.setAdapter(cursorAdapter);
        allTopicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only topic rows open a topic; other row layouts in the flat list are ignored.
                if (view.getId() == R.id.topic_list_item_layout) {
                    Intent intent = new Intent(MainActivity.this, TopicActivity.class);
                    intent.putExtra("topicId", id);
                    intent.putExtra("dropdownItem", mainMenu.getSelectedTopicMode().toString());
                    startActivityForResult(intent, 1);
                }
                // Unchecks the row so it does not stay highlighted.
                allTopicsList.setItemChecked(position, false);
            }
        });
        allTopicsList.refreshHelper = new OverscrollHelper(allTopicsList.getContext(), progressBar, false, () -> {
            if (AppUtils.isNetworkAvailable()) {
                reloadTopics(false, true);
            } else {
                AppUtils.showNetworkError(MainActivity.this, false);
                AppUtils.hideView(progressBar);
            }
        });
        registerForContextMenu(expandableList);
        registerForContextMenu(allTopicsList);

        // Created after both lists and adapters exist, since the host it receives writes to them.
        mainPresenter = new TopicListLoader(new MainActivityListHost());

        // Without an account the screen hands off to login; with an id but no cached account a
        // reset task runs with topicsCallback.
        if (AccountStore.getMyAccountId() == -1) {
            AppUtils.goToLogin(MainActivity.this);
        } else {
            if (AccountStore.getMyAccount() == null) {
                new NotificationSettings.ResetTask(topicsCallback)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        // Posts in the current space reload its topics; the main menu's own receiver is registered
        // alongside.
        PostReceiver.PostListener[] receivers = {new PostReceiver.PostListener() {
            @Override
            public void onPost(PostReceiver.PostEvent postEvent) {
                if (postEvent.spaceKey.equals(CurrentSpace.getCurrentSpaceKey())) {
                    reloadTopics(true, true);
                } else {
                    // Mentions and direct messages are the posts every notification type but NONE covers.
                    if (postEvent.mention || postEvent.dm) {
                        drawerDot.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, mainMenu.getPostReceiver()};
        postReceiver.register(receivers);
    }

    /**
     * Initialized with the instance, before onCreate runs.
     */
    public final TopicsCallback topicsCallback = new TopicsCallback(this);
    public MentionCallback mentionCallback;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Marks the long-pressed row and fills the menu for whichever list and adapter it came
        // from.
        if (v == expandableList) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            long id = info.id;
            ExpandableListAdapter adapter = expandableList.getExpandableListAdapter();
            if (adapter == groupAdapter) {
                groupAdapter.selectedId = id;
                groupAdapter.notifyDataSetChanged();

                // The packed position tells a child row, a topic inside a group, from a group row.
                long packedItem = info.packedPosition;
                boolean isTopic = (ExpandableListView.getPackedPositionType(packedItem) == ExpandableListView.PACKED_POSITION_TYPE_CHILD);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedItem);

                if (groupAdapter.getGroup(groupPosition) != null && isTopic) {
                    getMenuInflater().inflate(R.menu.list_topic, menu);

                    // Collects every real group after the fixed rows for the move submenu and
                    // finds the one holding the topic. Example: fixedGroupCount 2, five entries, a
                    // child of position 3: entries 2 to 4 are listed and groupId is the id at 3. A
                    // child in the fixed region leaves groupId 0.
                    int groupId = 0;
                    List<Pair<Integer, String>> groups = new ArrayList<>();
                    for (int i = groupAdapter.fixedGroupCount; i < groupAdapter.groups.size(); i++) {
                        TopicGroup group = (TopicGroup) groupAdapter.groups.get(i);
                        if (group != null) {
                            groups.add(Pair.create(group.id, group.name));
                            if (i == groupPosition) {
                                groupId = group.id;
                            }
                        }
                    }

                    MenuItem menuItem = menu.findItem(R.id.menu_move).setVisible(true);
                    SubMenu subMenu = menuItem.getSubMenu();
                    TopicMenus.populateMoveMenu(subMenu, groups, groupId);
                } else if (groupPosition < groupAdapter.fixedGroupCount) {
                    SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
                    Cursor cursor = db.rawQuery("select g._id, g.name from topic_groups g " +
                            "where exists (select * from topics t where t._id = ? and t.ex_topic_group_id = g._id)", new String[]{String.valueOf(id)});
                    Pair<Long, String> topicGroupPair = null;
                    if (cursor.moveToNext()) {
                        topicGroupPair = Pair.create(cursor.getLong(0), cursor.getString(1));
                    }
                    cursor.close();
                    if (topicGroupPair == null) {
                        showMoveDialog(id, -1L, null);
                    } else {
                        showMoveDialog(id, topicGroupPair.first, topicGroupPair.second);
                    }
                }
            } else if (adapter == topicAdapter) {
                // Search rows need a positive id and a locally known topic; otherwise the
                // highlight becomes -1.
                if (id > 0) {
                    if (!showTopicContextMenu(menu, id)) {
                        id = -1;
                    }
                } else {
                    id = -1;
                }
                topicAdapter.selectedId = id;
                topicAdapter.notifyDataSetChanged();
            }
        } else if (v == allTopicsList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            long id = info.id;
            // Same rule for the flat list: a topic missing locally gives -1.
            if (!showTopicContextMenu(menu, id)) {
                id = -1;
            }
            cursorAdapter.selectedId = id;
            cursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Undoes both registrations made in onCreate.
        postReceiver.unregister();
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int accountId = AccountStore.getMyAccountId();
        // When signed out, a finishing activity starts the intent again, otherwise the user goes
        // to login.
        if (accountId == -1) {
            if (isFinishing()) {
                startActivity(intent);
            } else {
                AppUtils.goToLogin(MainActivity.this);
            }
        } else {
            if (intent.hasExtra("dropdownItem")) {
                try {
                    TopicDropdownItems dropdownItem = TopicDropdownItems.valueOf(intent.getStringExtra("dropdownItem"));
                    // The enum's index is used as the spinner position, so TopicDropdownItems must
                    // list modes in spinner order; an unknown name is ignored.
                    int mode = Arrays.asList(TopicDropdownItems.values()).indexOf(dropdownItem);
                    if (modeSpinner.getSelectedItemPosition() != mode) {
                        modeSpinner.setSelection(mode);
                        // Set after setSelection so the resulting selection event is skipped; the
                        // lists are cleared and onResume, which follows a new intent, reloads
                        // them.
                        spinnerInitialized = true;
                        clearLists();
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Paired with postReceiver.resume() in onResume.
        postReceiver.ready = false;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // syncState matches the toggle to the restored drawer state; the hamburger icon is set
        // afterwards so it is the one shown.
        drawerToggle.syncState();
        toolbar.setNavigationIcon(R.drawable.hamburger);
    }

    @Override
    public final void onResume() {
        super.onResume();

        postReceiver.resume();

        if (mainMenu != null && AccountStore.getMyAccountId() != -1) {
            // Spaces reload on every resume without forcing.
            mainMenu.loadSpaces(false);
        }

        if (AccountStore.getMyAccountId() != -1) {
            // Without a current space both lists are cleared and mainMenu and the progress bar
            // hidden.
            if (CurrentSpace.getCurrentSpaceKey() == null) {
                clearLists();
                setSpinnerVisible(false);
            } else {
                reloadTopics(true, true);

                // The suspension check needs the space and a stored plan; if either is missing it
                // is skipped.
                MySpace mySpace = CurrentSpace.getCurrentSpace();
                if (mySpace == null) {
                    return;
                }
                MyPlan myPlan = MyPlanDao.INSTANCE.findPlan(mySpace.key);
                if (myPlan == null) {
                    return;
                }

                String role = mySpace.myRole;
                checkSuspension(mySpace.key, role, myPlan);
            }
        }
    }

    /**
     * Handles download-complete broadcasts, acting only on ids in
     * MessageFileUtils.pendingDownloadIds. A handled id leaves the set, stops being the current
     * download and closes the progress dialog; if DownloadManager still has the row, the file
     * opens with its media type, null when that column is absent.
     */
    public final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

            MainActivity activity = MainActivity.this;
            Set pendingDownloads = MessageFileUtils.pendingDownloadIds;
            if (!pendingDownloads.contains(downloadId)) return;
            pendingDownloads.remove(downloadId);

            if (MessageFileUtils.currentDownloadId == downloadId) {
                MessageFileUtils.currentDownloadId = -1L;
            }

            DownloadProgressDialog progressDialog = MessageFileUtils.progressDialog;
            if (progressDialog != null) {
                Dialog dialog = progressDialog.dialog;
                dialog.dismiss();
            }
            MessageFileUtils.progressDialog = null;

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = DownloadManagerFactory.get(activity).query(query);
            Throwable failure = null;
            try {
                if (cursor.moveToFirst()) {
                    String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    int typeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                    String mediaType = typeIdx > -1 ? cursor.getString(typeIdx) : null;
                    Uri downloadedFileUri = Uri.parse(uriStr);

                    MessageFileUtils.openFile(activity, downloadedFileUri, mediaType);
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                // The cursor is closed even when opening the file fails.
                CloseableKt.closeFinally(cursor, failure);
            }
        }
    };

    public MainScreenDependencies mainScreenDependencies;

    /**
     * Binds what the topic loader delivers to the lists: grouped topics to the expandable list
     * through groupAdapter, the all and archived cursors to the flat list through cursorAdapter,
     * and search results to the expandable list as active and archived sections. While the
     * disabled layout is shown the lists stay hidden.
     */
    public final class MainActivityListHost implements TopicListLoader.ListHost {

        /**
         * fixedGroupCount comes from pinnedCount; the context menu treats positions below it as
         * fixed rows and later ones as TopicGroup entries.
         */
        public void setGroupedTopics(GroupedTopics groupedTopics) {
            groupAdapter.groups = groupedTopics.list;
            groupAdapter.fixedGroupCount = groupedTopics.pinnedCount;
            showExpandableList(groupAdapter);
            // Groups open as stored: the recently joined group by groupsOpened, the others by
            // is_opened. The expand listener is off meanwhile, so the stored state is not
            // written back.
            expandableList.setOnGroupExpandListener(null);
            for (int i = groupedTopics.pinnedCount; i < groupedTopics.list.size(); i++) {
                Object item = groupedTopics.list.get(i);
                if (item instanceof TopicGroup) {
                    TopicGroup group = (TopicGroup) item;
                    setExpanded(i, group.id == Integer.MAX_VALUE ? groupsOpened : group.isOpened);
                }
            }
            expandableList.setOnGroupExpandListener(groupExpandListener);
            // An empty list still becomes visible; onStopLoading adds the empty text.
            showList(expandableList, groupedTopics.list.isEmpty());
        }

        /** The all-topics cursor; the divider goes after its pinned rows. */
        public void setTopics(TopicCursor cursor) {
            cursorAdapter.loadedCount = cursor.pinnedCount;
            showCursor(cursor);
        }

        /** The archived cursor, without a divider. */
        public void setTopics(Cursor cursor) {
            cursorAdapter.loadedCount = 0;
            showCursor(cursor);
        }

        /** Search results: the sections that found something, opened unless the user closed them. */
        public void setTopicSections(Cursor active, Cursor archived) {
            // Created lazily on the first search result.
            if (topicAdapter == null) {
                topicAdapter = new TopicListAdapter(MainActivity.this);
            }
            // The adapter owns its section cursors, so the previous ones are closed before they
            // are replaced.
            for (Pair<TopicListAdapter.TopicCategory, Cursor> section : topicAdapter.groups) {
                section.second.close();
            }
            topicAdapter.groups.clear();
            addSection(TopicListAdapter.TopicCategory.ALL, active);
            addSection(TopicListAdapter.TopicCategory.ARCHIVED, archived);
            showExpandableList(topicAdapter);
            // Positions match the sections actually added. Example: no active results and three
            // archived ones give a single ARCHIVED section at position 0.
            for (int i = 0; i < topicAdapter.groups.size(); i++) {
                setExpanded(i, !collapsedGroups.contains(topicAdapter.groups.get(i).first));
            }
            showList(expandableList, topicAdapter.groups.isEmpty());
        }

        public void onError(Exception exception) {
            AppUtils.handleError(exception, MainActivity.this, false);
        }

        /** The load ended: the progress bar goes, and an empty list shows the source's text. */
        public void onStopLoading(TopicListTask.TopicSource source) {
            // The progress bar is reset even when the screen is disabled.
            AppUtils.resetProgressBar(progressBar);
            if (disabledLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            ExpandableListAdapter adapter = expandableList.getExpandableListAdapter();
            // Emptiness is judged on the list the source uses; a missing expandable adapter counts
            // as empty.
            boolean empty = source.usesExpandableList()
                    ? adapter == null || adapter.getGroupCount() == 0
                    : cursorAdapter.getCount() == 0;
            if (empty) {
                emptyView.setText(source.emptyMessage(MainActivity.this));
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Empty cursors are closed here because only non-empty ones are kept by the adapter.
         */
        private void addSection(TopicListAdapter.TopicCategory category, Cursor cursor) {
            if (cursor.getCount() > 0) {
                topicAdapter.groups.add(Pair.create(category, cursor));
            } else {
                cursor.close();
            }
        }

        private void showCursor(Cursor cursor) {
            // The expandable list is hidden so only the flat list shows.
            cursorAdapter.changeCursor(cursor);
            expandableList.setVisibility(View.INVISIBLE);
            showList(allTopicsList, cursor.getCount() == 0);
        }

        private void showExpandableList(BaseExpandableListAdapter adapter) {
            // setAdapter runs only when switching adapters; otherwise the installed one is just
            // notified.
            if (expandableList.getExpandableListAdapter() != adapter) {
                expandableList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            allTopicsList.setVisibility(View.INVISIBLE);
        }

        private void setExpanded(int position, boolean expanded) {
            // Acts only on a real change, so listeners fire only then. In setGroupedTopics the
            // collapse listener stays attached, so a collapse here writes back the same is_opened
            // value it was read from.
            if (expanded != expandableList.isGroupExpanded(position)) {
                if (expanded) {
                    expandableList.expandGroup(position);
                } else {
                    expandableList.collapseGroup(position);
                }
            }
        }

        /**
         * Does nothing while the screen is disabled. Otherwise shows mainMenu and the progress bar
         * through setSpinnerVisible, then the list; the empty text is hidden only for non-empty
         * data.
         */
        private void showList(View list, boolean empty) {
            if (disabledLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            setSpinnerVisible(true);
            list.setVisibility(View.VISIBLE);
            if (!empty) {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type lets callers write throw sneakyThrow(t), so the compiler treats the call
        // as ending the branch.
        throw (T) thrown;
    }
}
