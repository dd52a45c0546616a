/*
 * A compose bar view that collects message text and attachment chips, then sends them into an
 * existing topic or, when no topic id is known, as a direct message to a named account. initialize
 * wires the child views and listeners, and it must run before anything touches messageText,
 * sendButton or attachmentsLayout. Attachments live in a lazily built SendingPost, and each item
 * is also set as the tag of its chip view, so chip removal and upload errors find the attachment
 * through that tag. Photo, video and file picks pass through requestAttachPermission, then
 * onPermissionResult or handleActivityResult, and end in addAttachment. autoSave writes the draft
 * to the local database, and setTopicInfo reads saved attachments back once.
 */
package velvitor.android.newpost;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;

import api.CaptureFiles;
import api.FileChooser;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.model.TopicHeader;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionDialogs;

import app.store.PostStore;

import account.AccountDao;
import app.db.AccountStore;
import app.db.AttachmentStore;
import app.db.CurrentSpace;

import dao.TopicDao;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEventBuilder;
import velvitor.android.common.VelvitorApiException;

import app.main.AppUtils;

public class NewPostLayout extends RelativeLayout {
    /**
     * Played by collapseMenu to fold the tool buttons back down; the matching expand set is held
     * only by the expand button's AttachmentToggleListener.
     */
    public AnimatorSet collapseAnimator;

    /**
     * Pixel height from send_attachment_height, used for every attachment chip and passed into
     * each new SendingPost.
     */
    public final int attachmentHeight;

    /**
     * Handed to each SendingPost; it takes a Pair of a SendingAttachment and an Exception, drops
     * that attachment's chip and reports the exception.
     */
    public final Consumer uploadCallback;

    /**
     * One listener shared by every chip; the chip view it receives carries its attachment as the
     * tag.
     */
    public final CancelAttachmentListener attachmentClickListener;

    public AppCompatActivity activity;

    public FileChooser fileChooser;

    public NewMessageEditText messageText;

    public AlertDialog dialog;

    public View sendButton;

    public PostCallback callback;

    public PostSentCallback sendCallback;

    public ViewGroup attachmentsLayout;

    public ImageView expandButton;

    /**
     * collapseMenu acts only while this is true and clears it afterwards.
     */
    public boolean menuOpen;

    public long topicId;

    /**
     * When above -1, autoSave stores the draft text on this post's row instead of on the topic's
     * row.
     */
    public long postId;

    /**
     * Pending attachments of the draft; null until getAttachmentState first builds it, and set
     * back to null by submit so the next draft starts fresh.
     */
    public SendingPost attachmentState;

    public String recipientName;

    public String topicName;

    /**
     * Guards setTopicInfo so saved attachments become chips only once per layout.
     */
    public boolean attachmentsRestored;

    public static final int DEFAULT_FLAGS = 0;

    public NewPostLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 marks "no topic" and "no post" until the intent or setTopicInfo supplies a topic id.
        this.topicId = -1L;
        this.topicName = "";
        this.postId = -1L;
        this.dialog = null;
        this.attachmentClickListener = new CancelAttachmentListener(this);
        this.uploadCallback = new Consumer() {
            @Override
            public final void accept(Object result) {
                // The pair carries the attachment first and the exception second.
                Pair pair = (Pair) result;
                SendingPost.SendingAttachment attachment = (SendingPost.SendingAttachment) pair.first;
                Exception error = (Exception) pair.second;
                NewPostLayout layout = NewPostLayout.this;
                int childCount = layout.attachmentsLayout.getChildCount();
                // Chips are matched by identity against the tag set in addAttachment; only the
                // first match is removed.
                for (int index = 0; index < childCount; index++) {
                    View child = layout.attachmentsLayout.getChildAt(index);
                    if (attachment == child.getTag()) {
                        layout.attachmentsLayout.removeView(child);
                        break;
                    }
                }
                // Re-checked after removal, since that attachment may have been the only thing
                // enabling send.
                layout.updateSendButton();
                // 400 shows the failed-upload message and 403 the attachments-disabled message;
                // other status codes and other exception types go to AppUtils.showError.
                if (error instanceof VelvitorApiException) {
                    int statusCode = ((VelvitorApiException) error).code;
                    if (statusCode == 400) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(layout.activity);
                        builder.setMessage(R.string.message_failed_upload);
                        builder.setNegativeButton("OK", null);
                        builder.show();
                    } else if (statusCode == 403) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(layout.activity);
                        builder.setMessage(R.string.message_attachment_disabled);
                        builder.setNegativeButton("OK", null);
                        builder.show();
                    } else {
                        AppUtils.showError(error, layout.activity, false);
                    }
                } else {
                    AppUtils.showError(error, layout.activity, false);
                }
            }
        };
        this.attachmentHeight = getResources().getDimensionPixelSize(R.dimen.send_attachment_height);
        // Hidden at creation except in the layout editor preview.
        if (!isInEditMode()) {
            setVisibility(View.GONE);
        }
    }

    public static void send(NewPostLayout newPostLayout, boolean fromCompose) {
        // Returns only when the text is empty and there are no attachments; empty text with one
        // chip still goes on.
        if (TextUtils.isEmpty(newPostLayout.messageText.getText())) {
            SendingPost sendingPost = newPostLayout.attachmentState;
            if (sendingPost == null || sendingPost.attachments.isEmpty()) {
                return;
            }
        }
        // Being offline shows a dialog here; submit later passes the connection state on to
        // SendingPost.send.
        if (!AppUtils.isConnected()) {
            AppUtils.showOfflineDialog(newPostLayout.activity, false);
        }
        // With a topic, the text is checked for @all or @here and then goes through submit;
        // without one, the text is posted as a direct message by PostMessageTask.
        if (newPostLayout.topicId > -1) {
            String text = newPostLayout.messageText.getText().toString();
            // Group 2 is a name of letters, digits, underscore or hyphen, optionally ending in a
            // plus. It must follow the start of the text, whitespace or a non-ASCII character, so
            // "hi @all" matches but "a@all" does not.
            Matcher matcher = Pattern.compile("(^|\\s|[^\\x00-\\x7f])(?:@([A-Za-z0-9_\\-]+\\+?))").matcher(text);
            String confirmMessage = "";
            String mention = "";
            // The loop stops at the first @all or @here; otherwise mention ends as the last name
            // found, which neither branch below takes. E.g. "@bob @here @all" stops at "here".
            while (matcher.find()) {
                mention = matcher.group(2);
                if (mention.equals("all") || mention.equals("here")) {
                    break;
                }
            }
            // Stays -1 if the query yields no row, and -1 never passes the threshold below.
            int count = -1;
            if (mention.equals("all")) {
                SQLiteOpenHelper dbHelper = VelvitorApp.instance.dbHelper;
                long topicId = newPostLayout.topicId;
                int myAccountId = AccountStore.getMyAccountId();
                String[] args = {String.valueOf(topicId), String.valueOf(myAccountId)};
                // counts the other human members of the topic
                try (Cursor cursor = dbHelper.getReadableDatabase()
                        .rawQuery("select count(*) from accounts \nwhere exists (\n    select * from topic_accounts where account_id = _id and topic_id = ? and is_bot = 0 and account_id != ?\n) ",
                        args)) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                }
                // A confirmation is asked only when more than five others would be reached; six
                // gives a dialog, five sends straight away.
                if (count > 5) {
                    confirmMessage = newPostLayout.getResources().getString(R.string.message_confirm_mention_all_or_here, "@all", Integer.valueOf(count), newPostLayout.topicName);
                }
            } else if (mention.equals("here")) {
                SQLiteOpenHelper dbHelper = VelvitorApp.instance.dbHelper;
                long topicId = newPostLayout.topicId;
                int myAccountId = AccountStore.getMyAccountId();
                String[] args = {String.valueOf(topicId), String.valueOf(myAccountId)};
                // counts the other human members of the topic who are online
                try (Cursor cursor = dbHelper.getReadableDatabase()
                        .rawQuery("select sum(online) from accounts \nwhere exists (\n    select * from topic_accounts where account_id = _id and topic_id = ? and is_bot = 0 and account_id != ?\n) ",
                        args)) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                }
                if (count > 5) {
                    confirmMessage = newPostLayout.getResources().getString(R.string.message_confirm_mention_all_or_here, "@here", Integer.valueOf(count), newPostLayout.topicName);
                }
            }
            // OK runs submit from the dialog; Cancel leaves the draft untouched.
            if (!confirmMessage.isEmpty()) {
                MaterialAlertDialogBuilder confirmBuilder = new MaterialAlertDialogBuilder(newPostLayout.getContext(), 0);
                confirmBuilder.setMessage(confirmMessage);
                confirmBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> newPostLayout.submit(fromCompose));
                confirmBuilder.setNegativeButton(R.string.button_cancel, null);
                confirmBuilder.show();
                return;
            }
            newPostLayout.submit(fromCompose);
            return;
        }
        // The callback is kept on the layout; the send button and text box are disabled while the
        // task runs.
        newPostLayout.sendCallback = new PostSentCallback(newPostLayout, newPostLayout.activity);
        newPostLayout.sendButton.setEnabled(false);
        newPostLayout.messageText.setEnabled(false);
        // Runs on AsyncTask's thread pool rather than its default serial executor.
        new PostMessageTask(newPostLayout.recipientName, newPostLayout.messageText.getText().toString(), fromCompose, newPostLayout.sendCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void requestAttachPermission(NewPostLayout newPostLayout, int attachmentType) {
        String errorMessage = null;
        // A negative topic id means no topic exists to upload into; a draft already holding five
        // attachments is refused a sixth.
        if (newPostLayout.topicId < 0L) {
            errorMessage = newPostLayout.activity.getString(R.string.message_cannot_upload_yet);
        } else {
            SendingPost sendingPost = newPostLayout.attachmentState;
            if (sendingPost != null && sendingPost.attachments.size() >= 5) {
                errorMessage = newPostLayout.activity.getString(R.string.message_num_of_attachments_error);
            }
        }
        if (errorMessage != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(newPostLayout.activity);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(newPostLayout.activity.getText(R.string.button_ok), AppUtils.NO_OP_CLICK_LISTENER);
            builder.show();
            return;
        }
        AppCompatActivity activity = newPostLayout.activity;
        // attachment types start at 1, request codes at 0
        int requestCode = attachmentType - 1;
        boolean ready = true;
        // Request codes 0 and 1 use the camera; 2 and up pick existing files. E.g. attachmentType
        // 3 gives request code 2, which needs read access.
        if (requestCode != 0 && requestCode != 1) {
            boolean granted;
            // From API 33 all three READ_MEDIA permissions must be held, below it
            // READ_EXTERNAL_STORAGE; 0 is PackageManager.PERMISSION_GRANTED.
            if (Build.VERSION.SDK_INT >= 33) {
                granted = true;
                for (String name : Arrays.asList("android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO")) {
                    if (ContextCompat.checkSelfPermission(activity, name) != 0) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == 0;
            }
            if (!granted) {
                List<String> permissions = Build.VERSION.SDK_INT < 33
                        ? Collections.singletonList("android.permission.READ_EXTERNAL_STORAGE")
                        : Arrays.asList("android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
                // Only permissions not yet held are requested; the request code comes back through
                // onPermissionResult, which launches the picker when all are granted.
                ArrayList<String> missing = new ArrayList<>();
                for (String name : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, name) != 0) {
                        missing.add(name);
                    }
                }
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
                ready = false;
            }
        } else if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            PermissionDialogs.requestWithExplanation(activity, R.string.message_attach_file_permission, requestCode);
            ready = false;
        }
        // Launches at once only when no permission request is pending.
        if (ready) {
            newPostLayout.launchCapture(requestCode);
        }
    }

    /**
     * Adds a chip for one attachment and records it in SendingPost. key is null for new files and
     * set for ones restored from auto-save. The SendingAttachment gets the next unused number of
     * the post.
     */
    public final void addAttachment(Uri uri, String key) {
        // Inflated without a parent; its size comes from addView below, with wrap-content width
        // (-2) and attachmentHeight as height.
        AttachmentItemLayout attachmentItemLayout = (AttachmentItemLayout) LayoutInflater.from(getContext()).inflate(R.layout.send_attachment_item, null);
        SendingPost attachmentState = getAttachmentState(false);
        // Post-increment: if nextAttachmentNo is 3, this attachment gets 3 and the next one 4.
        SendingPost.SendingAttachment sendingAttachment = attachmentState.new SendingAttachment(attachmentState.nextAttachmentNo++, uri, key, attachmentItemLayout);
        attachmentState.attachments.add(sendingAttachment);
        // The tag lets the cancel dialog and the upload callback find this attachment from the
        // chip.
        attachmentItemLayout.setTag(sendingAttachment);
        attachmentItemLayout.setOnClickListener(this.attachmentClickListener);
        this.attachmentsLayout.addView(attachmentItemLayout, -2, this.attachmentHeight);
        this.attachmentsLayout.setVisibility(View.VISIBLE);
        // Enabled directly, since one attachment is enough to send.
        this.sendButton.setEnabled(true);
    }

    public final void submit(boolean fromCompose) {
        // Connectivity is read once and passed on to SendingPost.send.
        boolean connected = AppUtils.isConnected();
        try {
            // fromCompose also becomes the SendingPost's notifyEnabled value before sending.
            getAttachmentState(fromCompose).send(this.messageText.getText().toString(), connected);
        } catch (Exception e) {
            AppUtils.showError(e, this.activity, false);
        }
        // The draft is cleared even when send threw, after the error is shown; a new SendingPost
        // is built on the next attachment or send.
        this.attachmentState = null;
        this.messageText.getText().clear();
        this.attachmentsLayout.removeAllViews();
        this.callback.onReset();
    }

    public final void toggleMention(String text) {
        // A trailing space is added, so "@bob" toggles "@bob ". If it is found, only its first
        // occurrence is removed; otherwise it is appended at the end.
        String token = text + " ";
        Editable editableText = this.messageText.getEditableText();
        int index = editableText.toString().indexOf(token);
        if (index > -1) {
            editableText.delete(index, token.length() + index);
        } else {
            editableText.append(token);
        }
    }

    public final void appendMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        NewMessageEditText newMessageEditText = this.messageText;
        // suppressSuggestions is set only around the programmatic append and the move of the
        // cursor to the end.
        newMessageEditText.suppressSuggestions = true;
        newMessageEditText.append(message);
        CharSequence text = newMessageEditText.getText();
        newMessageEditText.setSelection(text.length());
        newMessageEditText.suppressSuggestions = false;
    }

    public final void collapseMenu() {
        // Does nothing when the menu is already closed, so the collapse animation cannot replay.
        if (this.menuOpen) {
            this.expandButton.setImageResource(R.drawable.tool_button_attachment_off);
            this.collapseAnimator.start();
            this.menuOpen = false;
        }
    }

    /**
     * Builds the SendingPost on first use from the chip height, topic id, post id and both
     * callbacks. An existing one keeps its ids but always takes the new notifyEnabled value.
     * addAttachment passes false and submit passes fromCompose.
     */
    public final SendingPost getAttachmentState(boolean notifyEnabled) {
        if (this.attachmentState == null) {
            WeakAsyncTask.Callback taskCallback = new WeakAsyncTask.Callback<>(this.activity, false);
            this.attachmentState = new SendingPost(this.attachmentHeight, this.topicId, this.postId, this.uploadCallback, taskCallback, notifyEnabled);
        }
        SendingPost sendingPost = this.attachmentState;
        sendingPost.notifyEnabled = notifyEnabled;
        return sendingPost;
    }

    /**
     * Must run after inflation and before any other method that uses the child views. It binds the
     * children, wires the listeners and builds both menu animations. It then applies the launching
     * intent's topic id, message text and attachments.
     */
    public final void initialize(AppCompatActivity activity, ViewGroup viewGroup, PostCallback postCallback) {
        this.activity = activity;
        this.callback = postCallback;
        this.fileChooser = new FileChooser(activity);
        this.messageText = (NewMessageEditText) findViewById(R.id.new_message_text);
        this.sendButton = findViewById(R.id.post_button);
        this.messageText.addTextChangedListener(new InputTextWatcher(this));
        this.messageText.setOnKeyListener(new SendKeyListener(this));
        this.sendButton.setOnClickListener(new SendClickListener(this));
        findViewById(R.id.pink_layout).addOnLayoutChangeListener(new BottomMarginLayoutListener(viewGroup));
        this.expandButton = (ImageView) findViewById(R.id.expand_button);
        View mentionButton = findViewById(R.id.mention_button);
        View photoButton = findViewById(R.id.photo_button);
        View cameraButton = findViewById(R.id.camera_button);
        View attachmentButton = findViewById(R.id.attachment_button);
        View[] buttons = {mentionButton, photoButton, cameraButton, attachmentButton};
        Resources resources = getResources();
        int translationY = resources.getDimensionPixelSize(R.dimen.button_list_translation_y);
        int elevation = resources.getDimensionPixelSize(R.dimen.button_list_elevation);
        // expandButton must already be assigned, because both animator sets also animate its
        // elevation.
        AnimatorSet expandAnimator = createMenuAnimator(buttons, translationY, elevation, false);
        this.collapseAnimator = createMenuAnimator(buttons, translationY, elevation, true);
        this.expandButton.setOnClickListener(new AttachmentToggleListener(this, expandAnimator));
        mentionButton.setOnClickListener(new MentionClickListener(this));
        attachmentButton.setOnClickListener(new AttachmentDialogListener(this));
        photoButton.setOnClickListener(new CloseModeClickListener(this));
        cameraButton.setOnClickListener(new OpenModeClickListener(this));
        // Must be assigned before the intent's attachments are added, since addAttachment puts
        // chips into it.
        this.attachmentsLayout = (ViewGroup) findViewById(R.id.attachments_layout);
        Intent intent = activity.getIntent();
        // -1 when no topic is given; send and requestAttachPermission read that as a direct message with
        // no topic yet.
        this.topicId = intent.getLongExtra("topicId", -1L);
        if (intent.hasExtra("message")) {
            this.messageText.setText(intent.getCharSequenceExtra("message"));
        }
        if (intent.hasExtra("attachments")) {
            // The "attachments" extra is read as a serialized List of Uri; each becomes a chip
            // with no saved key.
            for (Uri uri : (List<Uri>) intent.getSerializableExtra("attachments")) {
                addAttachment(uri, null);
            }
        }
        // Sets the send button from the restored text and chips.
        updateSendButton();
        if (intent.getBooleanExtra("exceededMaxNumOfAttachments", false)) {
            // Toast duration 1 is LENGTH_LONG.
            Toast.makeText(activity, activity.getText(R.string.message_num_of_attachments_error), 1).show();
        }
    }

    /**
     * Builds one set of 1 + 2 × views animators, all lasting 400 ms: the expand button's
     * elevation, plus a translation and an elevation for each button. Expanding moves button i up
     * by (i+1) × translationY, so with translationY 48 the third button goes from 0 to -144.
     * Collapsing runs the same values backwards, and only the translations overshoot.
     */
    public final AnimatorSet createMenuAnimator(View[] views, int translationY, int elevation, boolean collapse) {
        ArrayList<Animator> animators = new ArrayList<>(views.length * 2 + 1);
        float fromElevation = collapse ? elevation : 0.0f;
        float toElevation = collapse ? 0.0f : elevation;
        ObjectAnimator buttonElevation = ObjectAnimator.ofFloat(this.expandButton, "elevation", fromElevation, toElevation);
        buttonElevation.setDuration(400L);
        animators.add(buttonElevation);
        for (int index = 0; index < views.length; index++) {
            float fromY = collapse ? (index + 1) * (-translationY) : 0.0f;
            float toY = collapse ? 0.0f : (-translationY) * (index + 1);
            ObjectAnimator translation = ObjectAnimator.ofFloat(views[index], "translationY", fromY, toY);
            translation.setInterpolator(new OvershootInterpolator());
            translation.setDuration(400L);
            animators.add(translation);
            ObjectAnimator viewElevation = ObjectAnimator.ofFloat(views[index], "elevation", fromElevation, toElevation);
            viewElevation.setDuration(400L);
            animators.add(viewElevation);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // playTogether starts every animator at the same moment.
        animatorSet.playTogether(animators);
        return animatorSet;
    }

    /**
     * resultCode 0 is Activity.RESULT_CANCELED; a cancelled result returns before the dialog is
     * dismissed or captureUri is cleared.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 0) {
            return;
        }
        AlertDialog currentDialog = this.dialog;
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        // 11 and 12 are the photo and video request codes from launchCapture. The URI stored in
        // CaptureFiles.captureUri becomes the attachment, then it is cleared so a later result
        // cannot reuse it.
        if (requestCode == 11 || requestCode == 12) {
            Uri capturedUri = CaptureFiles.captureUri;
            if (capturedUri != null) {
                AppCompatActivity activity = this.activity;
                // Below API 29 the file was written straight into DCIM, so the media scanner is
                // given its URI; from 29 it is already a MediaStore entry.
                if (Build.VERSION.SDK_INT < 29) {
                    MediaScannerConnection.scanFile(activity, new String[]{capturedUri.toString()}, null, null);
                }
                addAttachment(CaptureFiles.captureUri, null);
            }
            CaptureFiles.captureUri = null;
        }
    }

    /**
     * Only the picking codes 2, 3 and 4 are handled; other codes return. One non-zero status shows
     * a toast instead of launching, and an empty statuses array counts as all granted.
     */
    public final void onPermissionResult(int[] statuses, int requestCode) {
        if (requestCode != 2 && requestCode != 4 && requestCode != 3) {
            return;
        }
        boolean allGranted = true;
        for (int status : statuses) {
            if (status != 0) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            launchCapture(requestCode);
        } else {
            Toast.makeText(this.activity, R.string.message_attach_file_permission, 1).show();
        }
    }

    /**
     * Takes a request code from requestAttachPermission or onPermissionResult. 0 and 1 start the
     * camera with an output URI; 2 and above open a picker whose chosen URIs each become a chip.
     */
    public final void launchCapture(Integer type) {
        int value = type;
        boolean video = false;
        int videoRequestCode = 12;
        // 0 and 1 take a photo or a video, the others pick a file
        if (value == 0 || value == 1) {
            AppCompatActivity activity = this.activity;
            if (type.intValue() == 1) {
                video = true;
            }
            Intent intent = null;
            // Cleared first so that, when no camera app resolves, no old URI is left for
            // handleActivityResult.
            CaptureFiles.captureUri = null;
            String videoAction = "android.media.action.VIDEO_CAPTURE";
            // An intent is built only when some app handles the capture action; otherwise nothing
            // is launched.
            if (new Intent(video ? "android.media.action.VIDEO_CAPTURE" : "android.media.action.IMAGE_CAPTURE")
                    .resolveActivity(activity.getPackageManager()) != null) {
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues contentValues = new ContentValues();
                    // The new entry gets its file name from CaptureFiles, a JPEG or MP4 MIME type
                    // and the DCIM/Velvitor folder.
                    contentValues.put("_display_name", CaptureFiles.createFileName(video));
                    contentValues.put("mime_type", video ? "video/mp4" : "image/jpeg");
                    contentValues.put("relative_path", Environment.DIRECTORY_DCIM + "/Velvitor");
                    Uri collection = video ? MediaStore.Video.Media.getContentUri("external_primary")
                            : MediaStore.Images.Media.getContentUri("external_primary");
                    // From API 29 an empty MediaStore entry under DCIM/Velvitor is made first, and
                    // its URI is given to the camera as output.
                    CaptureFiles.captureUri = activity.getContentResolver().insert(collection, contentValues);
                    intent = new Intent(!video ? "android.media.action.IMAGE_CAPTURE" : videoAction);
                    intent.putExtra("output", CaptureFiles.captureUri);
                } else {
                    intent = new Intent(!video ? "android.media.action.IMAGE_CAPTURE" : videoAction);
                    // Below API 29 the file sits in the public DCIM/Velvitor folder, created if
                    // missing, and is exposed through the FileProvider authority.
                    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Velvitor");
                    if (!directory.isDirectory()) {
                        directory.mkdir();
                    }
                    File file = new File(directory, CaptureFiles.createFileName(video));
                    CaptureFiles.captureUri = FileProvider.getUriForFile(activity, "velvitor.android.provider", file);
                    // Flag 2 is Intent.FLAG_GRANT_WRITE_URI_PERMISSION, letting the camera app
                    // write to the FileProvider URI.
                    intent.addFlags(2);
                    intent.putExtra("output", CaptureFiles.captureUri);
                }
            }
            if (intent != null) {
                // Photo results come back with request code 11 and video results with 12, as
                // handleActivityResult expects.
                activity.startActivityForResult(intent, !video ? 11 : videoRequestCode);
            }
        } else {
            FileChooser chooser = this.fileChooser;
            int pickType = type;
            // Stored on the chooser before launching, so the picked URIs reach addAttachment.
            Consumer<List<Uri>> resultCallback = uris -> {
                for (Uri uri : uris) {
                    addAttachment(uri, null);
                }
            };
            chooser.resultCallback = resultCallback;
            // Code 2 opens the document picker; any other value opens the media picker. Both
            // accept any MIME type.
            if (pickType == 2) {
                String[] mimeTypes = {"*/*"};
                chooser.documentLauncher.launch(mimeTypes);
            } else {
                chooser.mediaLauncher.launch("*/*");
            }
        }
    }

    /**
     * Send is enabled when the text box holds any character or the draft has at least one
     * attachment; empty text with no SendingPost disables it.
     */
    public final void updateSendButton() {
        View view = this.sendButton;
        boolean enabled = true;
        if (this.messageText.length() <= 0) {
            SendingPost sendingPost = this.attachmentState;
            if (sendingPost == null || sendingPost.attachments.isEmpty()) {
                enabled = false;
            }
        }
        view.setEnabled(enabled);
    }

    /**
     * Copies ids and names from the topic header and binds the text box to the DM account and
     * topic id.
     */
    public void setTopicInfo(TopicHeader topic) {
        long id = this.topicId = topic.topicId;
        this.topicName = topic.name;
        this.recipientName = topic.accountName;
        this.messageText.bindTopic(topic.dmAccountId, id);
        this.sendButton.setContentDescription(getContext().getString(R.string.description_post));
        long topicId = this.topicId;
        // Restored only once, since this runs again on every reload of the topic.
        if (topicId > -1L && !this.attachmentsRestored) {
            this.attachmentsRestored = true;
            Pattern attachmentPattern = AttachmentStore.IMAGE_EXTENSION_PATTERN;
            // Saved attachments return in their saved order with their keys; addAttachment numbers
            // them again from nextAttachmentNo.
            Cursor cursor = VelvitorApp.instance.dbHelper.getReadableDatabase()
                    .rawQuery("select uri, key from topic_auto_saved_attachments where topic_id = ? order by no",
                    new String[]{Long.toString(topicId)});
            while (cursor.moveToNext()) {
                addAttachment(Uri.parse(cursor.getString(0)), cursor.getString(1));
            }
            cursor.close();
        }
    }

    /**
     * submit calls onReset once the draft has been cleared.
     */
    public interface PostCallback {
        void onPosted(long id);

        void onReset();
    }

    /**
     * Writes the current text to the post row when postId is above -1, else to the topic row, then
     * replaces the saved attachment list.
     */
    public final void autoSave() {
        String text = this.messageText.getText().toString();
        long postId = this.postId;
        if (postId > -1) {
            VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update posts set auto_saved_reply_message = ? where _id = ?", new Object[]{text, Long.valueOf(postId)});
        } else {
            long topicId = this.topicId;
            VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update topics set auto_saved_message = ? where _id = ?", new Object[]{text, Long.valueOf(topicId)});
        }
        SendingPost attachmentState = this.attachmentState;
        // With no attachment pending the saved list is emptied, so attachments already sent do not
        // come back.
        long id = attachmentState != null ? attachmentState.groupId : postId;
        ArrayList attachments = attachmentState != null ? attachmentState.attachments : new ArrayList();
        // A group id or post id above -1 stores the list under that post; otherwise it goes under
        // the SendingPost's room id, or under the layout's topic id when there is no draft.
        if (id > -1) {
            AttachmentStore.replacePostAttachments(AttachmentStore.DELETE_POST_ATTACHMENTS_SQL, "insert into post_auto_saved_attachments(post_id, no, uri, key) values(?, ?, ?, ?)", id, attachments);
        } else {
            AttachmentStore.replacePostAttachments(AttachmentStore.DELETE_TOPIC_ATTACHMENTS_SQL, "insert into topic_auto_saved_attachments(topic_id, no, uri, key) values(?, ?, ?, ?)", attachmentState != null ? attachmentState.roomId : this.topicId, attachments);
        }
    }

    /**
     * Posts the text as a direct message to recipientName in the current space, then stores the
     * returned topic, account and post locally and yields the topic id.
     */
    public static final class PostMessageTask extends WeakAsyncTask {
        public final String recipientName;
        public final String messageText;
        public final boolean fromCompose;

        public PostMessageTask(String recipientName, String messageText, boolean fromCompose, WeakAsyncTask.Callback<Void, Long> callback) {
            super(callback);
            this.recipientName = recipientName;
            this.messageText = messageText;
            this.fromCompose = fromCompose;
        }

        @Override
        public final Object computeResult() throws JSONException {
            String currentSpaceKey = CurrentSpace.getCurrentSpaceKey();
            boolean fromCompose = this.fromCompose;
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("message", this.messageText);
            String path = "/api/v2/spaces/" + currentSpaceKey + "/messages/@" + this.recipientName;
            FormBody body = formBuilder.build();
            // The token is refreshed before the request; the try block closes the Response once it
            // is checked and parsed.
            VelvitorApi.refreshTokenIfExpired();
            JSONObject json;
            try (Response response = VelvitorApi.execute("POST", path, true, null, body)) {
                VelvitorApi.checkResponse(response, "POST", path, false);
                json = VelvitorApi.parseJson(response);
            }
            SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // All writes share one transaction; a missing JSON key throws before
            // setTransactionSuccessful, so endTransaction rolls every write back.
            writableDatabase.beginTransaction();
            long topicId;
            try {
                JSONObject topic = json.getJSONObject("topic");
                TopicDao.saveTopics(writableDatabase, Collections.singletonList(topic));
                topicId = topic.getLong("id");
                // The other account is stored first: a name typed or linked may not be cached yet.
                AccountDao.saveAccounts(writableDatabase, Collections.singletonList(json.getJSONObject("directMessage").getJSONObject("account")));
                writableDatabase.execSQL("update topics set space_key = ?, dm_account_id = ? where _id = ?",
                        new Object[]{currentSpaceKey,
                        Long.valueOf(json.getJSONObject("directMessage").getJSONObject("account").getLong("id")),
                        Long.valueOf(topicId)});
                PostStore.savePosts(writableDatabase, Collections.singletonList(json.getJSONObject("post")), false);
                writableDatabase.setTransactionSuccessful();
                // The analytics event is built only after the writes are marked successful.
                AppEventBuilder.buildMessagePosted(json, fromCompose);
            } finally {
                writableDatabase.endTransaction();
            }
            // The new topic id becomes the task's result.
            return topicId;
        }
    }
}
