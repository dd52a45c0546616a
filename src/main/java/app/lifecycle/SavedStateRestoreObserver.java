package app.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Toggles a flag on the registry so it is set only between ON_START and ON_STOP; other events
 * leave it unchanged.
 */
public final class SavedStateRestoreObserver implements LifecycleEventObserver {
    public final SavedStateRegistry owner;

    public SavedStateRestoreObserver(SavedStateRegistry owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        SavedStateRegistry owner = this.owner;
        if (event == Lifecycle.Event.ON_START) {
            owner.f = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            owner.f = false;
        }
    }
}
