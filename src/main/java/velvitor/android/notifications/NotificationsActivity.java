package velvitor.android.notifications;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.AccountStore;

import velvitor.android.R;
import velvitor.android.view.MainMenuLayout;

/**
 * The screen behind the main menu's notifications item. It carries the main menu and the friend
 * search of the current space (FriendsSearchFragment), the one part of it in the project.
 */
public class NotificationsActivity extends AppCompatActivity {
    public MainMenuLayout mainMenuLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // activity_notifications must contain the toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mainMenuLayout = findViewById(R.id.main_menu_layout);
        // This runs after setContentView, because the menu layout is found in that content.
        mainMenuLayout.attach(this);
        // A restored screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.friends_search_container, new FriendsSearchFragment()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no account id (-1), the spaces are not loaded.
        if (AccountStore.getMyAccountId() != -1) {
            mainMenuLayout.loadSpaces(false);
        }
    }
}
