/*
 * Runs JiraServerRestServiceProvider against an in-process HttpServer that is started before each
 * test and stopped after it. The handler records each request's startAt/maxResults pair and its
 * Cookie header in lists that are safe to append to from the server thread. Each test then
 * compares those lists, together with the pages that readPaginatedResponse returned, after the
 * call completes.
 */
package com.teltetro.connect.base.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.teltetro.connect.server.rest.client.JiraServerRestServiceProvider;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The paging rule of readPaginatedResponse against a local server holding 250 items that gives at
 * most 40 per page: the next startAt is the page's startAt plus the items it held, maxResults
 * asks only for what is still wanted, and paging ends on total or on isLast.
 */
class BaseJiraRestServiceProviderPagingTest {

    private static final int ITEMS = 250;
    private static final int SERVER_PAGE_LIMIT = 40;

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    private JiraRestServiceProvider provider;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the port is read back from getAddress when the
        // base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/items", exchange -> {
            // The handler needs startAt and maxResults in every query; if either is absent,
            // parseInt fails and the request gets no page.
            Map<String, String> query = Arrays.stream(exchange.getRequestURI().getQuery().split("&"))
                    .map(p -> p.split("=", 2)).collect(Collectors.toMap(p -> p[0], p -> p[1]));
            int startAt = Integer.parseInt(query.get("startAt"));
            int maxResults = Integer.parseInt(query.get("maxResults"));
            requests.add(startAt + "/" + maxResults);
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));

            // Example: startAt 240 and maxResults 100 give min(100, 40) = 40, and min(250, 280) =
            // 250, so the last page holds items 240..249, which is 10 items.
            int end = Math.min(ITEMS, startAt + Math.min(maxResults, SERVER_PAGE_LIMIT));
            JSONArray values = new JSONArray();
            for (int i = startAt; i < end; i++) {
                values.put(i);
            }
            JSONObject page = new JSONObject().put("startAt", startAt).put("maxResults", maxResults).put("values", values);
            // The mode parameter chooses the end signal: "isLast" sends a flag that turns true
            // once end reaches 250, and any other mode sends total 250.
            if ("isLast".equals(query.get("mode"))) {
                page.put("isLast", end >= ITEMS);
            } else {
                page.put("total", ITEMS);
            }
            byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        RestConnectionParams params = new RestConnectionParams("", "",
                "http://127.0.0.1:" + server.getAddress().getPort());
        params.setCookie("JSESSIONID=abc");
        provider = new JiraServerRestServiceProvider(params);
        // Asking for 100 while the server caps pages at 40 means the provider must advance by the
        // items it actually got, not by maxResults.
        provider.setMaxResultsPerRead(100);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static int count(List<JSONArray> pages) {
        return pages.stream().mapToInt(JSONArray::length).sum();
    }

    @Test
    void readsAllPagesUntilTotal() throws Exception {
        List<JSONArray> pages = provider.readPaginatedResponse("/rest/items", "GET", "values", Map.of("mode", "total"), false);

        // 250 items at 40 per page give six full pages and one page of 10, which is seven pages,
        // and index 9 of the last page is item 249.
        assertEquals(7, pages.size());
        assertEquals(ITEMS, count(pages));
        assertEquals(249, pages.get(6).getInt(9));
        assertEquals(List.of("0/100", "40/100", "80/100", "120/100", "160/100", "200/100", "240/100"), requests);
        // The cookie set on the connection params is sent as the Cookie header.
        assertEquals("JSESSIONID=abc", cookies.get(0));
    }

    @Test
    void stopsOnIsLast() throws Exception {
        List<JSONArray> pages = provider.readPaginatedResponse("/rest/items", "GET", "values", Map.of("mode", "isLast"), false);

        assertEquals(7, pages.size());
        assertEquals(ITEMS, count(pages));
    }

    @Test
    void asksOnlyForTheRemainderOfTheRequestedItems() throws Exception {
        List<JSONArray> pages = provider.readPaginatedResponse("/rest/items", "GET", "values", Map.of("mode", "total"),
                null, null, 90, false);

        assertEquals(90, count(pages));
        // 90 wanted: ask 90 and get 40; ask the remaining 50 and get 40; ask the remaining 10 and
        // get 10. Reading stops at 90, before total is reached.
        assertEquals(List.of("0/90", "40/50", "80/10"), requests);
    }
}
