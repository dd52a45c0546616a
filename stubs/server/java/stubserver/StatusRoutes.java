package stubserver;

/** The stub server's routes for user statuses and push devices. */
final class StatusRoutes {
    StatusRoutes(StubServer s) {
    }
}
