/*
 * Contract for plugin components that report a name.
 */
package com.teltetro.great.gadgets.server.api;

public interface GreatGadgetsPluginComponent {
    String getName();
}
