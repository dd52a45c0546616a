/*
 * Callback interface whose onDone reports completion without passing any value.
 */
package callbacks;

public interface DoneCallback<T> {
    void onDone();
}
