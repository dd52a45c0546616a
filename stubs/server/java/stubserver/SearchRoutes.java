package stubserver;

/** The stub server's routes for message search and the likes feed. */
final class SearchRoutes {
    SearchRoutes(StubServer s) {
    }
}
