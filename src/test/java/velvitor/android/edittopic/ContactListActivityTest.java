package velvitor.android.edittopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    /** The phone's address book: e-mail rows with their display and phonetic names. */
    public static final class AddressBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data (_id integer primary key, display_name text, data1 text, phonetic_name text, sort_key text)");
            db.execSQL("insert into data values (1, 'Carol Example', 'carol@example.com', null, 'carol')");
            db.execSQL("insert into data values (2, '田中 花子', 'hanako@example.com', 'タナカ ハナコ', 'たなか')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void signIn() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    @Test
    public void theAddressBookAsksForThePermissionFiltersByReadingAndItsPickIsLookedUp() throws Exception {
        TestSupport.pickSpace("demo");
        try (ActivityController<EditTopicActivity> e = Robolectric.buildActivity(EditTopicActivity.class).setup()) {
            EditTopicActivity editor = e.get();
            TestSupport.idleUntil(() -> editor.memberEdit.getAdapter() != null);
            editor.findViewById(R.id.open_address_book_button).performClick();
            ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(13, request.requestCode);

            try (ActivityController<ContactListActivity> c = Robolectric.buildActivity(ContactListActivity.class, request.intent).setup()) {
                ContactListActivity contacts = c.get();
                // Not granted yet: asked for, nothing read.
                ShadowActivity.PermissionsRequest asked = shadowOf(contacts).getLastRequestedPermission();
                assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
                // Searching before the address book is read filters nothing.
                Toolbar toolbar = contacts.findViewById(R.id.toolbar);
                SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
                search.setQuery("ca", false);
                toolbar.getMenu().findItem(R.id.menu_search).collapseActionView();
                shadowOf(contacts.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
                contacts.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                ListView list = contacts.findViewById(android.R.id.list);
                assertEquals(2, list.getAdapter().getCount());

                // Hiragana finds the katakana reading.
                search.setQuery("はなこ", false);
                TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
                assertEquals(1, list.getAdapter().getCount());
                search.setQuery("carol", false);
                TestSupport.idleUntil(() -> ((Cursor) list.getAdapter().getItem(0)).getString(2).startsWith("carol"));
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);

                assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
                Intent picked = shadowOf(contacts).getResultIntent();
                assertEquals("carol@example.com", picked.getStringExtra("emailAddress"));
                shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, picked);
            }
            // The address is looked up in the space: Carol joins the list.
            TestSupport.idleUntil(() -> editor.editState.invitedAccountIds.contains(3));
            assertNotNull(editor.memberAdapter.items.get(0));
            assertEquals(2, editor.memberAdapter.getItemCount());
        }
    }
}
