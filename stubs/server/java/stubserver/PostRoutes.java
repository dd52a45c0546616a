package stubserver;

/** The stub server's routes for one post: its thread, likes, edits and deletes, link previews, images. */
final class PostRoutes {
    PostRoutes(StubServer s) {
    }
}
