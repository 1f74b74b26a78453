package ws;

import java.io.IOException;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * One named operation of a web service module.
 */
public interface WebserviceOperation {

    /**
     * Returns the JSON to send back, or null when the operation has already written the response
     * itself (for example through sendError).
     */
    String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException;
}
