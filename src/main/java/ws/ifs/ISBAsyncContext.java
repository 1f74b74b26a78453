package ws.ifs;

/**
 * The async context of a request, independent of the servlet API that the host provides.
 */
public interface ISBAsyncContext {

    ISBHttpServletRequest getRequest();

    ISBHttpServletResponse getResponse();

    /**
     * Ends the asynchronous request that getRequest and getResponse belong to.
     */
    void complete();
}
