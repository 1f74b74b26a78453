package ws;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks on raw request parameters.
 */
public final class WebUtil {

    private static final Logger log = LoggerFactory.getLogger(WebUtil.class);

    private WebUtil() {
    }

    /**
     * False when a required value is blank or when the value is longer than maxLength; an absent
     * optional value is valid.
     */
    public static boolean validateParam(String value, String paramName, boolean required, int maxLength) {
        // Blank covers null, empty and whitespace-only, so an optional value of only spaces passes
        // without its length being checked.
        if (StringUtils.isBlank(value)) {
            if (required) {
                log.warn("parameter {} is required", paramName);
                return false;
            }
            return true;
        }

        // length counts UTF-16 units: a character outside the Basic Multilingual Plane counts as
        // two.
        if (value.length() > maxLength) {
            log.warn("parameter {} is longer than {} characters", paramName, maxLength);
            return false;
        }

        return true;
    }
}
