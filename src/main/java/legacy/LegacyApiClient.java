/*
 * Deprecated final subclass of BaseApiClient that declares no members of its own.
 */
package legacy;

import apibase.BaseApiClient;

@Deprecated
public final class LegacyApiClient extends BaseApiClient {
}
