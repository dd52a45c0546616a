package callbackbase;

/**
 * The base that legacy.LegacyCallbacks extends. Nothing in the app uses either.
 */
public class BaseCallbacks {
}
