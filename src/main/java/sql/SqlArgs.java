package sql;

/**
 * Builds the argument arrays of SQL statements that are assembled in parts.
 */
public final class SqlArgs {
    private SqlArgs() {
    }

    /**
     * The arguments of base followed by more, as a new array.
     */
    public static Object[] append(Object[] base, Object... more) {
        // For example, base {1, "a"} and more {2} give {1, "a", 2}; neither input array changes.
        Object[] args = new Object[base.length + more.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(more, 0, args, base.length, more.length);
        return args;
    }
}
