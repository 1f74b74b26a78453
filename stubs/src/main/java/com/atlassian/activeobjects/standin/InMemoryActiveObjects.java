// Stand-in for the Jira host (ActiveObjects): keeps the plug-in's entities in memory.
package com.atlassian.activeobjects.standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;

/**
 * Rows live in one table per entity interface. Columns follow the entity's getters and setters the way
 * ActiveObjects names them: {@code getResultKey}/{@code setResultKey} is column {@code RESULT_KEY}, {@code getID}
 * is {@code ID} (the column of the {@link PrimaryKey} getter takes the annotation's value). {@link #create} gives
 * each row the next ID, starting at 1. An entity is a proxy of the entity interface holding a copy of its row:
 * setters change the copy, {@code save()} writes the changes to the stored row. {@link #find} understands where
 * clauses of the form {@code COL = ?} joined by AND (column names may be quoted) and answers rows in ID order.
 */
public class InMemoryActiveObjects implements ActiveObjects {
    private static final Pattern AND = Pattern.compile("\\s+AND\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern CLAUSE = Pattern.compile("\\s*[\"`]?(\\w+)[\"`]?\\s*=\\s*\\?\\s*");

    private final Map<Class<?>, Table> tables = new HashMap<>();

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Table table = table(type);
        Map<String, Object> row = new HashMap<>();
        for (DBParam param : params) {
            row.put(table.column(param.getField()), param.getValue());
        }
        int id = table.nextId++;
        row.put(table.idColumn, id);
        table.rows.put(id, row);
        return entity(type, table, id, row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        Table table = table(type);
        List<String> columns = new ArrayList<>();
        // Only COL = ? clauses joined by AND are parsed here, and anything else throws
        // IllegalArgumentException; ActiveObjects hands the criteria to the database as an SQL
        // WHERE clause, so OR, LIKE or comparison operators work there.
        for (String clause : AND.split(criteria.trim())) {
            Matcher matcher = CLAUSE.matcher(clause);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Only criteria of the form COL = ? joined by AND are supported: " + criteria);
            }
            columns.add(table.column(matcher.group(1)));
        }
        if (columns.size() != parameters.length) {
            throw new IllegalArgumentException(parameters.length + " parameters given for " + columns.size() + " placeholders: " + criteria);
        }
        List<T> found = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> row : table.rows.entrySet()) {
            boolean matches = true;
            for (int i = 0; i < columns.size() && matches; i++) {
                matches = sameValue(row.getValue().get(columns.get(i)), parameters[i]);
            }
            if (matches) {
                found.add(entity(type, table, row.getKey(), row.getValue()));
            }
        }
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }

    @Override
    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler handler = handlerOf(entity);
            if (handler == null) {
                throw new IllegalArgumentException("Not an entity of this store: " + entity);
            }
            handler.table.rows.remove(handler.id);
        }
    }

    private Table table(Class<?> type) {
        return tables.computeIfAbsent(type, Table::new);
    }

    private <T> T entity(Class<T> type, Table table, int id, Map<String, Object> row) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new EntityHandler(type, table, id, new HashMap<>(row))));
    }

    private EntityHandler handlerOf(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(entity);
            if (handler instanceof EntityHandler && ((EntityHandler) handler).owner() == this) {
                return (EntityHandler) handler;
            }
        }
        return null;
    }

    private static boolean sameValue(Object stored, Object given) {
        if (stored instanceof Number && given instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(given.toString())) == 0;
        }
        return Objects.equals(stored, given);
    }

    /** "ResultKey" -> "RESULT_KEY", "ID" -> "ID". */
    static String columnName(String property) {
        StringBuilder column = new StringBuilder();
        for (int i = 0; i < property.length(); i++) {
            char c = property.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char previous = property.charAt(i - 1);
                boolean nextIsLower = i + 1 < property.length() && Character.isLowerCase(property.charAt(i + 1));
                if (Character.isLowerCase(previous) || Character.isDigit(previous) || (Character.isUpperCase(previous) && nextIsLower)) {
                    column.append('_');
                }
            }
            column.append(Character.toUpperCase(c));
        }
        return column.toString();
    }

    /** The column a getter or setter reads or writes; null for other methods. */
    static String columnOf(Method method) {
        String name = method.getName();
        String property = null;
        if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            }
        } else if (method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
            property = name.substring(3);
        }
        if (property == null) {
            return null;
        }
        PrimaryKey primaryKey = method.getAnnotation(PrimaryKey.class);
        return primaryKey != null ? primaryKey.value().toUpperCase() : columnName(property);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return 0d;
    }

    private static final class Table {
        private final Class<?> type;
        private final Set<String> columns = new HashSet<>();
        private final String idColumn;
        private final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();
        private int nextId = 1;

        private Table(Class<?> type) {
            this.type = type;
            String primaryKeyColumn = "ID";
            for (Method method : type.getMethods()) {
                String column = columnOf(method);
                if (column != null) {
                    columns.add(column);
                    if (method.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKeyColumn = column;
                    }
                }
            }
            this.idColumn = primaryKeyColumn;
            columns.add(idColumn);
        }

        private String column(String name) {
            String column = name.toUpperCase();
            if (!columns.contains(column)) {
                throw new IllegalArgumentException("No column " + name + " in entity " + type.getName() + "; columns: " + columns);
            }
            return column;
        }
    }

    private final class EntityHandler implements InvocationHandler {
        private final Class<?> type;
        private final Table table;
        private final int id;
        private final Map<String, Object> values;
        private final Map<String, Object> changed = new HashMap<>();

        private EntityHandler(Class<?> type, Table table, int id, Map<String, Object> values) {
            this.type = type;
            this.table = table;
            this.id = id;
            this.values = values;
        }

        private InMemoryActiveObjects owner() {
            return InMemoryActiveObjects.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        EntityHandler other = handlerOf(args[0]);
                        return other != null && other.type == type && other.id == id;
                    case "hashCode":
                        return Objects.hash(type, id);
                    default:
                        return type.getSimpleName() + "{" + table.idColumn + "=" + id + "}";
                }
            }
            if (name.equals("save") && method.getParameterCount() == 0) {
                save();
                return null;
            }
            String column = columnOf(method);
            if (column == null) {
                // Other RawEntity methods, such as init or addPropertyChangeListener, throw here,
                // whereas an ActiveObjects entity carries them out.
                throw new UnsupportedOperationException("The in-memory ActiveObjects does not support " + method);
            }
            synchronized (this) {
                if (method.getParameterCount() == 1) {
                    values.put(column, args[0]);
                    changed.put(column, args[0]);
                    return null;
                }
                Object value = values.get(column);
                // RawEntity's getEntityType and getEntityManager are read as the columns
                // ENTITY_TYPE and ENTITY_MANAGER in this stub, so they answer null; ActiveObjects
                // answers the entity interface and its manager.
                return value == null && method.getReturnType().isPrimitive() ? defaultValue(method.getReturnType()) : value;
            }
        }

        private void save() {
            synchronized (InMemoryActiveObjects.this) {
                synchronized (this) {
                    Map<String, Object> row = table.rows.get(id);
                    if (row != null) {
                        row.putAll(changed);
                    }
                    changed.clear();
                }
            }
        }
    }
}
