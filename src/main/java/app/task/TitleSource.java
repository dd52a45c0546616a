/*
 * Declares a title source that can be read directly or as a Task, and reloaded.
 */
package app.task;

import com.google.android.gms.tasks.Task;

public interface TitleSource {
    String getTitle();

    Task<String> getTitleAsync();

    void reload();
}
