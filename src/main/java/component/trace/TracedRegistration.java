package component.trace;

import android.os.Trace;

import o6.c_2;
import o6.f_2;
import o6.s_2;

/**
 * A factory that wraps the creation of the delegate instance in a trace section.
 */
public final class TracedRegistration implements f_2 {

    public final String traceName;
    public final c_2 registration;

    public TracedRegistration(String traceName, c_2 registration) {
        this.traceName = traceName;
        this.registration = registration;
    }

    @Override
    public Object h(s_2 session) {
        // The section is ended in finally, so begin and end stay paired even when the wrapped
        // factory throws.
        try {
            Trace.beginSection(traceName);
            return registration.f.h(session);
        } finally {
            Trace.endSection();
        }
    }
}
