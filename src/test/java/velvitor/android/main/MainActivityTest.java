package velvitor.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chat.model.MyPlan;
import app.db.AccountStore;
import app.db.TopicGroupCreator;
import app.main.AppUtils;
import app.util.CursorUtils;
import stubserver.MainRoutes;
import stubserver.StatusRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.dm.DirectMessageActivity;
import velvitor.android.likesactivity.LikesActivityActivity;
import velvitor.android.login.LoginActivity;
import velvitor.android.notifications.NotificationsActivity;
import velvitor.android.search.SearchActivity;
import velvitor.android.settings.SettingsActivity;
import velvitor.android.topic.TopicActivity;
import velvitor.android.userstatus.UserStatusSettingScreen;

/**
 * Each test starts the stub server and signs in first; the main screen is only built by openSpace,
 * and every test here calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Tests that rebuild the screen reassign the controller, so only the latest activity is
        // torn down here, and always before the server stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestSupport.stopServer();
    }

    /** A plan paid until that many days from now. */
    private void paid(String spaceKey, int days) {
        // Truncating to whole seconds keeps the fraction out of the instant's text, so the stub
        // gets a plain RFC 3339 second such as "...T12:00:00Z". 365 days lies outside the
        // ninety-day notice window; 60 lies inside it.
        MainRoutes.setPaid(server, spaceKey, Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
    }

    /** Starts the main screen and, as a new account does, picks the space in the drawer. */
    private void openSpace(String name) throws Exception {
        // setup() runs create, start and resume, so the first list load has already been started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pickSpace(name);
    }

    private void pickSpace(String name) throws Exception {
        main.drawerLayout.openDrawer(GravityCompat.START);
        RecyclerView spaces = main.drawerContent.spaceList;
        // The space list may be collapsed in the drawer; the change-space row opens it.
        if (spaces.getVisibility() != View.VISIBLE) {
            main.drawerContent.findViewById(R.id.change_space_layout).performClick();
        }
        // Polls at most 100 times, each step advancing the main looper 100 ms and sleeping 20 ms
        // so background threads can answer. The row must also have an adapter position, so a row
        // still being laid out or animated away is never clicked. If the loop runs out, rowWith
        // fails and lists what is shown.
        for (int i = 0; i < 100 && !(texts(spaces).contains(name) && spaces.getChildAdapterPosition(rowWith(spaces, name)) >= 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        rowWith(spaces, name).performClick();
        waitForList();
    }

    /**
     * The order matters: the tap's request and reload finish first, then the presenter's task
     * clears, then a second of looper time delivers the posted list updates.
     */
    private void waitForList() throws Exception {
        // The action a tap started (a request, then the reload) ends first.
        TestSupport.settle();
        TestSupport.idleUntil(() -> main.mainPresenter.task == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Depth first, visible views only, so a hidden parent hides its whole subtree. Empty texts are
     * skipped, so an unread badge with no count adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Depth first; returns null when no view of the type is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Only the rows laid out right now are searched, so a row scrolled out of view is not found
     * and the error lists the texts that are shown.
     */
    private static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Long-presses the row and picks the item of the context menu (and of its submenu). */
    private void contextMenu(ListView list, String rowText, String... items) throws Exception {
        rowWith(list, rowText).performLongClick();
        for (String item : items) {
            // Lets the dialog from the long press or the previous item show, so the latest alert
            // dialog is the menu or submenu wanted.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            ListView options = menu.getListView();
            View option = rowWith(options, item);
            // The index among the shown children is taken as the adapter position, which holds
            // while the menu's first row is at the top.
            options.performItemClick(option, options.indexOfChild(option), options.getItemIdAtPosition(options.indexOfChild(option)));
        }
        waitForList();
    }

    @Test
    public void theSpacesTopicsShowPinnedTopicsAndGroupsWithUnreadCountsAndATapOpensTheTopic() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        assertEquals("Demo Space", main.drawerContent.spaceNameText.getText().toString());
        List<String> shown = texts(main.expandableList);
        // An unread count appears as its own text after the topic name; the open Projects group
        // lists Design beneath it.
        assertEquals(List.of("General", "2", "Projects", "Design"), shown);
        // The row id carries the topic id, and the started intent must carry the same 101.
        main.expandableList.performItemClick(rowWith(main.expandableList, "General"), 0, 101);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getLongExtra("topicId", 0));
        assertEquals("MY_TOPIC_GROUPS", opened.getStringExtra("dropdownItem"));

        // The page of a grouped topic keeps it in its group.
        View design = rowWith(main.expandableList, "Design");
        // 102 is Design's topic id; topic_groups row 601 is Projects.
        main.expandableList.performItemClick(design, main.expandableList.indexOfChild(design), 102);
        try (ActivityController<TopicActivity> topic = Robolectric.buildActivity(TopicActivity.class, shadowOf(main).getNextStartedActivity()).setup()) {
            // Waits until the topic screen has loaded rows, so its store of the group id has run
            // before the query.
            TestSupport.idleUntil(() -> !topic.get().topicLoader.loading && topic.get().adapter.getCount() > 0);
            assertEquals("601", CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
                "select topic_group_id from topics where _id = 102", null));
        }

        // Carol posts in Design; pulling the list down shows it unread.
        StatusRoutes.receivePost(server, 3, 102, "Second draft");
        pull(main.expandableList);
        waitForList();
        assertEquals(List.of("General", "2", "Projects", "Design", "1"), texts(main.expandableList));
    }

    /**
     * A downward swipe of 950 px: down at y 50, 19 moves from 100 to 1000 in steps of 50 with
     * times 100 to 1000 ms after the start, then up at t + 1100.
     */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 1000; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    @Test
    public void theModesListAllOrArchivedTopicsAndTheChoiceIsKeptForTheSpace() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        // Spinner positions: 0 lists all topics, 1 groups, 2 archived topics.
        main.modeSpinner.setSelection(0);
        waitForList();
        assertEquals(List.of("General", "2", "Design", "Projects", "Random"), texts(main.allTopicsList));
        main.modeSpinner.setSelection(2);
        waitForList();
        assertEquals(List.of("Old plans"), texts(main.allTopicsList));
        assertEquals("all", CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
            "select list_mode from spaces where key = ?", new String[]{"demo"}));
    }

    @Test
    public void aNewGroupTakesItsTopicAlongAndLeavesItInTheDatabase() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        // Runs the group creation directly on the test thread, prepare before execute, without the
        // list's menu.
        TopicGroupCreator create = new TopicGroupCreator(102, "demo", "Later");
        create.prepare();
        create.execute();
        assertEquals("Design", CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
            "select t.name from topics t inner join topic_groups g on g._id = t.topic_group_id where g.name = ?", new String[]{"Later"}));
    }

    @Test
    public void aClosedGroupStaysClosedAndAnOpenedOneStaysOpen() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        // Projects starts open, so the first tap closes it and the second opens it again.
        for (boolean open : new boolean[]{false, true}) {
            View projects = rowWith(main.expandableList, "Projects");
            // A group row's id is the negative of the group id.
            main.expandableList.performItemClick(projects, main.expandableList.indexOfChild(projects), -601);
            assertEquals(open, CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
                "select is_opened from topic_groups where _id = 601", null).equals("1"));
            // A new activity reads the open state from the database, not from the previous screen.
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
            waitForList();
            assertEquals(open, texts(main.expandableList).contains("Design"));
        }
    }

    @Test
    public void searchShowsActiveAndArchivedTopicsByNameAndOpensTheMessageSearch() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        // Opening the search fetches the space's topics; the query then searches them.
        main.searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        waitForList();
        main.searchView.setQuery("an", true);
        waitForList();
        // "an" matches Random among active topics and "Old plans" among archived ones; each
        // section has its header.
        assertEquals(List.of("All topics", "Random", "Archived topics", "Old plans"), texts(main.expandableList));
        main.findViewById(R.id.search_message_button).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("an", search.getCharSequenceExtra("query").toString());
    }

    @Test
    public void pinningUnpinningCreatingAGroupAndRemovingChangeTheListAfterTheReload() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        contextMenu(main.expandableList, "Design", "Pin");
        // Only the first four texts are compared: the pinned topic moves up beside General.
        assertEquals(List.of("General", "2", "Design", "Projects"), texts(main.expandableList).subList(0, 4));
        assertEquals("[101,102]", server.spaces.get("demo").getJSONObject("myTopics").getJSONArray("pinned").toString());

        // A pinned topic offers to go back to the group it came from.
        rowWith(main.expandableList, "Design").performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList();
        assertEquals(List.of("General", "2", "Projects", "Design"), texts(main.expandableList));

        contextMenu(main.expandableList, "Design", "Move to group", "Create group");
        androidx.appcompat.app.AlertDialog nameDialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("Later");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Creating the group and the reload are two steps, so the wait also needs the new name in
        // the list.
        TestSupport.idleUntil(() -> main.mainPresenter.task == null && texts(main.expandableList).contains("Later"));
        waitForList();
        // Projects has lost its only topic, so it shows the empty text.
        assertEquals(List.of("General", "2", "Later", "Design", "Projects", "No topics"), texts(main.expandableList));

        // The all-topics list offers to remove a topic from my topics.
        main.modeSpinner.setSelection(0);
        waitForList();
        contextMenu(main.allTopicsList, "Design", "Remove from My topics");
        assertEquals(List.of("General", "2", "Design", "Random"), texts(main.allTopicsList));
        // Checks the whole myTopics JSON, so 102 must be gone from every list in it.
        assertFalse(server.spaces.get("demo").getJSONObject("myTopics").toString().contains("102"));
    }

    @Test
    public void anUnpaidPlanPastTheRenewalCutoffShowsTheDisabledLayout() throws Exception {
        // Without paid() the stub's own plan applies, which counts as unpaid.
        openSpace("Demo Space");

        assertEquals(View.VISIBLE, main.disabledLayout.getVisibility());
        assertEquals(View.GONE, main.expandableList.getVisibility());
        assertFalse(main.toolbar.getMenu().findItem(R.id.menu_add_topic).isVisible());
        assertFalse(main.findViewById(R.id.dm_item).isClickable());
    }

    @Test
    public void theMenuBarMarksUnreadItemsAndOpensThemAndTheDrawerOpensItsEntries() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");

        // In the stub's space a DM from Bob, a mention of me and a like of my post are unread.
        TestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.likes_activity_item)).getCompoundDrawablesRelative()[2] != null);
        // Index 2 of the relative compound drawables is the end drawable, where the unread mark
        // sits.
        for (int item : new int[]{R.id.dm_item, R.id.notification_item, R.id.likes_activity_item}) {
            assertNotNull(((TextView) main.findViewById(item)).getCompoundDrawablesRelative()[2]);
        }
        // opened and items go by the same index; the last two entries open web pages, so their
        // intents are compared by data string.
        String[] opened = {DirectMessageActivity.class.getName(), NotificationsActivity.class.getName(), LikesActivityActivity.class.getName(),
            UserStatusSettingScreen.class.getName(), SettingsActivity.class.getName(),
            "http://127.0.0.1:18080/account-web/spaces/demo/members", AppUtils.getAccountBaseUrl() + "/account/settings/profile"};
        int[] items = {R.id.dm_item, R.id.notification_item, R.id.likes_activity_item, R.id.user_status_settings, R.id.application_settings,
            R.id.organization_settings, R.id.my_profile};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(opened[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString());
        }
        main.findViewById(R.id.log_out).performClick();
        ShadowActivity.IntentForResult logout = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), logout.intent.getComponent().getClassName());
        assertTrue(logout.intent.getBooleanExtra("logout", false));
        // The sign-in screen is started for a result with request code 20.
        assertEquals(20, logout.requestCode);
        // Leaving the sign-in screen without signing in again closes the main screen.
        shadowOf(main).receiveResult(logout.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startUpSyncsMyAccountFetchesTheNotificationTypeRefreshesBacklogProjectsOnceAMinuteAndMigratesTheListMode() throws Exception {
        paid("demo", 365);
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        // With no stored account, start-up has to fetch my account again.
        db.execSQL("delete from accounts");
        // The stub's mention setting is expected to reach the preference checked below.
        server.data.put("mention", new JSONObject().put("useFullName", true));
        openSpace("Demo Space");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The account, the backlog projects and the preference come from separate requests, so the
        // wait needs all three.
        TestSupport.idleUntil(() -> AccountStore.getMyAccount() != null && backlogProjects() == 2
            && prefs.getBoolean("message_use_user_name_instead_of_unique_id", false));
        assertNotNull(AccountStore.getMyAccount());
        assertEquals("MY_TOPICS", prefs.getString("notification_message_type", null));
        assertTrue(prefs.getBoolean("message_use_user_name_instead_of_unique_id", false));
        assertEquals(2, backlogProjects());

        // The server now has no backlog projects; the two rows staying after a reload show they
        // are not fetched again within the minute.
        server.seed.put("backlog", new JSONArray());
        main.modeSpinner.setSelection(0);
        waitForList();
        assertEquals(2, backlogProjects());

        // A cache older than version 9 takes the old navigation choice (0: groups) into every space.
        prefs.edit().putInt("cache_ver", 8).putInt("main_navigation_position", 0).commit();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitForList();
        // The old position 0, groups, becomes spinner position 1.
        assertEquals(1, main.modeSpinner.getSelectedItemPosition());
        // The cache version is raised to 9, so the migration runs only once.
        assertEquals(9, prefs.getInt("cache_ver", 0));
    }

    private static int backlogProjects() {
        return CursorUtils.queryLongSet(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select _rowid_ from backlog_projects", null).size();
    }

    @Test
    public void aPlanEndingWithinNinetyDaysShowsItsNoticeOnceAndAGuestSwitchingSpaceGetsNone() throws Exception {
        // Both plans end in 60 days, inside the ninety-day window.
        paid("demo", 60);
        paid("team2", 60);
        server.spaces.get("team2").put("myRole", "GUEST");
        openSpace("Demo Space");
        // One notice for the demo space, and the list stays usable.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, main.expandableList.getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        // A pause and resume must not show the notice again.
        controller.pause().resume();
        waitForList();
        pickSpace("Second Team");
        assertEquals("team2", PreferenceManager.getDefaultSharedPreferences(main).getString("current_space_key", null));
        // The guest in the second team gets no notice, so the count stays at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(main.getString(R.string.message_main_empty_topic_groups), main.emptyView.getText().toString());
    }

    @Test
    public void theNinetyAndThirtyDayNoticesShowOncePerSpaceButNotToGuestsNorForPlansEndedBeforeTheCutoff() throws Exception {
        paid("demo", 365);
        openSpace("Demo Space");
        // Each pair is days left and notices expected. 91 is outside the window; 90 shows one; 31
        // adds none because the ninety-day notice was shown; 30 shows one; 1 adds none because the
        // thirty-day notice was shown.
        int[][] cases = {{91, 0}, {90, 1}, {31, 0}, {30, 1}, {1, 0}};
        for (int[] c : cases) {
            int before = ShadowDialog.getShownDialogs().size();
            main.checkSuspension("demo", "ADMIN", plan(false, c[0]));
            assertEquals("days left " + c[0], c[1], ShadowDialog.getShownDialogs().size() - before);
        }
        int before = ShadowDialog.getShownDialogs().size();
        main.checkSuspension("team2", "GUEST", plan(false, 60));
        // A plan that ended before the cutoff gives no notice, nor does a guest's.
        main.checkSuspension("team2", "MEMBER", new MyPlan("velvitor.standard", false, AppUtils.parseRfc3339("2024-11-30T00:00:00Z"), true));
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        main.checkSuspension("team2", "MEMBER", plan(false, 60));
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, main.expandableList.getVisibility());

        // A plan on trial is unpaid too (the free plan: the stub's own, above).
        main.checkSuspension("demo", "ADMIN", plan(true, 60));
        assertEquals(View.VISIBLE, main.disabledLayout.getVisibility());
    }

    /**
     * The end is now plus whole days in epoch milliseconds.
     */
    private static MyPlan plan(boolean trial, int daysLeft) {
        return new MyPlan("velvitor.standard", trial, Instant.now().plus(daysLeft, ChronoUnit.DAYS).toEpochMilli(), true);
    }
}
