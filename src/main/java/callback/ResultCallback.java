package callback;

/** Receives one result. */
public interface ResultCallback<T> {
    /**
     * Its single abstract method lets callers pass a lambda from Java or Kotlin.
     */
    void accept(T t);
}
