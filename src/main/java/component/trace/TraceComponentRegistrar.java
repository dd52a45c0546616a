package component.trace;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import o6.c_2;
import o6.g_2;

/**
 * Wraps the components of a {@link ComponentRegistrar} so that the factories of the named ones
 * emit trace sections around their calls.
 * <p>
 * The section names are the components' names.
 */
public final class TraceComponentRegistrar implements g_2 {

    /**
     * Returns a new list in the registrar's order; the registrar's own list is left as it is.
     */
    @Override
    public List<c_2<?>> a(ComponentRegistrar registrar) {
        List<c_2<?>> newComponents = new ArrayList<>();

        for (c_2<?> oldRegistration : registrar.getComponents()) {
            // Components without a name are passed on unchanged.
            if (oldRegistration.a != null) {
                // The same field that selects the component also names its trace section.
                TracedRegistration tracedRegistration =
                        new TracedRegistration(oldRegistration.a, oldRegistration);
                // The copy passes every old field through unchanged except the sixth constructor
                // argument, which becomes the tracing wrapper around the old registration.
                newComponents.add(
                        new c_2<>(
                                oldRegistration.a,
                                oldRegistration.b,
                                oldRegistration.c,
                                oldRegistration.d,
                                oldRegistration.e,
                                tracedRegistration,
                                oldRegistration.g));
            } else {
                newComponents.add(oldRegistration);
            }
        }
        return newComponents;
    }
}
