package stubserver;

/** The stub server's routes for device and notification settings, mention settings. */
final class SettingsRoutes {
    SettingsRoutes(StubServer s) {
    }
}
