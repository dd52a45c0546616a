/*
 * Screen for one topic's message timeline, opened either by topicId or by accountName with an
 * optional spaceKey. onCreate wires the toolbar, list, compose layout and error view, then hands
 * loading to a TopicDataLoader whose TopicActivityCallbacks fill in topicState and the menus. New
 * posts arrive through the PostReceiver subscription and the local send broadcast, and both
 * trigger a refresh. A long press puts the list into selection mode, which swaps the row click
 * listener until exitSelectionMode restores it. Results from started screens are dispatched by
 * request code in onActivityResult.
 */
package velvitor.android.topic;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.RemoteInput;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.api.ApiAction;
import api.CaptureFiles;
import app.api.PostReceiver;
import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.PostRepository;
import app.chat.model.TopicHeader;
import app.main.AppUtils;

import dao.TopicDao;

import java.util.Collections;
import java.util.List;

import app.util.CursorUtils;

import handlers.ExitSelectionClickListener;
import topic.handlers.MessageListAdapter;
import topic.handlers.TopicHomeClickListener;
import topic.handlers.TopicMenuItemClickListener;
import topic.handlers.TopicTaskResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.newpost.NewPostLayout;
import velvitor.android.selection.PostTarget;
import velvitor.android.selection.SelectionCountUpdater;
import velvitor.android.selection.SelectionController;
import velvitor.android.selection.TalkDialogLayout;
import velvitor.android.view.AccountDialogLayout;
import velvitor.android.view.ErrorLayout;
import velvitor.android.view.MyListView;
import velvitor.android.view.OverscrollHelper;
import velvitor.android.workers.PostsCleanUpWorker;

import backlog.BacklogIntents;
import viewmodel.TopicViewModel;

public class TopicActivity extends AppCompatActivity {
  public static final int NONE = 0;

  /**
   * State shared with TopicDataLoader and TopicActivityCallbacks, which fill in the id, name,
   * spaceKey and archived flag as loads finish.
   */
  public final TopicHeader topicState = new TopicHeader();
  public final PostReceiver eventSubscriber = new PostReceiver(this);
  public SelectionController selectionController;
  public AppEvent.EntryPointTab entrypointTab;
  public Handler handler;
  public BroadcastReceiver receiver;
  public TopicListListener itemClickHandler;
  public TopicTaskResultListener pendingRequest = null;
  public View nextProgress;
  public MessageListAdapter adapter;
  public TopicViewModel viewModel;
  public MyListView listView;
  public NewPostLayout newPostLayout;
  public Toolbar toolbar;
  public MenuItem editMenuItem;
  public MenuItem talksMenuItem;
  public MenuItem membersMenuItem;
  public MenuItem descriptionMenuItem;
  public MenuItem pinMenuItem;
  public MenuItem unpinMenuItem;
  public SubMenu pinSubMenu;
  public MenuItem pinSubMenuItem;
  public TopicDataLoader topicLoader;
  public ErrorLayout errorLayout;
  public DescriptionLayout descriptionLayout;
  public Animator animator;
  /**
   * Talk target picked in the selection dialog. It survives recreation through onSaveInstanceState
   * and is handed to BacklogIntents when request code 30 returns OK.
   */
  public PostTarget createdTalk;

  /**
   * Starts the first timeline load. It uses topicLoader, so onCreate calls it only after building
   * the loader; request code 20 calls it again on an OK result.
   */
  public final void loadTopic() {
    long topicId = topicState.topicId;
    VoiceReplyTask task = null;
    // With a known id the row click listener is built here. For a screen opened by account name,
    // it is built in onTopicLoaded once the id is known.
    if (topicId > -1) {
      itemClickHandler = new TopicListListener(this, topicId, entrypointTab, listView, new TopicActionsHandler(this));

      Intent intent = getIntent();
      long toPostId = intent.getLongExtra("postId", -1);
      // reply text entered through a remote input, if any
      Bundle extras = RemoteInput.getResultsFromIntent(intent);
      // Reply text counts only when the intent also names the post being answered, and the
      // resulting task is handed to the initial load.
      if (extras != null && toPostId > -1) {
        String message = extras.getCharSequence("extra_voice_reply").toString();
        task = new VoiceReplyTask(topicState.topicId, toPostId, message);
      }
    } else {
      // Without an id, the title comes from the local accounts table matched on the account name,
      // and a missing row falls back to nonNullText.
      String fullName = CursorUtils.queryString(
              VelvitorApp.instance.dbHelper.getReadableDatabase(),
              "select full_name from accounts where name = ?",
              new String[]{topicState.accountName}
      );
      toolbar.setTitle(AppUtils.nonNullText(fullName));
    }

    // The loading flag stops a second call from starting a load that would overlap the one in
    // progress.
    if (!topicLoader.loading) {
      topicLoader.loading = true;
      topicLoader.view.showLoading(false);
      topicLoader.loadPosts(true, true, true, task, null);
    }
  }

  /**
   * Returns true only when the adapter was in selection mode, which lets onBackPressed consume the
   * press. Clearing the selected ids makes the next selection start empty.
   */
  public final boolean exitSelectionMode() {
    boolean stopped = false;
    if (adapter != null && adapter.selectionMode) {
      adapter.selectionMode = false;
      adapter.selectedIds.clear();
      adapter.notifyDataSetChanged();
      stopped = true;
    }
    if (stopped) {
      // Row taps go back to the normal handler that the long-press listener replaced.
      listView.setOnItemClickListener(itemClickHandler);
      updateSelectionUi(false);
      return true;
    }
    return false;
  }

  /**
   * Shows or hides the selection header and footer. The controller is built on the first call and
   * kept afterwards, so its listeners are wired only once.
   */
  public final void updateSelectionUi(boolean show) {
    if (selectionController == null) {
      selectionController = new SelectionController(this, topicState.topicId, new ExitSelectionClickListener(this), new TalkDialogLayout.SelectionListener() {
        @Override
        public void onSelected(PostTarget target) {
          // A null target or a backlog target refreshes the timeline, while any other target is
          // only remembered in createdTalk. Every path then leaves selection mode.
          if (target == null) {
            topicLoader.refresh(true);
          } else {
            createdTalk = target;
            if (target.isBacklog()) {
              topicLoader.refresh(true);
            }
          }
          exitSelectionMode();
        }
      });
      // "Messages from here" on one selected post marks the topic unread from that post.
      selectionController.talkPicker = postId -> viewModel.markUnreadFrom(topicState.topicId, postId);
      MessageListAdapter messagesAdapter = adapter;
      // The adapter shares the controller's selection listener, so selection changes reach the
      // SelectionCountUpdater.
      if (selectionController.selectionListener == null) {
        selectionController.selectionListener = new SelectionCountUpdater(selectionController);
      }
      messagesAdapter.selectionListener = selectionController.selectionListener;
    }
    int visibility = show ? View.VISIBLE : View.GONE;
    selectionController.headerView.setVisibility(visibility);
    selectionController.footerView.setVisibility(visibility);
    // Hiding the selection UI also closes any dialog the controller has open.
    if (!show && selectionController.dialog != null) {
      selectionController.dialog.dismiss();
    }
    // The compose menu is collapsed whether selection is being shown or hidden.
    newPostLayout.collapseMenu();
  }

  /**
   * Dispatches by request code, and codes with no case of their own go to newPostLayout through
   * the default branch, even though it sits mid-switch. Code 30 has no break and continues into
   * the handling for 31.
   */
  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    boolean ok = resultCode == RESULT_OK;
    switch (requestCode) {
      case 4:
        // Only one extra is acted on, checked in this order. Deleted closes this screen with
        // RESULT_OK; otherwise a name retitles it; otherwise an archived flag hides or shows the
        // compose area and toggles description editing.
        if (ok && null != data) {
          boolean deleted = data.getBooleanExtra("deleted", false);
          if (deleted) {
            setResult(RESULT_OK);
            finish();
          } else if (data.hasExtra("name")) {
            toolbar.setTitle(AppUtils.nonNullText(data.getStringExtra("name")));
          } else if (data.hasExtra("archived")) {
            boolean archived = data.getBooleanExtra("archived", false);
            newPostLayout.setVisibility(archived ? View.GONE : View.VISIBLE);
            descriptionLayout.setCanEdit(!archived);
            topicState.archived = archived;
          }
        }
        break;
      case 20:
        // An OK result retries loadTopic, and any other result closes the screen.
        if (ok) {
          loadTopic();
        } else {
          finish();
        }
        break;
      default:
        newPostLayout.handleActivityResult(requestCode, resultCode, data);
        break;
      case 5:
        if (ok && null != data) {
          String accountName = data.getStringExtra("accountName");
          if (accountName != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            newPostLayout.appendMessage("@" + accountName + " ");
          }
        }
        break;
      case 2:
        if (ok) {
          // A missing intent gives -1 as the unread anchor, which is passed to loadPosts
          // unchanged.
          long readId = data == null ? -1 : data.getLongExtra("unreadFromPostId", -1);
          topicLoader.loadPosts(readId, true);
        }
        break;
      case 30:
        if (ok) {
          // A null result from BacklogIntents leaves the timeline as it is. On cancel the list is
          // only redrawn and selection mode stays on.
          BacklogIntents.IssueTopicAction result = BacklogIntents.createFromIntent(topicState.topicId, data, createdTalk);
          if (result != null) {
            topicLoader.reloadWith(result);
          }
        } else {
          adapter.notifyDataSetChanged();
        }
        // falls through
      case 31:
        // Both codes leave selection mode only on success, and both pass the result on to
        // newPostLayout.
        if (ok) {
          exitSelectionMode();
        }
        newPostLayout.handleActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  /**
   * Back is consumed by the first open mode in this order: selection mode, then the description
   * layout, then the compose menu. The activity closes only when none of them is open.
   */
  @Override public final void onBackPressed() {
    if (exitSelectionMode()) {
      return;
    }
    if (descriptionLayout != null) {
      if (descriptionLayout.handleBack()) {
        return;
      }
    }
    if (newPostLayout != null) {
      if (newPostLayout.menuOpen) {
        newPostLayout.collapseMenu();
        return;
      }
    }
    super.onBackPressed();
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    boolean ok = true;
    // A missing topicId extra reads as -1, and any value at or below -1 means the topic is named
    // by accountName instead. Without that name, the method returns before any view is set.
    topicState.topicId = intent.getLongExtra("topicId", -1);
    if (topicState.topicId <= -1) {
      topicState.accountName = intent.getStringExtra("accountName");
      if (topicState.accountName == null) {
        ok = false;
      } else {
        // Without a spaceKey extra, the current space is used.
        topicState.spaceKey = intent.hasExtra("spaceKey")
                ? intent.getStringExtra("spaceKey") : CurrentSpace.getCurrentSpaceKey();
      }
    }
    if (!ok) {
      return;
    }
    // Defaults to Topic when the launching intent gives no tab. It is passed on to every
    // TopicListListener.
    entrypointTab = (AppEvent.EntryPointTab) getIntent().getSerializableExtra("entrypoint_tab");
    if (entrypointTab == null) {
      entrypointTab = AppEvent.EntryPointTab.Topic;
    }

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    setContentView(R.layout.activity_topic);

    toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    toolbar.setNavigationOnClickListener(new TopicHomeClickListener(this));
    toolbar.inflateMenu(R.menu.activity_topic);
    toolbar.setOnMenuItemClickListener(new TopicMenuItemClickListener(this));

    nextProgress = findViewById(R.id.next_progress);

    adapter = new MessageListAdapter(this, new AccountDialogLayout.MentionListener() {
      public void onMention(String name) {
        newPostLayout.toggleMention("@" + name);
      }
    });

    handler = new Handler();
    // Scrolls to the last row. It is posted through the handler so that it runs after the current
    // layout pass.
    final Runnable scrollRunnable = new Runnable() {
      public void run() {
        listView.setSelection(adapter.getCount());
      }
    };
    final ProgressBar refreshProgress = findViewById(R.id.refresh_progress);

    listView =  findViewById(R.id.message_list);
    listView.setAdapter(adapter);
    // Pull-to-refresh reloads only when online. Offline, it shows the network dialog and hides the
    // pull progress itself, because no load will run to hide it.
    listView.refreshHelper = new OverscrollHelper(listView.getContext(), refreshProgress, true, new OverscrollHelper.RefreshListener() {
      public void onRefresh() {
        if (AppUtils.isOnline()) {
          topicLoader.refresh(false);
        } else {
          AppUtils.showNetworkDialog(TopicActivity.this, false);
          AppUtils.hideProgress(refreshProgress);
        }
      }
    });
    listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // keep the last message in view when the list shrinks
        if (bottom < oldBottom) {
          handler.post(scrollRunnable);
        }
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A non-null listener from toggleSelection means selection mode is on, so it takes over
        // row taps and the selection UI shows. Null restores the normal handler and hides the UI.
        // Returning true consumes the long press.
        AdapterView.OnItemClickListener clickListener = adapter.toggleSelection(id);
        boolean on = clickListener != null;
        listView.setOnItemClickListener(on ? clickListener : itemClickHandler);
        updateSelectionUi(on);
        return true;
      }
    });

    newPostLayout = findViewById(R.id.new_post_layout);
    // The compose area stays hidden until onTopicLoaded shows it for a non-archived topic.
    newPostLayout.setVisibility(View.GONE);
    newPostLayout.initialize(this, listView, new NewPostLayout.PostCallback() {
      @Override public void onPosted(long topicId) {
        // The id that was posted to is adopted before refreshing, which gives a screen that
        // started without an id its topic.
        topicState.topicId = topicId;
        topicLoader.refresh(true);
      }

      @Override public void onReset() {
      }
    });

    errorLayout = findViewById(R.id.error_layout);
    errorLayout.setRetryOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (AppUtils.isOnline()) {
          errorLayout.setVisibility(View.GONE);
          // Retry shows the same full-width indeterminate bar as a full load, then refreshes.
          refreshProgress.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
          refreshProgress.setVisibility(View.VISIBLE);
          refreshProgress.setIndeterminate(true);
          topicLoader.refresh(false);
        } else {
          AppUtils.showNetworkDialog(TopicActivity.this, false);
        }
      }
    });

    descriptionLayout = findViewById(R.id.description_layout);

    // Must exist before loadTopic runs below, because loadTopic uses it.
    topicLoader = new TopicDataLoader(topicState, new TopicActivityCallbacks(this, refreshProgress));

    int currentAccountUserId = AccountStore.getMyAccountId();
    // -1 from AccountStore means no signed-in account, so login starts and nothing is loaded here.
    if (currentAccountUserId == -1) {
      AppUtils.startLogin(this);
    } else {
      loadTopic();
    }

    eventSubscriber.register(new PostReceiver.PostListener[]{
        new PostReceiver.BatchPostListener() {
          @Override
          public void handlePosts(List<PostReceiver.PostEvent> posts) {
            // One matching event in a batch is enough, so the loop stops after a single refresh.
            for (PostReceiver.PostEvent event : posts) {
              if (event.topicId == topicState.topicId) {
                topicLoader.refresh(false);
                break;
              }
            }
          }
        }
    });

    IntentFilter intentFilter = new IntentFilter("velvitor.android.send");
    receiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        long topicId = intent.getLongExtra("topicId", -1);
        if (topicId == topicState.topicId) {
          // A prepare broadcast reloads through reloadWith(null), and any other send broadcast for
          // this topic refreshes.
          if (intent.getBooleanExtra("prepare", false)) {
            topicLoader.reloadWith(null);
          } else {
            topicLoader.refresh(true);
          }
        }
      }
    };
    // From API 33 a dynamically registered receiver must declare whether it is exported; this one
    // stays private to the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, intentFilter);
    }

    viewModel = new ViewModelProvider(this, TopicViewModel.FACTORY).get(TopicViewModel.class);
    // Once the topic is unread from the chosen post, the timeline reloads with its unread marker
    // there, as for a result from the post screen.
    viewModel.callback = readPostId -> {
      exitSelectionMode();
      topicLoader.loadPosts(readPostId, true);
    };
  }

  @Override public final void onDestroy() {
    // The cleanup worker is queued as unique work with KEEP, so if one with that name is already
    // pending or running, this request is dropped instead of queued twice.
    WorkManager workManager = WorkManager.getInstance(this);
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostsCleanUpWorker.class).build();
    workManager.enqueueUniqueWork(PostsCleanUpWorker.class.getName(), ExistingWorkPolicy.KEEP, Collections.singletonList(request));

    super.onDestroy();

    eventSubscriber.unregister();
    // the receiver is only registered when onCreate got past the intent checks
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
  }

  @Override public final void onPause() {
    super.onPause();
    if (newPostLayout != null) {
      newPostLayout.autoSave();
    }
    // While paused, the subscriber is marked not ready; onResume resumes it.
    eventSubscriber.ready = false;
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (newPostLayout != null) {
      newPostLayout.onPermissionResult(grantResults, requestCode);
    }
  }

  @Override public final void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (newPostLayout != null) {
      // The camera capture Uri lives in a static field, so it is saved to and restored from the
      // bundle to outlast the process.
      if (savedInstanceState.containsKey("camera")) {
        CaptureFiles.captureUri = (Uri) savedInstanceState.getParcelable("camera");
      }
    }

    if (savedInstanceState.containsKey("createdTalkId")) {
      createdTalk = (PostTarget) savedInstanceState.getSerializable("createdTalkId");
    }
  }

  @Override public final void onResume() {
    super.onResume();
    eventSubscriber.resume();
  }

  @Override public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (newPostLayout != null) {
      Uri cameraUri = CaptureFiles.captureUri;
      if (cameraUri != null) {
        outState.putParcelable("camera", cameraUri);
      }
    }
    if (createdTalk != null) {
      outState.putSerializable("createdTalkId", createdTalk);
    }
  }

  /**
   * ApiAction that sends a reply text to one post. prepare must run before execute, because it
   * stores the payload and payload id that execute sends. The payload has no attachments and is
   * built in offline mode when there is no network.
   */
  public static final class VoiceReplyTask implements ApiAction {
    public final long topicId;
    public final long toPostId;
    public final String message;
    public JSONObject payload;
    public long payloadId;

    public VoiceReplyTask(long topicId, long toPostId, String message) {
      this.topicId = topicId;
      this.message = message;
      this.toPostId = toPostId;
    }

    @Override public void prepare() throws JSONException {
      boolean offline = !AppUtils.isOnline();
      Pair<JSONObject, Long> result = TopicDao.postMessage(topicId, message, toPostId, offline,
              Collections.emptyList(), Collections.emptyList(), null);
      payload = result.first;
      payloadId = result.second;
    }

    @Override public void execute() throws JSONException {
      PostRepository.sendPost(topicId, payload, payloadId, false);
    }
  }
}
