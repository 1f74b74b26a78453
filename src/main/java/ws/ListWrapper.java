package ws;

import java.util.List;

/**
 * The JSON envelope of a successful web service result that is a list:
 * {"success":true,"result":[...]}.
 */
public class ListWrapper<T> {

    /**
     * Always true: this envelope is only for successful results.
     */
    private final boolean success = true;

    private final List<T> result;

    public ListWrapper(List<T> result) {
        this.result = result;
    }
}
