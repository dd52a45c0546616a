/*
 * Keeps a SavedStateRegistry's saving flag in step with a lifecycle: the flag is set to true on
 * ON_START and false on ON_STOP, and every other event leaves it unchanged. Any reflection failure
 * is rethrown as an IllegalStateException.
 */
package app.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateRestoreObserver implements LifecycleEventObserver {
    public final SavedStateRegistry owner;

    public SavedStateRestoreObserver(SavedStateRegistry owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        SavedStateRegistry owner = this.owner;
        // SavedStateRegistry.mAllowingSavingState is package-private, so it is set by reflection.
        try {
            // The field is looked up on every event, so a registry class without it fails even on
            // events that would not touch the flag.
            java.lang.reflect.Field allowingSavingState = SavedStateRegistry.class.getDeclaredField("mAllowingSavingState");
            allowingSavingState.setAccessible(true);
            if (event == Lifecycle.Event.ON_START) {
                allowingSavingState.setBoolean(owner, true);
            } else if (event == Lifecycle.Event.ON_STOP) {
                allowingSavingState.setBoolean(owner, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
