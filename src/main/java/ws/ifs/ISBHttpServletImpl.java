package ws.ifs;

import java.io.IOException;

/**
 * A servlet written against the ISB request and response; the javax and jakarta servlet adapters
 * delegate their lifecycle and requests to it.
 */
public interface ISBHttpServletImpl {

    /**
     * The servlet's init and destroy, which the adapters delegate here.
     */
    void init();

    void destroy();

    void doGet(ISBHttpServletRequest req, ISBHttpServletResponse resp) throws IOException;

    void doPost(ISBHttpServletRequest req, ISBHttpServletResponse resp) throws IOException;
}
