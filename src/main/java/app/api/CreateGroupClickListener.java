/*
 * Handles the save button of a dialog that names a new topic group. When the button is pressed, it
 * reads the typed name, builds a TopicGroupCreator from the stored id and space key, and passes it
 * to the consumer.
 */
package app.api;

import android.content.DialogInterface;
import android.widget.EditText;

import app.db.TopicGroupCreator;

import androidx.core.util.Consumer;

public final class CreateGroupClickListener implements DialogInterface.OnClickListener {

    public final Consumer<ApiAction> consumer;
    public final String spaceKey;
    public final EditText nameInput;
    public final long id;

    public CreateGroupClickListener(Consumer<ApiAction> consumer, String spaceKey, EditText nameInput, long id) {
        this.consumer = consumer;
        this.spaceKey = spaceKey;
        this.nameInput = nameInput;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read at click time rather than at construction, so it holds what the user
        // typed; an empty field gives an empty name.
        String name = nameInput.getText().toString();
        TopicGroupCreator action = new TopicGroupCreator(id, spaceKey, name);
        consumer.accept(action);
    }
}
