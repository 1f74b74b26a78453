/*
 * Drives ParamsValidation.validate with a fixed rule set, using fake request and response objects.
 * The fake request only holds parameters, and the fake response only records sendError. Valid
 * input is read back through typed getters. Rejected input must both mark the result invalid and
 * send a 400 with a message.
 */
package com.teltetro.great.gadgets.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

class ParamsValidationTest {

    /**
     * Each rule's parsed value is fetched back by its constant here.
     */
    enum Keys { filterName, boardId, ratio, executeSync }

    /**
     * filterName is the only rule with true in the fourth slot, and the only one reported as
     * required when missing. A 15-character value checked against its 10 is reported as too long.
     */
    static final ParamValidationRule[] RULES = {
            new ParamValidationRule(Keys.filterName, "filterName", ParamValidationRule.Kind.StringParam, true, 10),
            new ParamValidationRule(Keys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(Keys.ratio, "ratio", ParamValidationRule.Kind.FloatParam, false, 20),
            new ParamValidationRule(Keys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10)
    };

    /** A request that only carries parameters. */
    static class FakeRequest implements ISBHttpServletRequest {
        /**
         * getParameter returns null for any name that was never set, and validation sees that as a
         * missing parameter.
         */
        final Map<String, String> params = new HashMap<>();

        FakeRequest with(String name, String value) { params.put(name, value); return this; }

        @Override public String getParameter(String name) { return params.get(name); }
        /**
         * The members below return fixed values or null and ignore their input, because only
         * parameters matter to these tests.
         */
        @Override public String getLocalAddr() { return "127.0.0.1"; }
        @Override public String getScheme() { return "http"; }
        @Override public int getLocalPort() { return 0; }
        @Override public String getContextPath() { return ""; }
        @Override public void setAttribute(String name, String value) { }
        @Override public Object getAttribute(String name) { return null; }
        @Override public String getHeader(String name) { return null; }
        @Override public ISBCookie[] getCookies() { return null; }
        @Override public ISBSession getSession() { return null; }
    }

    /** A response that records the error sent. */
    static class FakeResponse implements ISBHttpServletResponse {
        /**
         * Starts at 200, so it changes only when sendError is called.
         */
        int status = 200;
        String errorMessage;
        final StringWriter body = new StringWriter();

        /**
         * Each call wraps the same StringWriter, so everything written collects in body.
         */
        @Override public PrintWriter getWriter() { return new PrintWriter(body); }
        @Override public void sendError(int statusCode, String message) { status = statusCode; errorMessage = message; }
        @Override public void setContentType(String contentType) { }
    }

    static ParamsValidationResult validate(FakeRequest request, FakeResponse response) {
        return ParamsValidation.validate(null, request, response, RULES, true,
                LoggerFactory.getLogger(ParamsValidationTest.class));
    }

    @Test
    void validParametersAreParsedByKind() {
        FakeResponse response = new FakeResponse();
        ParamsValidationResult result = validate(new FakeRequest().with("filterName", "f1").with("boardId", "42")
                .with("ratio", "0.5").with("executeSync", "true"), response);

        assertTrue(result.areValid);
        assertEquals("f1", result.getStringParam(Keys.filterName));
        // getLongParam returns a boxed Long; the empty-value test expects null from it.
        assertEquals(42L, result.getLongParam(Keys.boardId));
        assertEquals(0.5f, result.getfloatParam(Keys.ratio, 0f));
        assertTrue(result.getbooleanParam(Keys.executeSync, false));
        // Still 200, so no error was sent for valid input.
        assertEquals(200, response.status);
    }

    @Test
    void rejectedParametersAnswer400WithTheReason() {
        // a required parameter missing
        FakeResponse response = new FakeResponse();
        // boardId is valid, so the only failure is the missing filterName.
        ParamsValidationResult result = validate(new FakeRequest().with("boardId", "42"), response);
        assertFalse(result.areValid);
        assertEquals(400, response.status);
        // The response gets the message built by the rule's generator, while result.errorMessage
        // holds the plain text checked next.
        assertEquals(ParamValidationRule.generateParamRequiredErrorMessage("filterName"), response.errorMessage);
        assertEquals("filterName is required", result.errorMessage);

        // a value too long
        response = new FakeResponse();
        // "longer than ten" is 15 characters, over filterName's 10.
        result = validate(new FakeRequest().with("filterName", "longer than ten"), response);
        assertFalse(result.areValid);
        assertEquals(400, response.status);
        assertTrue(result.errorMessage.startsWith("filterName is too long"));

        // a bad number
        response = new FakeResponse();
        // "12ab" cannot be parsed as a long.
        result = validate(new FakeRequest().with("filterName", "f1").with("boardId", "12ab"), response);
        assertFalse(result.areValid);
        assertEquals(400, response.status);
        assertTrue(result.errorMessage.startsWith("boardId must be"));
    }

    @Test
    void anEmptyOptionalParameterIsValidAndAbsent() {
        FakeResponse response = new FakeResponse();
        // An empty value for an optional parameter counts as absent, not as a bad number.
        ParamsValidationResult result = validate(new FakeRequest().with("filterName", "f1").with("boardId", ""), response);

        assertTrue(result.areValid);
        assertNull(result.getLongParam(Keys.boardId));
        assertEquals(200, response.status);
    }
}
