/*
 * Lets the user pick an email address from the device's contacts and hands it back to the calling
 * screen. onCreate sets up the toolbar, then either loads the list at once or, without
 * READ_CONTACTS, asks for it and leaves loading to onRequestPermissionsResult. loadContacts builds
 * the shared adapter, which the search view from the options menu filters through a provider that
 * queries the contacts again. Tapping a row returns its address under "emailAddress" with
 * RESULT_OK and closes the screen.
 */
package velvitor.android.edittopic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.main.ContactsPermissionListener;
import velvitor.android.R;

public class ContactListActivity extends AppCompatActivity {
    
    /**
     * 使用するフィールドの定数
     */
    public static final String[] CONTACT_PROJECTION = new String[] {
        "_id", "display_name", "data1",
    };
    
    /**
     * Null until loadContacts runs; the search listeners check for null because the menu can be
     * built while permission is still missing.
     */
    public SimpleCursorAdapter adapter;

    /**
     * 端末の連絡先を読み込みます。
     */
    public void loadContacts() {

        // emptyviewにメッセージを設定
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.message_no_contacts);

        // リストの内容をメールアドレス一覧に、emptyViewをメッセージにして表示
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // Each row is one email entry, so a contact with two addresses shows twice.
        Cursor cursor = getContentResolver().query(uri, CONTACT_PROJECTION, null, null, "sort_key");
        String[] from = new String[] {
            "display_name", "data1",
        };
        int[] to = new int[] {
            R.id.name, R.id.email,
        };

        // Flags 0 registers no content observer, so the list only changes when a filter swaps in a
        // new cursor.
        adapter = new SimpleCursorAdapter(this, R.layout.address_list_item, cursor, from, to, 0);
        adapter.setFilterQueryProvider((constraint) -> {
                // フィルタリング実行
                Uri fuRi = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                // Wraps the typed text so each like matches anywhere, e.g. "tan" becomes "%tan%".
                String my = "%" + constraint + "%";

                // Binds four values in order: name, address, phonetic name as typed, and phonetic
                // name converted to katakana; the % signs pass through the conversion unchanged.
                return getContentResolver().query(fuRi, ContactListActivity.CONTACT_PROJECTION,
                        "display_name like ? or " +
                        "data1 like ? or " +
                        "phonetic_name like ? or " +
                        "phonetic_name like ? "
                        ,
                        new String[]{
                                my,
                                my,
                                my,
                                convertToKatakana(my) // カタカナの読みでも検索
                        }
                        ,
                        "sort_key");
        });

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
                // getItem returns the adapter's cursor moved to the tapped row.
                Cursor cursor2 = (Cursor) adapter.getItem(position);

                // メールアドレス取得
                String emailAddress = cursor2.getString(2);

                // アクティビティ終了
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("emailAddress", emailAddress);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
        });

    }

    /**
     * ひらがなをカタカナに変換
     * @param string 変換する文字列
     * @return カタカナの文字列
     */
    private String convertToKatakana(String string) {

        StringBuilder sb = new StringBuilder(string);
        for (int i = 0; i < sb.length(); i++) {
            char charToHiragana = sb.charAt(i);
            // Characters from 12353 to 12435 move up by 96 (12449 − 12353), e.g. 12354 becomes
            // 12450; all other characters stay as they are.
            if (12353 <= charToHiragana && charToHiragana <= 12435) {
                charToHiragana-= 12353;
                charToHiragana += 12449;
                sb.setCharAt(i, charToHiragana);
            }
        }

        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        boolean shouldLoad = true;
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Without the permission, loading waits: either the rationale dialog's OK goes to
        // ContactsPermissionListener, or the system prompt is shown directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                // 権限が必要な理由を表示
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_contact_permission);
                builder.setPositiveButton(getText(R.string.button_ok), new ContactsPermissionListener(this));
                builder.show();
            } else {
                // Request code 0 is not checked later; onRequestPermissionsResult looks only at
                // the grant results.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 0);
            }
            shouldLoad = false;
        }
        if (shouldLoad) {
            loadContacts();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contact_list, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // 特に何もしない
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // 検索を閉じたらフィルターを解除
                if (adapter != null)
                    adapter.getFilter().filter("");
                return true;
            }
        });

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {

                // 無視
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchText) {

                //入力された文字列でフィルター実行
                if (adapter != null)
                    adapter.getFilter().filter(searchText);
                return true;
            }
        });

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A cancelled request gives an empty result array and so takes the toast branch.
        if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            loadContacts();
        } else {
            // Reuses the rationale text and leaves the list unloaded; the empty view still has no
            // message then.
            Toast.makeText(this, R.string.message_contact_permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        // Returns true for every item, handled or not.
        return true;
    }
}
