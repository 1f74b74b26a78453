package com.teltetro.jira.plugins.adapters.licensing;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.lang.reflect.Method;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Reads licence data from UPM versions whose PluginLicense has no getExpiryDate method. It only
 * reads and formats; it never changes or grants a licence.
 */
public final class LicensingUtil {

    private LicensingUtil() {
    }

    /**
     * Formats the expiry date of the licence, found through the first public no-argument method
     * whose name ends with "ExpiryDate"; its result may be wrapped in an Option or Optional. Like
     * the caller's own path, a licence without an expiry date gives the current time.
     */
    public static String getPluginLicenseExpiryDateToString(PluginLicense pluginLicense) {
        // getMethods also returns inherited public methods, in no fixed order, so with several
        // matching names the one that wins is not fixed.
        for (Method method : pluginLicense.getClass().getMethods()) {
            if (method.getName().endsWith("ExpiryDate") && method.getParameterCount() == 0) {
                try {
                    Object expiryDate = unwrap(invoke(pluginLicense, method));
                    // A null result or an empty Option or Optional falls through to the next
                    // matching method.
                    if (expiryDate != null) {
                        return expiryDate.toString();
                    }
                } catch (ReflectiveOperationException e) {
                    // not readable: try the next method
                }
            }
        }
        return new DateTime().toString();
    }

    private static Object unwrap(Object value) throws ReflectiveOperationException {
        if (value instanceof Optional) {
            return ((Optional<?>) value).orElse(null);
        }
        // A value is taken as an Option only when it has public no-argument isDefined and get; any
        // other value is returned as it stands.
        if (value != null && hasNoArgMethod(value, "isDefined") && hasNoArgMethod(value, "get")) {
            return Boolean.TRUE.equals(invoke(value, value.getClass().getMethod("isDefined"))) ? invoke(value, value.getClass().getMethod("get")) : null;
        }
        return value;
    }

    private static boolean hasNoArgMethod(Object value, String name) {
        try {
            value.getClass().getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The licence and its Option are often instances of non-public classes, whose public methods
     * can only be called once made accessible.
     */
    private static Object invoke(Object target, Method method) throws ReflectiveOperationException {
        // trySetAccessible returns false instead of throwing; invoke then throws
        // IllegalAccessException, which the loop above catches as a ReflectiveOperationException.
        method.trySetAccessible();
        return method.invoke(target);
    }
}
