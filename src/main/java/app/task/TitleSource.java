package app.task;

import tasks.ValueTask;

/**
 * Source of a title that can be read at once, loaded asynchronously, or refreshed.
 */
public interface TitleSource {
    String getTitle();

    ValueTask<String> getTitleAsync();

    void reload();
}
