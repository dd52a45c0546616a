/*
 * Shows a topic's description as a panel that toggles between a read view and an edit form, and
 * saves edits to the server. setCanEdit and setEditMode choose which view is visible. A tap on the
 * layout itself hides the panel, and handleBack lets a back press leave the edit form or close the
 * panel. UpdateDescriptionTask sends the topic's name and new description, stores the returned
 * topic locally, and yields the description the server stored.
 */
package velvitor.android.topic;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import okhttp3.FormBody;
import okhttp3.Response;

import dao.TopicDao;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

public class DescriptionLayout extends RelativeLayout {

    public View displayView;
    public View editView;
    public TextView descriptionText;
    public EditText editText;
    public View editButton;
    public View extraView;
    public String topicName;

    public final NoOpClickListener noOpClickListener = new NoOpClickListener();
    public long topicId;
    public WeakAsyncTask.Callback<Void, String> updateListener;

    public DescriptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A tap that reaches the layout itself hides the whole panel.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }

    /** Switches between the display view and the edit view. */
    public static void setEditMode(DescriptionLayout layout, boolean edit) {
        layout.setEdit(edit);
    }

    /**
     * Returns whether the back press was used. A hidden panel returns false. An open edit form
     * with a non-empty description returns to the read view. Any other case makes the panel
     * INVISIBLE rather than GONE.
     */
    public final boolean handleBack() {
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        if (editView.getVisibility() == View.VISIBLE && !TextUtils
                .isEmpty(descriptionText.getText())) {
            setEdit(false);
        } else {
            setVisibility(View.INVISIBLE);
        }
        return true;
    }

    private void setEdit(boolean edit) {
        displayView.setVisibility(edit ? View.GONE : View.VISIBLE);
        editView.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the edit controls only when the topic can be edited.
     */
    public void setCanEdit(boolean canEdit) {
        if (canEdit) {
            // When there is no description yet, an editor lands straight in the edit form, and
            // editButton's visibility is left unchanged.
            if (TextUtils.isEmpty(descriptionText.getText())) {
                setEdit(true);
            } else {
                editButton.setVisibility(View.VISIBLE);
                setEdit(false);
            }
        } else {
            editButton.setVisibility(View.GONE);
            setEdit(false);
        }
        descriptionText.requestLayout();
    }

    public static final class UpdateDescriptionTask extends WeakAsyncTask<Void, String> {

        public final long topicId;
        public final String name;
        public final String descriptionValue;

        public UpdateDescriptionTask(long topicId, String name, String description,
                WeakAsyncTask.Callback<Void, String> callback) {
            super(callback);
            this.topicId = topicId;
            this.name = name;
            this.descriptionValue = description;
        }

        @Override
        public final String computeResult() throws IOException, JSONException {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("name", this.name);
            builder.add("description", this.descriptionValue);
            String method = "PUT";
            String path = "/api/v1/topics/" + this.topicId;
            FormBody body = builder.build();
            // The token is refreshed before the request is sent, not in reaction to a failed one.
            VelvitorApi.refreshTokenIfExpired();
            Response response = VelvitorApi.execute(method, path, true, null, body);
            JSONObject obj;
            // If checking or parsing fails, the response is closed, any close failure is attached
            // as suppressed, and the original error is rethrown. On success it is closed after
            // parsing.
            try {
                boolean redirect = false;
                VelvitorApi.checkResponse(response, method, path, redirect);
                obj = VelvitorApi.parseJson(response);
            } catch (Throwable error) {
                try {
                    response.close();
                } catch (Throwable suppressed) {
                    error.addSuppressed(suppressed);
                }
                throw error;
            }
            response.close();
            JSONObject topic = obj.getJSONObject("topic");
            // Saved outside a transaction. The method returns the description the server stored,
            // not the text that was sent.
            TopicDao.saveTopics(VelvitorApp.instance.dbHelper.getWritableDatabase(), Collections
                    .singletonList(topic));
            return topic.getString("description");
        }
    }
}
