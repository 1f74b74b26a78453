package ws;

/**
 * The JSON envelope of a successful web service result: {"success":true,"result":...}.
 */
public class ObjectWrapper<T> {

    /**
     * Always true: this envelope is only for successful results.
     */
    private final boolean success = true;

    private final T result;

    public ObjectWrapper(T result) {
        this.result = result;
    }
}
