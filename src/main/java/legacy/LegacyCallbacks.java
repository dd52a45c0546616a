/*
 * Deprecated final subclass of BaseCallbacks that declares no members of its own.
 */
package legacy;

import callbackbase.BaseCallbacks;

@Deprecated
public final class LegacyCallbacks extends BaseCallbacks {
}
