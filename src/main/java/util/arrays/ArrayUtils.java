package util.arrays;

import java.lang.reflect.Array;

/**
 * Utility class that provides methods to manipulate arrays.
 */
public final class ArrayUtils {

    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Create a new array with type T, and include the elements in a and b.
     *
     * @param a - the first array.
     * @param b - the second array.
     * @param <T> - the type of the elements.
     * @return a new array with type T.
     */
    public static <T> T[] concat(final T[] a, final T... b) {

        // The result takes the runtime component type of a, not of b. For example, a String[] of 2
        // and 3 more elements give a String[] of length 5. Both arrays must be non-null.
        @SuppressWarnings("unchecked") // OK, because array is of type T
        final T[] joinedArray = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length +
                b.length);
        System.arraycopy(a, 0, joinedArray, 0, a.length);
        try {
            // Copying b can fail when its elements are not instances of a's component type.
            System.arraycopy(b, 0, joinedArray, a.length, b.length);
        } catch (final ArrayStoreException ase) {
            // Check if problem was due to incompatible type
            final Class<?> type1 = a.getClass().getComponentType();
            final Class<?> type2 = b.getClass().getComponentType();
            // Only an incompatible element type becomes IllegalArgumentException.
            if (!type1.isAssignableFrom(type2)) {
                throw new IllegalArgumentException("Cannot store " + type2.getName() + " in an " +
                        "array of "
                        + type1.getName(), ase);
            }
            throw ase; // No, so rethrow original
        }
        return joinedArray;
    }
}
