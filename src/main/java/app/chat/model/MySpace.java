package app.chat.model;

/**
 * A space as seen by the signed-in account: its key, name, image, plan and the account's role
 * there. roles holds the server's role keys in the order of R.array.label_roles.
 */
public final class MySpace {
    /**
     * Index i here matches label i in R.array.label_roles, so reorder both together.
     */
    public static final String[] roles = {"ADMIN", "MEMBER", "GUEST"};

    public String key;
    public String name;
    public String imageUrl;
    public String planKey;
    /**
     * One of roles.
     */
    public String myRole;
}
