// Stand-in for the Jira host (migration platform): a gateway that serves the mappings it is given and keeps what the app uploads.
package com.atlassian.migration.app.standin;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a copy of each namespace's mappings and serves a snapshot of them in pages: next() moves
 * on while entries remain (5 entries with page size 2 give pages of 2, 2 and 1), getMapping()
 * before the first next() is empty, and each createAppData() stream is kept in order.
 */
public class InMemoryMigrationGateway implements AppCloudForgeMigrationGateway {
    private final Map<String, Map<String, String>> mappingsByNamespace = new ConcurrentHashMap<>();
    private final List<ByteArrayOutputStream> appData = new CopyOnWriteArrayList<>();
    private volatile boolean exportCompleted;

    /** Sets the server-to-cloud id mappings served for a namespace (e.g. "jira:portalPage", "identity:user"). */
    public void putMappings(String namespace, Map<String, String> mappings) {
        mappingsByNamespace.put(namespace, new LinkedHashMap<>(mappings));
    }

    @Override
    public PaginatedMapping getPaginatedMapping(String namespace, int pageSize) {
        final List<Map.Entry<String, String>> entries =
                new ArrayList<>(mappingsByNamespace.getOrDefault(namespace, Collections.emptyMap()).entrySet());
        return new PaginatedMapping() {
            private int page = -1;

            @Override
            public boolean next() {
                if ((page + 1) * pageSize >= entries.size()) {
                    return false;
                }
                page++;
                return true;
            }

            @Override
            public Map<String, String> getMapping() {
                Map<String, String> mapping = new LinkedHashMap<>();
                if (page >= 0) {
                    for (Map.Entry<String, String> entry
                            : entries.subList(page * pageSize, Math.min(entries.size(), (page + 1) * pageSize))) {
                        mapping.put(entry.getKey(), entry.getValue());
                    }
                }
                return mapping;
            }
        };
    }

    @Override
    public OutputStream createAppData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        appData.add(stream);
        return stream;
    }

    @Override
    public void completeExport() {
        exportCompleted = true;
    }

    /** The bytes written to each createAppData() stream, in the order the streams were created. */
    public List<byte[]> getAppData() {
        List<byte[]> result = new ArrayList<>();
        for (ByteArrayOutputStream stream : appData) {
            result.add(stream.toByteArray());
        }
        return result;
    }

    public boolean isExportCompleted() {
        return exportCompleted;
    }
}
