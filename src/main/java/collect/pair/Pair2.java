/*
 * Abstract pair whose subclasses supply only the two elements; key, value, equality, hashing,
 * ordering and text are all built on getFirst and getSecond.
 */
package collect.pair;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;

public abstract class Pair2<L, R> implements Map.Entry<L, R>, Comparable, Serializable {
    @Override
    public final int compareTo(Object other) {
        // Any argument that is not a Pair2 throws ClassCastException. Pairs sort by first element,
        // and the second breaks ties.
        Pair2 pair2 = (Pair2) other;
        CompareToBuilder comparison = new CompareToBuilder();
        comparison.append(getFirst(), pair2.getFirst());
        comparison.append(getSecond(), pair2.getSecond());
        return comparison.toComparison();
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        // Any Map.Entry with equal key and value counts as equal, not only another Pair2.
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            if (!Objects.equals(getFirst(), entry.getKey()) || !Objects.equals(getSecond(), entry.getValue())) {
                z = false;
            }
            return z;
        }
        return false;
    }

    @Override
    public final L getKey() {
        return getFirst();
    }

    @Override
    public final R getValue() {
        return getSecond();
    }

    @Override
    public final int hashCode() {
        // XOR of the element hashes, with null counting as 0; a pair whose elements hash the same,
        // such as (a,a), gives 0.
        return Objects.hashCode(getFirst()) ^ Objects.hashCode(getSecond());
    }

    @Override
    public final String toString() {
        // Prints as (first,second), for example (1,2).
        return "(" + getFirst() + "," + getSecond() + ")";
    }

    public abstract L getFirst();

    public abstract R getSecond();
}
