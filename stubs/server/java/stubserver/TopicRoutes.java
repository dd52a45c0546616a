package stubserver;

/** The stub server's routes for a topic's timeline and posting: topic pages, sending posts, attachments, bookmarks, mentions, talks and adding posts to them. */
final class TopicRoutes {
    TopicRoutes(StubServer s) {
    }
}
