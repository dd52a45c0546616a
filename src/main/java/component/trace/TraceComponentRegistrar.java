package component.trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the components of a {@link ComponentRegistrar} so that the factories of the named ones
 * emit trace sections around their calls.
 * <p>
 * The section names are the components' names.
 */
public final class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * Returns a new list in the registrar's order; the registrar's own list is left as it is.
     */
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> newComponents = new ArrayList<>();

        for (Component<?> oldRegistration : registrar.getComponents()) {
            // Components without a name are passed on unchanged.
            if (oldRegistration.getName() != null) {
                // The same field that selects the component also names its trace section.
                TracedRegistration tracedRegistration =
                        new TracedRegistration(oldRegistration.getName(), oldRegistration);
                // The copy passes every old field through unchanged except the factory, which
                // becomes the tracing wrapper around the old registration.
                newComponents.add(
                        ((Component) oldRegistration).withFactory(tracedRegistration));
            } else {
                newComponents.add(oldRegistration);
            }
        }
        return newComponents;
    }
}
