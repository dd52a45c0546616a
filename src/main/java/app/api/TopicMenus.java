/*
 * Builds and handles the menu for a topic in the user's topic list. prepareMenu is called first
 * and fills the move submenu through populateMoveMenu. handleMenuItem then maps the picked item to
 * an ApiAction that pins, removes, moves or, after a name dialog, creates a group, and hands it to
 * the callback. createUnpinDialog confirms an unpin that either removes the topic or moves it into
 * a group. Each action carries the current space key.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import app.chat.model.MyTopicInfo;
import app.db.AddTopicToGroup;
import app.db.CurrentSpace;
import app.db.PinTopic;
import app.db.RemoveFromMyTopics;

import androidx.core.util.Consumer;

import velvitor.android.R;

public final class TopicMenus {

    /**
     * Runs the action for the selected topic menu item; creating a group first asks for its name.
     */
    public static void handleMenuItem(Context context, MenuItem menuItem, long topicId, Consumer<ApiAction> callback) {
        int menuId = menuItem.getItemId();
        // The space key is read when the item is picked, and the create-group listener keeps this
        // value rather than reading it again on save.
        String spaceKey = CurrentSpace.getCurrentSpaceKey();

        // This is tested first because the create-group item sits in the move group too; otherwise
        // it would be taken as a move to a group whose id equals its item id.
        if (menuId == R.id.menu_create_group) {
            EditText nameInput = new EditText(context);
            nameInput.setHint(R.string.hint_topic_group_name);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.menu_create_topic_group);
            builder.setView(nameInput);
            builder.setPositiveButton(R.string.button_save, new CreateGroupClickListener(callback, spaceKey, nameInput, topicId));
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else {
            ApiAction action = null;
            if (menuId == R.id.menu_pin) {
                action = new PinTopic(topicId, spaceKey);
            } else if (menuId == R.id.menu_remove) {
                action = new RemoveFromMyTopics(topicId, spaceKey);
            } else if (menuItem.getGroupId() == R.id.menu_group_move && !menuItem.isChecked()) {
                action = new AddTopicToGroup(menuId, topicId, spaceKey);
            }
            if (action != null) {
                callback.accept(action);
            }
        }
    }

    /**
     * Shows the remove and move items and fills the move submenu with the topic groups.
     */
    public static Pair<SubMenu, MenuItem> prepareMenu(Menu menu, MyTopicInfo myTopic) {
        MenuItem remove = menu.findItem(R.id.menu_remove).setVisible(true);
        // When the kind is null, the remove item stays visible but is disabled.
        if (myTopic.myTopicKind == null) {
            remove.setEnabled(false);
        }

        List<Pair<Integer, String>> group = myTopic.topicGroups;
        int groupId = myTopic.topicGroupId;

        MenuItem move = menu.findItem(R.id.menu_move).setVisible(true);
        SubMenu groupMenu = move.getSubMenu();
        TopicMenus.populateMoveMenu(groupMenu, group, groupId);

        return Pair.create(groupMenu, remove);
    }

    public static void populateMoveMenu(SubMenu menu, List<Pair<Integer, String>> groups, int currentGroupId) {
        // Cleared first so that preparing the menu again does not duplicate the group items.
        menu.clear();
        // The create item has order 0, which keeps it above the group items added with order 1.
        menu.add(R.id.menu_group_move, R.id.menu_create_group, 0, R.string.menu_create_topic_group);
        for (Pair<Integer, String> group : groups) {
            int groupId = group.first;
            // A group whose id is Integer.MAX_VALUE is left out of the submenu.
            if (groupId == Integer.MAX_VALUE) {
                continue;
            }
            MenuItem item = menu.add(R.id.menu_group_move, groupId, 1, group.second).setCheckable(true);
            if (groupId == currentGroupId) {
                item.setChecked(true);
            }
        }
        // Checking is exclusive within the move group, so at most one item, the current group,
        // appears checked.
        menu.setGroupCheckable(R.id.menu_group_move, true, true);
    }

    public static AlertDialog createUnpinDialog(final Activity activity, final long topicId, final long groupId, final String groupName, final Consumer<ApiAction> callback) {
        String message;
        // A groupId of -1 picks the removal message and, on confirm, removes the topic; any other
        // id moves the topic into that group.
        if (groupId == -1) {
            message = activity.getString(R.string.message_unpin_remove);
        } else {
            message = activity.getString(R.string.message_unpin_move_to_group, groupName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The space key is read when the user confirms, not when the dialog is built.
                String spaceKey = CurrentSpace.getCurrentSpaceKey();
                ApiAction action;
                if (groupId == -1) {
                    action = new RemoveFromMyTopics(topicId, spaceKey);
                } else {
                    action = new AddTopicToGroup(groupId, topicId, spaceKey);
                }
                callback.accept(action);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        return builder.show();
    }
}
