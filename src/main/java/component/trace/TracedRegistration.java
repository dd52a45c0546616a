/*
 * Makes a component factory that runs another component's own factory inside an Android trace
 * section named traceName, so each instance creation shows up in system traces.
 */
package component.trace;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A factory that wraps the creation of the delegate instance in a trace section.
 */
public final class TracedRegistration implements ComponentFactory {

    public final String traceName;
    public final Component registration;

    public TracedRegistration(String traceName, Component registration) {
        this.traceName = traceName;
        this.registration = registration;
    }

    @Override
    public Object create(ComponentContainer session) {
        try {
            Trace.beginSection(traceName);
            // The finally block closes the section even when the wrapped factory throws, keeping
            // begin and end calls paired.
            return registration.getFactory().create(session);
        } finally {
            Trace.endSection();
        }
    }
}
