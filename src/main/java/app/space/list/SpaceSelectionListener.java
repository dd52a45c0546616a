package app.space.list;

/**
 * Marks the listener the drawer reports to; the drawer casts it to the screen's own listener.
 */
public interface SpaceSelectionListener {
}
