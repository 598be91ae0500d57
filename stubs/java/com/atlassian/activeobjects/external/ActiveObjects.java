// Stand-in for Atlassian's ActiveObjects: hands on to activeobjects 0.8.2's EntityManager on an in-memory HSQLDB,
// with upper-case underscore table and column names.
package com.atlassian.activeobjects.external;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager entityManager;

    public ActiveObjects() {
        // Each instance opens its own numbered in-memory database, so instances never share
        // tables; the real ActiveObjects keeps each plugin's tables in the host's database.
        entityManager = new EntityManager("jdbc:hsqldb:mem:ao" + DATABASES.incrementAndGet(), "sa", "");
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
