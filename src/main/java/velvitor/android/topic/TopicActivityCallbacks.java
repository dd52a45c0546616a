/*
 * Applies the results of a TopicDataLoader run to a TopicActivity, reading and writing the
 * activity's public fields and its shared topicState. onTopicLoaded fills in the topic's identity,
 * title and compose visibility, then sets up the description and toolbar items, which are looked
 * up once and cached on the activity. onPinStateLoaded adjusts the pin menus, onTopicError chooses
 * between the error layout and a dialog, and showLoading picks the progress indicator.
 */
package velvitor.android.topic;

import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import app.api.TopicMenus;
import app.chat.model.MyTopicInfo;
import app.chat.model.TopicHeader;
import app.main.AppUtils;

import topic.handlers.DescriptionEditClickListener;

import velvitor.android.R;
import velvitor.android.common.VelvitorApiException;

public final class TopicActivityCallbacks implements TopicDataLoader.TopicHost {
  public final TopicActivity activity;
  public final ProgressBar refreshProgress;

  public TopicActivityCallbacks(TopicActivity activity, ProgressBar refreshProgress) {
    this.activity = activity;
    this.refreshProgress = refreshProgress;
  }

  @Override
  public final void onTopicLoaded(long topicId, boolean directMessage, boolean onboarding, String topicName, String description, boolean editable, String spaceKey, boolean archived) {
    activity.newPostLayout.setVisibility(archived ? View.GONE : View.VISIBLE);
    TopicHeader topicState = activity.topicState;
    // Only a screen opened by account name arrives here with -1. It adopts the loaded id and name,
    // and gets the click listener and compose topic info that loadTopic could not build without an
    // id.
    if (topicState.topicId == -1) {
      topicState.topicId = topicId;
      topicState.name = topicName;
      activity.itemClickHandler = new TopicListListener(activity, topicId, activity.entrypointTab, activity.listView, new TopicActionsHandler(activity));
      activity.newPostLayout.setTopicInfo(topicState);
    }
    if (topicName != null) {
      activity.toolbar.setTitle(AppUtils.nonNullText(topicName));
    }
    // Direct messages skip the description and menu setup, leaving those items as inflated;
    // onboarding topics get menus but no description.
    if (!directMessage) {
      if (!onboarding) {
        updateDescription(topicId, topicName, description, editable, archived);
      }
      updateMenuItems(onboarding, editable, archived);
    }
    // spaceKey and archived are overwritten on every load, so the state follows the latest one.
    topicState.spaceKey = spaceKey;
    topicState.archived = archived;
  }

  @Override
  public final void onTopicError(Exception e) {
    // Zero means no specific message; only an API error with HTTP 404 sets one.
    int messageId = 0;
    if (e instanceof VelvitorApiException) {
      VelvitorApiException apiException = (VelvitorApiException) e;
      if (apiException.code == HttpURLConnection.HTTP_NOT_FOUND) {
        messageId = R.string.error_not_found;
      }
    }
    // A 404 empties the list and shows its message with false as the flag. A network error shows a
    // message with true only when the list has no rows. Every other case, including a network
    // error while rows are shown, gets a dialog.
    if (messageId != 0) {
      activity.adapter.changeCursor(null);
      activity.errorLayout.showMessage(activity.getText(messageId), false);
    } else if (AppUtils.isNetworkError(e) && activity.listView.getCount() == 0) {
      activity.errorLayout.showMessage(activity.getText(R.string.error_network), true);
    } else {
      AppUtils.showErrorDialog(e, activity, false);
    }
    // The pull progress is hidden in all three cases.
    AppUtils.hideProgress(refreshProgress);
  }

  @Override
  public final void onPinStateLoaded(MyTopicInfo pinState) {
    // The first call finds the pin items and builds the move submenu. Later calls only refill that
    // submenu and enable it when the topic has a pin status.
    if (activity.pinMenuItem == null) {
      Menu menu = activity.toolbar.getMenu();
      activity.pinMenuItem = menu.findItem(R.id.menu_pin);
      activity.unpinMenuItem = menu.findItem(R.id.menu_unpin);

      Pair<SubMenu, MenuItem> menuItems = TopicMenus.prepareMenu(menu, pinState);
      activity.pinSubMenu = menuItems.first;
      activity.pinSubMenuItem = menuItems.second;
    } else {
      TopicMenus.populateMoveMenu(activity.pinSubMenu, pinState.topicGroups, pinState.topicGroupId);
      activity.pinSubMenuItem.setEnabled(pinState.myTopicKind != null);
    }
    // Any pin status other than "pinned" shows the pin action, yet myTopicGroup is stored as true for
    // any non-null status.
    if ("pinned".equals(pinState.myTopicKind)) {
      activity.pinMenuItem.setVisible(false);
      activity.unpinMenuItem.setVisible(true);
    } else {
      activity.pinMenuItem.setVisible(true);
      activity.unpinMenuItem.setVisible(false);
    }
    activity.topicState.myTopicGroup = pinState.myTopicKind != null;
  }

  @Override
  public final void showLoading(boolean incremental) {
    // Incremental loads use the small next-page indicator, and others turn the refresh bar into a
    // full-width indeterminate bar.
    if (incremental) {
      activity.nextProgress.setVisibility(View.VISIBLE);
    } else {
      refreshProgress.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      refreshProgress.setVisibility(View.VISIBLE);
      refreshProgress.setIndeterminate(true);
    }
  }

  public final void updateDescription(long topicId, String topicName, String description, boolean editable, boolean archived) {
    // The description menu item is found once and cached on the activity.
    if (activity.descriptionMenuItem == null) {
      activity.descriptionMenuItem = activity.toolbar.getMenu().findItem(R.id.menu_description);
    }
    // An archived topic moves the item into the overflow menu.
    if (archived) activity.descriptionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    activity.descriptionMenuItem.setVisible(true);
    DescriptionLayout layout = activity.descriptionLayout;
    // Editing needs both the editable flag and a non-archived topic.
    boolean canEdit = editable && !archived;
    layout.topicId = topicId;
    layout.topicName = topicName;
    // the description views are looked up on first use
    if (layout.descriptionText == null) {
      layout.displayView = layout.findViewById(R.id.description_preview_layout);
      View.OnClickListener toggleListener = layout.noOpClickListener;
      layout.displayView.setOnClickListener(toggleListener);
      layout.editView = layout.findViewById(R.id.description_edit_layout);
      layout.editView.setOnClickListener(toggleListener);
      layout.extraView = layout.findViewById(R.id.description_progress);
      layout.descriptionText = (TextView) layout.findViewById(R.id.description_text);
      layout.editButton = layout.findViewById(R.id.description_edit_button);
      layout.editButton.setOnClickListener(new DescriptionEditClickListener(layout));
      layout.editText = (EditText) layout.findViewById(R.id.description_edit_text);
      layout.findViewById(R.id.description_update_button).setOnClickListener(new DescriptionClickListener(layout));
    }
    // Display and edit views start from the same text, with null shown as the nonNullText
    // fallback.
    layout.descriptionText.setText(AppUtils.nonNullText(description));
    layout.editText.setText(AppUtils.nonNullText(description));
    layout.setCanEdit(canEdit);
  }

  public final void updateMenuItems(boolean onboarding, boolean editable, boolean archived) {
    // Archived topics show an archive logo, and others get a transparent one.
    activity.toolbar.setLogo(archived ? R.drawable.archive_white : android.R.color.transparent);
    Menu menu = activity.toolbar.getMenu();
    // The backlog and talks items show for every topic that reaches here. Members and edit show
    // only when not onboarding, and edit shows only when the topic is editable.
    menu.findItem(R.id.menu_post_talk_backlog_issue).setVisible(true);
    if (activity.talksMenuItem == null) {
      activity.talksMenuItem = menu.findItem(R.id.menu_talks);
    }
    activity.talksMenuItem.setVisible(true);
    if (archived) activity.talksMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    if (!onboarding) {
      if (activity.membersMenuItem == null) {
        activity.membersMenuItem = menu.findItem(R.id.menu_topic_members);
      }
      activity.membersMenuItem.setVisible(true);
      if (archived) activity.membersMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      if (activity.editMenuItem == null) {
        activity.editMenuItem = menu.findItem(R.id.menu_edit);
      }
      activity.editMenuItem.setVisible(editable);
      if (editable && archived) activity.editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
  }
}
