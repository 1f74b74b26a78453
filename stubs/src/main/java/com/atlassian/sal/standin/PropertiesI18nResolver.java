// Stand-in for the Jira host (SAL): an I18nResolver that reads one properties file from the classpath.
package com.atlassian.sal.standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/** Texts come from the properties file; arguments fill its {0}, {1}... places; an unknown key answers the key itself. */
public class PropertiesI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    /** @param resourceName classpath name of the file, e.g. "i18n/great-gadgets-server.properties" */
    public PropertiesI18nResolver(String resourceName) {
        try (InputStream in = PropertiesI18nResolver.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IllegalArgumentException("i18n resource not found on the classpath: " + resourceName);
            }
            texts.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read i18n resource " + resourceName, e);
        }
    }

    @Override
    public String getText(String key) {
        return getText(key, new Serializable[0]);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        String pattern = texts.getProperty(key);
        if (pattern == null) {
            return key;
        }
        return MessageFormat.format(pattern, (Object[]) arguments);
    }
}
