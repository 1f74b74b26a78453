package com.teltetro.great.gadgets.common.util;

/**
 * A holder for a value that is found later than the variable is declared, for example inside a
 * lambda or a loop.
 */
public class Ref<T> {

    /**
     * Null until setRef is first called.
     */
    private T ref;

    public T getRef() {
        return ref;
    }

    public void setRef(T ref) {
        this.ref = ref;
    }
}
