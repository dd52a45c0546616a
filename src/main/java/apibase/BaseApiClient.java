package apibase;

/**
 * The base that legacy.LegacyApiClient extends. Nothing in the app uses either; the API client is
 * app.api.VelvitorApi.
 */
public class BaseApiClient {
}
