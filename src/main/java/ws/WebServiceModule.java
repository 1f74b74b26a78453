package ws;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A named group of web service operations, each registered under the operation name that the
 * requests send.
 */
public abstract class WebServiceModule {

    /**
     * ConcurrentHashMap refuses nulls: a null operation name or operation makes put and get throw
     * NullPointerException.
     */
    private final ConcurrentHashMap<String, WebserviceOperation> operations = new ConcurrentHashMap<>();

    /**
     * The module name that the requests send.
     */
    public abstract String getWebserviceModuleName();

    /**
     * Called by the dispatcher when the module is handed to it.
     */
    protected abstract void initializeWsOperations();

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public void registerOperation(String operationName, WebserviceOperation operation) {
        operations.put(operationName, operation);
    }

    /**
     * Null when no operation is registered under this name.
     */
    public WebserviceOperation getOperation(String operationName) {
        // A null name throws here instead of returning null, so the dispatcher checks for null
        // before calling.
        return operations.get(operationName);
    }
}
