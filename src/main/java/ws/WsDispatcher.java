package ws;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Runs the operation that a request names: the request parameter "module" names the module and
 * "operation" names the operation within it. The JSON the operation returns is written as the
 * response; an unknown module or operation gets a JSON error.
 */
public class WsDispatcher {

    private static final Logger log = LoggerFactory.getLogger(WsDispatcher.class);

    public static final String PARAM_MODULE = "module";

    public static final String PARAM_OPERATION = "operation";

    private final String name;

    /**
     * Null keys throw NullPointerException in this map, so dispatch checks the module name for
     * null first.
     */
    private final ConcurrentHashMap<String, WebServiceModule> modules = new ConcurrentHashMap<>();

    public WsDispatcher(String name) {
        this.name = name;
    }

    /**
     * Registers the modules under their names and lets each one initialize its operations.
     */
    public void setListModules(List<WebServiceModule> listModules) {
        // Clearing first drops modules left out of the new list; until the loop ends, a request
        // can find an empty or partial map.
        modules.clear();
        for (WebServiceModule module : listModules) {
            // Operations are registered before the module can be found, so a request never reaches
            // a module whose operations are missing.
            module.initializeWsOperations();
            // When two modules share a name, the later one in the list replaces the earlier one.
            modules.put(module.getWebserviceModuleName(), module);
        }
    }

    public void dispatch(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String moduleName = request.getParameter(PARAM_MODULE);
        String operationName = request.getParameter(PARAM_OPERATION);

        WebServiceModule module = moduleName == null ? null : modules.get(moduleName);
        if (module == null) {
            log.error("{}: unknown web service module '{}'", name, moduleName);
            // No status is set for these errors, so the response keeps its default status and only
            // "success":false marks the failure.
            writeResponse(response, formJsonErrorResponse("unknown-ws-module"));
            return;
        }

        WebserviceOperation operation = operationName == null ? null : module.getOperation(operationName);
        if (operation == null) {
            log.error("{}: unknown operation '{}' in web service module '{}'", name, operationName, moduleName);
            writeResponse(response, formJsonErrorResponse("unknown-ws-operation"));
            return;
        }

        String result = operation.execute(request, response);

        // null: the operation has already written the response
        if (result != null) {
            writeResponse(response, result);
        }
    }

    private void writeResponse(ISBHttpServletResponse response, String json) throws IOException {
        // Set before getWriter so that the UTF-8 charset applies to the writer.
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter pw = response.getWriter();
        pw.print(json);
        // Flushed but not closed.
        pw.flush();
    }

    /**
     * The framework's error JSON, e.g. {"success":false,"invalidLicense":false,"errorMessage":"..."}.
     */
    public static String formJsonErrorResponse(String errorMessage) {
        // escapeJava escapes quotes and backslashes so the message stays one JSON string; for
        // example, a"b is written as "errorMessage":"a\"b".
        return "{\"success\":false,\"invalidLicense\":false,\"errorMessage\":\""
                + StringEscapeUtils.escapeJava(errorMessage) + "\"}";
    }
}
