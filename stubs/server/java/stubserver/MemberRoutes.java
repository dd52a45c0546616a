package stubserver;

/** The stub server's routes for creating and editing topics and their members, invitations, the DM list and friend search. */
final class MemberRoutes {
    MemberRoutes(StubServer s) {
    }
}
