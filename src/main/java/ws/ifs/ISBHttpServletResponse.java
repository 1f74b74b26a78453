package ws.ifs;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The part of an HTTP response that the web service operations use, independent of the servlet
 * API (javax or jakarta) that the host provides.
 */
public interface ISBHttpServletResponse {

    PrintWriter getWriter() throws IOException;

    /**
     * Sends an error status with the given message; an I/O failure is thrown unchecked.
     */
    void sendError(int statusCode, String message);

    /**
     * Call this before getWriter, or the charset of the writer is not changed.
     */
    void setContentType(String contentType);
}
