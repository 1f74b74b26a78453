/*
 * Plugin module factory for the "sb-servlet" prefix that builds the dispatcher servlet for
 * whichever servlet API the host provides. createModule tests whether the jakarta HttpServlet
 * class can be loaded and picks the jakarta or javax adapter class to match. It then calls the
 * adapter's constructor that takes an ISBHttpServletImpl, reflectively, passing the injected
 * ServerWsDispatcherServletImpl, so both adapters delegate to the same request handling.
 */
package com.teltetro.great.gadgets.server.servlet;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.module.PrefixModuleFactory;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

import ws.ifs.ISBHttpServletImpl;

public class DispatcherServletModuleFactory implements PrefixModuleFactory {
    @Autowired
    private ServerWsDispatcherServletImpl serverWsDispatcherServletImpl;

    @Override
    public String getPrefix() {
        return "sb-servlet";
    }

    /**
     * Returns empty instead of throwing when the class is absent, so it works as a presence test.
     */
    public static Optional<Class<?>> tryLoadClass(String className) {
        try {
            return Optional.of(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }

    @Override
    public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) {
        try {
            Class<?> servletClass;

            if (tryLoadClass("jakarta.servlet.http.HttpServlet").isPresent()) {
                servletClass = Class.forName("com.teltetro.great.gadgets.server.adapters.servlet.jakarta.util.AuthenticatedWsDispatcherServlet");
            } else {
                servletClass = Class.forName("com.teltetro.great.gadgets.server.adapters.servlet.javax.util.AuthenticatedWsDispatcherServlet");
            }

            return (T) servletClass
                    .getDeclaredConstructor(ISBHttpServletImpl.class)
                    .newInstance(serverWsDispatcherServletImpl);

        } catch (Exception e) {
            // Any reflective failure, such as a missing adapter class or constructor, is rethrown
            // unchecked with the cause attached.
            throw new RuntimeException("Failed to instantiate conditional servlet", e);
        }
    }
}
