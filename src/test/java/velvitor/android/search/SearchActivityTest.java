/*
 * Robolectric tests for the search screen against a stub server, signed in with "demo" picked.
 * Setup stores two more posts, so "lunch" matches three posts. Each test submits through the
 * search box's own button, then waits through results(), which returns once loading stops and the
 * list holds the expected count. The tests cover listing and opening a hit, topic and account
 * filters, date and attachment filters, paging in pages of 20, and recent keywords. Helpers find
 * the account filter dialog's list by fragment tag, find adapter positions by row id, and set
 * dates through a date picker's OK button.
 */
package velvitor.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvitor.android.TestSupport.shown;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.search.option.OptionLayout;
import velvitor.android.topic.AroundPostActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private StubServer server;

    @Before
    public void signInToTheDemoSpace() throws Exception {
        // The server is kept so tests can add posts straight into its store.
        server = TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.pickSpace("demo");
        // With the DM "Lunch today?" (bob, 3 May), three posts speak of lunch.
        post(101, 2, "Lunch at noon in the kitchen", "2024-06-01T10:00:00Z");
        post(102, 3, "Logo review after lunch", "2024-06-02T10:00:00Z");
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /** Another member's post, stored on the server. */
    long post(long topicId, int accountId, String message, String createdAt) throws Exception {
        // Ids come from the server's own counter, so they do not clash with stored rows. The id is
        // returned so tests can assert by id.
        long id = server.nextId();
        // createdAt drives both the date filters and the newest-first order of results.
        server.posts.put(id, new JSONObject().put("id", id).put("topicId", topicId).put("accountId", accountId)
            .put("message", message).put("createdAt", createdAt).put("updatedAt", createdAt));
        return id;
    }

    static ActivityController<SearchActivity> open(String query) {
        // Every test submits after opening, so its results come from the submitted query.
        Intent intent = new Intent(VelvitorApp.instance, SearchActivity.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    /** Submits what the search box holds, as its submit button does. */
    static void submit(SearchActivity activity) {
        // Clicking appcompat's go button takes the same submit path as a user's tap.
        activity.searchView.findViewById(androidx.appcompat.R.id.search_go_btn).performClick();
    }

    @Test
    public void searchingAWordListsExactlyThePostsHoldingItAndATapOpensTheHitAmongItsNeighbours() throws Exception {
        try (ActivityController<SearchActivity> c = open("lunch")) {
            SearchActivity activity = c.get();
            submit(activity);
            // Loading can already be false before the list becomes visible, so both conditions are
            // needed.
            TestSupport.idleUntil(() -> !activity.loading && activity.resultListView.getVisibility() == View.VISIBLE);

            String shown = shown(activity.resultListView);
            // The two posts from setup plus the server's DM "Lunch today?" make three.
            assertEquals(shown, 3, activity.resultListView.getCount());
            // Each hit shows its topic's name: topic 102 is Design and topic 101 is General.
            assertTrue(shown, shown.contains("Logo review after lunch") && shown.contains("Design"));
            assertTrue(shown, shown.contains("Lunch at noon in the kitchen") && shown.contains("General"));
            assertTrue(shown, shown.contains("Lunch today?") && shown.contains("Bob Example"));
            // The keyword is kept and offered among the recent ones.
            assertEquals("lunch", ((android.database.Cursor) activity.recentKeywordAdapter.getItem(0)).getString(1));

            // The click passes id 1007, and the started screen receives that same postId.
            activity.resultListView.performItemClick(null, 2, 1007);
            Intent around = shadowOf(activity).getNextStartedActivity();
            assertEquals(AroundPostActivity.class.getName(), around.getComponent().getClassName());
            assertEquals(1007, around.getLongExtra("postId", -1));
        }
    }

    /** Waits for the search the last change started and returns what it lists. */
    static String results(SearchActivity activity, int expected) throws Exception {
        // Callers pass the count they expect, so this wait cannot end on a result from an earlier
        // search.
        TestSupport.idleUntil(() -> !activity.loading && activity.resultListView.getCount() == expected);
        String shown = activity.resultListView.getVisibility() == View.VISIBLE ? shown(activity.resultListView) : "";
        // A hidden list counts as zero rows, so an expected count of 0 matches an empty, hidden
        // result.
        assertEquals(shown, expected, activity.resultListView.getVisibility() == View.VISIBLE ? activity.resultListView.getCount() : 0);
        return shown;
    }

    @Test
    public void theTopicAndAccountFiltersNarrowTheResults() throws Exception {
        try (ActivityController<SearchActivity> c = open("lunch")) {
            SearchActivity activity = c.get();
            submit(activity);
            results(activity, 3);

            // Bob's posts only, also once bots are excluded.
            TextView accountLabel = activity.findViewById(R.id.account_name_label);
            // Opens the account filter dialog. Its list fills asynchronously, so the test waits
            // for more than one row.
            activity.findViewById(R.id.account_layout).performClick();
            TestSupport.idleUntil(() -> accountList(activity) != null && accountList(activity).getCount() > 1);
            ListView accounts = accountList(activity);
            // Bob is found by account id 2, the id his setup post uses, because the order of the
            // list is not fixed.
            accounts.performItemClick(null, position((android.widget.CursorAdapter) accounts.getAdapter(), 2), 2);
            assertEquals("Bob Example", accountLabel.getText().toString());
            // Bob's two hits are the DM and the kitchen post he wrote as account 2.
            String bobs = results(activity, 2);
            assertTrue(bobs, bobs.contains("Lunch today?") && bobs.contains("Lunch at noon in the kitchen"));
            ((android.widget.Switch) dialog(activity).getView().findViewById(R.id.bot_inclusion_switch)).setChecked(true);
            // Including bots still leaves the same two hits and the same account label.
            results(activity, 2);
            assertEquals("Bob Example", accountLabel.getText().toString());

            // The topic dropdown offers the space's topics; General keeps its one hit, for all accounts.
            activity.findViewById(R.id.option_button).performClick();
            OptionLayout options = activity.findViewById(R.id.option_layout);
            int[] lists = {0};
            // Counts the adapter's change notifications, so the test can wait for the second fill
            // described below.
            options.adapter.registerDataSetObserver(new android.database.DataSetObserver() {
                @Override
                public void onChanged() {
                    lists[0]++;
                }
            });
            options.findViewById(R.id.topic_layout).performClick();
            // The local topics, then again once the server's DMs are in.
            TestSupport.idleUntil(() -> lists[0] == 2);
            // Four rows once both fills are in.
            assertEquals(4, options.adapter.getCount());
            // Typing filters it: Bob's name finds the DM with him, shown with his handle.
            options.searchInput.setText("Bob");
            TestSupport.idleUntil(() -> options.adapter.getCount() == 1);
            android.widget.ListView dropdown = new ListView(activity);
            dropdown.setAdapter(options.adapter);
            String dm = shown(dropdown);
            assertTrue(dm, dm.contains("Bob Example bob ") && !dm.contains("http"));
            // The listener is called with the DM's row, id 105, as a tap would call it. The search
            // is then limited to that DM.
            options.searchInput.getOnItemClickListener().onItemClick(null, null, 0, 105);
            assertTrue(results(activity, 1).contains("Lunch today?"));
            // Reopening the dropdown refills it. The test waits for all four rows, then finds
            // General by its id 101.
            options.findViewById(R.id.topic_layout).performClick();
            TestSupport.idleUntil(() -> options.adapter.getCount() == 4);
            options.searchInput.getOnItemClickListener().onItemClick(null, null, position(options.adapter, 101), 101);
            assertTrue(results(activity, 1).contains("Lunch at noon in the kitchen"));
            assertEquals("General", ((TextView) options.findViewById(R.id.topic_name_label)).getText().toString());
            // Picking a topic puts the account filter back to all accounts.
            assertEquals(activity.getString(R.string.label_search_all_accounts), accountLabel.getText().toString());
            // Tapping the panel hides it with INVISIBLE, not GONE.
            options.performClick();
            assertEquals(View.INVISIBLE, options.getVisibility());

            // The account list now holds General's members, without the bot.
            activity.findViewById(R.id.account_layout).performClick();
            // General has four members once the bot is excluded.
            TestSupport.idleUntil(() -> accountList(activity).getCount() == 4);
            String members = shown(accountList(activity));
            assertTrue(members, members.contains("@bob") && members.contains("@carol") && !members.contains("Build Bot"));
        }
    }

    @Test
    public void theDateAndAttachmentFiltersNarrowTheResults() throws Exception {
        try (ActivityController<SearchActivity> c = open("lunch")) {
            SearchActivity activity = c.get();
            submit(activity);
            results(activity, 3);
            OptionLayout options = activity.findViewById(R.id.option_layout);
            // From 1 June: the DM of 3 May drops out; to 1 June (the whole day): only the kitchen post.
            pick(options.findViewById(R.id.from_layout), 2024, Calendar.JUNE, 1);
            String june = results(activity, 2);
            assertTrue(june, !june.contains("Lunch today?"));
            pick(options.findViewById(R.id.to_layout), 2024, Calendar.JUNE, 1);
            assertTrue(results(activity, 1).contains("Lunch at noon in the kitchen"));
            ((velvitor.android.search.option.DatePickerLayout) options.findViewById(R.id.from_layout)).clearButton.performClick();
            // With only "to 1 June" left, the kitchen post and the May DM remain.
            results(activity, 2);
            ((velvitor.android.search.option.DatePickerLayout) options.findViewById(R.id.to_layout)).clearButton.performClick();
            results(activity, 3);

            // Of the posts about the logo, only the drafts carry files.
            activity.searchView.setQuery("logo", true);
            // Two posts mention the logo: the review from setup and "New logo drafts are up" on
            // the server.
            results(activity, 2);
            ((android.widget.Switch) options.findViewById(R.id.attachment_switch)).setChecked(true);
            assertTrue(results(activity, 1).contains("New logo drafts are up"));
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 26 slots let notes[i] hold note i. Slot 0 is unused.
        long[] notes = new long[26];
        for (int i = 1; i <= 25; i++) {
            // Note i is dated 2024-07-i, so a higher number means a newer post.
            notes[i] = post(101, 3, "standup note " + i, String.format("2024-07-%02dT09:00:00Z", i));
        }
        try (ActivityController<SearchActivity> c = open("standup")) {
            SearchActivity activity = c.get();
            submit(activity);
            // Newest first: notes 25 to 6, then 5 to 1 once the end of the list shows.
            TestSupport.idleUntil(() -> !activity.loading && activity.resultListView.getCount() == 20);
            // The first page holds 20 rows, newest first, so the last row, at position 19, is note
            // 6.
            assertEquals(notes[6], activity.resultListView.getItemIdAtPosition(19));
            // Selecting the last row brings the end of the list into view. Idling one second lets
            // the scroll and any delayed work run.
            activity.resultListView.setSelection(19);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The second page appends the remaining five notes, 5 down to 1.
            TestSupport.idleUntil(() -> !activity.loading && activity.resultListView.getCount() == 25);
            assertEquals(notes[25], activity.resultListView.getItemIdAtPosition(0));
            assertEquals(notes[1], activity.resultListView.getItemIdAtPosition(24));
        }
    }

    @Test
    public void aRecentKeywordSearchesAgainAndClearingForgetsThem() throws Exception {
        try (ActivityController<SearchActivity> c = open("lunch")) {
            // The first screen stores "lunch" as a recent keyword and is closed before the second
            // one opens.
            submit(c.get());
            results(c.get(), 3);
        }
        try (ActivityController<SearchActivity> c = open("")) {
            SearchActivity activity = c.get();
            // Nothing typed: no search runs, the recent keywords show.
            submit(activity);
            assertEquals(View.VISIBLE, activity.recentKeywordListView.getVisibility());
            assertEquals(View.GONE, activity.resultListView.getVisibility());
            ListView recent = activity.recentKeywordListView;
            // Tapping the recent keyword in row 1 searches again and finds the same three posts.
            recent.performItemClick(recent.getAdapter().getView(1, null, recent), 1, 1);
            results(activity, 3);
            // Closing empties the box and shows the recent keywords again; the box stays open.
            View close = activity.searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            // The first close empties the box. The second close, on an empty box, leaves it
            // expanded.
            close.performClick();
            assertEquals(View.VISIBLE, activity.recentKeywordListView.getVisibility());
            close.performClick();
            assertFalse(activity.searchView.isIconified());

            // The delete button opens a confirmation dialog. After OK the whole recent list is
            // empty, not just the one row.
            recent.getAdapter().getView(0, null, recent).findViewById(R.id.delete_button).performClick();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idleUntil(() -> activity.recentKeywordAdapter.getCount() == 0);
            assertEquals(0, activity.recentKeywordAdapter.getCount());
            // An empty recent list shows the empty-keyword message instead.
            assertEquals(activity.getString(R.string.message_keyword_empty), activity.messageText.getText().toString());
        }
    }

    /**
     * Searches rows in order for the matching id. The AssertionError fails the test and names the
     * missing id.
     */
    static int position(android.widget.CursorAdapter adapter, long id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    static app.search.AccountFilterDialog dialog(SearchActivity activity) {
        // Returns null while no dialog is shown under this tag.
        return (app.search.AccountFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("ACCOUNT_FILTER_DIALOG");
    }

    static ListView accountList(SearchActivity activity) {
        app.search.AccountFilterDialog dialog = dialog(activity);
        // Returns null while the dialog or its view does not exist yet, so callers can poll until
        // the list appears.
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.account_list);
    }

    /** Picks the date in the row's date picker, as its OK button does. */
    static void pick(View row, int year, int month, int day) {
        row.performClick();
        // The row's click creates the picker, so its dialog can be read only after performClick.
        android.app.DatePickerDialog picker = ((velvitor.android.search.option.DatePickerLayout) row).dialog;
        picker.updateDate(year, month, day);
        // Pressing OK applies the date through the picker's own callback, and that starts a new
        // search.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
