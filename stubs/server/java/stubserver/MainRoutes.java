package stubserver;

/** The stub server's routes for the main screen: spaces and notification status, my topics, topic lists, topic groups, pins, plans, Backlog projects. */
final class MainRoutes {
    MainRoutes(StubServer s) {
    }
}
