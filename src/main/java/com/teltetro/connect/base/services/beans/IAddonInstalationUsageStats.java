/*
 * Declares no members; SystemStatsService uses it as the value type of its per-installation stats
 * map.
 */
package com.teltetro.connect.base.services.beans;

public interface IAddonInstalationUsageStats {
}
