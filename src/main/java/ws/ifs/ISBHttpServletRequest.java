package ws.ifs;

/**
 * The part of an HTTP request that the web service operations use, independent of the servlet API
 * (javax or jakarta) that the host provides.
 */
public interface ISBHttpServletRequest {

    String getLocalAddr();

    String getScheme();

    int getLocalPort();

    String getContextPath();

    /**
     * Takes only String values, although getAttribute returns Object.
     */
    void setAttribute(String name, String value);

    Object getAttribute(String attributeName);

    /**
     * Null when the parameter is absent; the dispatcher relies on this for module and operation.
     */
    String getParameter(String parameterName);

    String getHeader(String headerName);

    /**
     * Null when the request carries no cookies.
     */
    ISBCookie[] getCookies();

    ISBSession getSession();

    interface ISBCookie {

        String getName();

        String getValue();
    }

    interface ISBSession {

        String getId();
    }
}
