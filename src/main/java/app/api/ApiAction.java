package app.api;

import java.io.IOException;

import org.json.JSONException;

/**
 * One user action on the server's data: prepare() applies it to the local database, then
 * execute() sends it to the server. Both run on the worker thread, prepare first.
 */
public interface ApiAction {
    /**
     * Runs before execute, so the local change exists before any server round trip.
     */
    void prepare() throws IOException, JSONException;

    /**
     * A failure here comes after prepare has already changed the database.
     */
    void execute() throws IOException, JSONException;
}
