/*
 * Runs the message-selection mode of a topic screen. It owns the selected post ids, the title and
 * post button of the selection toolbar, and a lazily built action sheet offering create talk, add
 * to existing talk, post to Backlog and hide messages from here. The listeners on those items call
 * back into showPostDialog, TalkPickerDialog and PostToTalkTask, and report results through the
 * shared snackbar helper. SelectionCountUpdater keeps selectedIds and the toolbar in step, and the
 * other listeners read selectedIds when they act.
 */
package velvitor.android.selection;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.talks.TalksActivityLayout;

public final class SelectionController {
    public final AppCompatActivity activity;
    public final TextView titleText;
    public final TextView postButton;
    public final View snackbarTarget;
    public final View headerView;
    public final View footerView;
    /**
     * Set as each post dialog's onPosted action. It shows the created-talk snackbar and hides the
     * keyboard from the snackbar target's window.
     */
    public final Runnable snackbarRunnable = new Runnable() {
        @Override
        public final void run() {
            showSnackbar(SelectionController.this, R.string.message_created_talk);
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(snackbarTarget.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };
    /**
     * Ids of the selected posts. Because this is a set, toggling the same id on twice keeps one
     * entry. showPostDialog and the task constructors store this same instance, so later changes
     * to the selection are visible to them.
     */
    public final HashSet<Long> selectedIds = new HashSet<>();
    /**
     * Built on the first post-button tap and reused afterwards.
     */
    public BottomSheetDialog dialog;
    public SelectionCountUpdater selectionListener;
    /**
     * Must be set before the hide-messages item is tapped; it receives the single selected id.
     */
    public TalkPickListener talkPicker;
    /**
     * Created by AddToTalkClickListener on first use and shared by later add-to-talk tasks.
     */
    public AddToTalkCallback addToTalkCallback;

    public SelectionController(AppCompatActivity activity, long topicId, View.OnClickListener cancelListener, TalkDialogLayout.SelectionListener postListener) {
        this.activity = activity;

        activity.findViewById(R.id.cancel_selection_button).setOnClickListener(cancelListener);
        titleText = (TextView) activity.findViewById(R.id.selection_title_text);
        postButton = (TextView) activity.findViewById(R.id.post_message_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (dialog == null) {
                    dialog = new BottomSheetDialog(activity);
                    dialog.setContentView(R.layout.messages_action_dialog);

                    final CreateTalkClickListener createListener = new CreateTalkClickListener(SelectionController.this, topicId, postListener);
                    dialog.findViewById(R.id.text_create_talk).setOnClickListener(createListener);
                    dialog.findViewById(R.id.text_add_to_existing_talk).setOnClickListener(new AddToTalkClickListener(SelectionController.this, topicId, postListener));
                    dialog.findViewById(R.id.text_post_to_backlog).setOnClickListener(new PostToBacklogClickListener(SelectionController.this, topicId, postListener));
                    // Hide-messages takes the first id from the set, which is the only one, since
                    // the item is shown only when exactly one post is selected.
                    dialog.findViewById(R.id.text_hide_messages_from_here).setOnClickListener(view -> { dialog.dismiss(); talkPicker.onTalkSelected(selectedIds.iterator().next()); });
                }
                // Visibility is recomputed on every tap because the cached sheet outlives changes
                // to the selection; for example, one selected post shows the item and two hide it.
                dialog.findViewById(R.id.text_hide_messages_from_here).setVisibility(selectedIds.size() == 1 ? View.VISIBLE : View.GONE);
                dialog.show();
            }
        });

        headerView = activity.findViewById(R.id.selection_toolbar);
        // footerView and postButton are the same view.
        footerView = postButton;
        snackbarTarget = activity.findViewById(R.id.snackbar_target);
    }

    public static void showSnackbar(SelectionController selection, int message) {
        // The text is resolved from the resource id through the target's resources, and the bar is
        // recolored to black with white text before it is shown.
        Snackbar snackbar = Snackbar.make(selection.snackbarTarget, selection.snackbarTarget.getResources().getText(message), Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(Color.BLACK);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void showPostDialog(SelectionController selection, long topicId, TalkDialogLayout.SelectionListener listener, boolean backlog) {
        Activity activity = selection.activity;
        TalkDialogLayout view = (TalkDialogLayout) activity.getLayoutInflater().inflate(R.layout.post_to_backlog_dialog, null);
        HashSet<Long> selectedIds = selection.selectedIds;
        view.activity = activity;
        view.listener = listener;
        view.onPosted = selection.snackbarRunnable;
        // createTalk holds the backlog flag: true means the dialog was opened for Backlog, and
        // CreateTalkConfirmListener branches on it.
        view.createTalk = backlog;

        Switch backlogSwitch = (Switch) view.findViewById(R.id.create_talk_switch);
        // The switch is offered only in backlog mode with at most one selected post, which is the
        // only case where CreateTalkConfirmListener reads it.
        if (!backlog || selectedIds.size() > 1) {
            backlogSwitch.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(backlog ? R.string.title_post_to_backlog : R.string.title_create_talk);
        builder.setView(view);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton("OK", new CreateTalkConfirmListener(view, selectedIds, backlogSwitch, topicId));
        // Every field the confirm listener and the tasks read from the layout is set before the
        // dialog is created and shown.
        view.dialog = builder.create();
        view.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        view.dialog.show();

        // AlertDialog creates its buttons during show, so the positive button is fetched only
        // afterwards. It starts disabled until SubjectTextWatcher sees a non-empty subject.
        view.confirmButton = view.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        view.confirmButton.setEnabled(false);
        view.subjectInput = view.findViewById(R.id.backlog_subject_text);
        view.subjectInput.addTextChangedListener(new SubjectTextWatcher(view));
    }

    public interface TalkPickListener {
        void onTalkSelected(long talkId);
    }

    public interface MessageSelectionListener {
        void onMessageToggled(long messageId, boolean selected);
    }

    public static final class PostToTalkTask extends WeakAsyncTask {
        public final long topicId;
        public final long talkId;
        public final Set<Long> postIds;

        /**
         * Keeps the caller's set rather than a copy, so the JSON is built from the selection as it
         * stands when computeResult runs.
         */
        public PostToTalkTask(long topicId, long talkId, HashSet<Long> posts, WeakAsyncTask.Callback callback) {
            super(callback);
            this.topicId = topicId;
            this.talkId = talkId;
            this.postIds = posts;
        }

        @Override
        public final Object computeResult() throws JSONException {
            JSONObject args = new JSONObject();
            // Sends the ids as a JSON array. The server response is discarded and null is
            // returned, so a successful run carries no value.
            args.put("postIds", new JSONArray(postIds));

            VelvitorApi.requestJson("POST", "/api/v1/topics/" + topicId + "/talks/" + talkId + "/posts", args, VelvitorApi.ignoreResult);
            return null;
        }
    }

    public static class TalkPickerDialog extends DialogFragment {
        /**
         * Must be set before show, because onCreateView reads topicId and itemClickListener.
         */
        public long topicId;
        public AdapterView.OnItemClickListener itemClickListener;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL, R.style.Theme_Velvitor);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TalksActivityLayout view = ((TalksActivityLayout) inflater.inflate(R.layout.activity_talks, container, false));
            view.setup(requireActivity(), R.string.title_add_to_existing_talk, topicId);

            view.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismiss();
                }
            });
            view.getListView().setOnItemClickListener(itemClickListener);
            return view;
        }
    }
}
