package core;

/**
 * A value tagged with a numeric key, e.g. a post id and the time it was liked.
 */
public final class KeyedValue {
    /**
     * Immutable, because both fields are final and are set only in the constructor.
     */
    public final long key;
    public final String value;

    public KeyedValue(long key, String value) {
        this.key = key;
        this.value = value;
    }
}
