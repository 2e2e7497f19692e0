// Stand-in for the Android storage of Couchbase Lite: a cursor over the rows of one sqlite-jdbc
// query, columns counted from 0.
package com.couchbase.lite.android;

import com.couchbase.lite.storage.Cursor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class JdbcCursor implements Cursor {

    private final JdbcStorageEngine engine;
    private final PreparedStatement statement;
    private final ResultSet rows;
    private boolean afterLast;

    JdbcCursor(JdbcStorageEngine engine, PreparedStatement statement, ResultSet rows) {
        this.engine = engine;
        this.statement = statement;
        this.rows = rows;
    }

    @Override
    public boolean moveToNext() {
        engine.lock.lock();
        try {
            afterLast = !rows.next();
            return !afterLast;
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        } finally {
            engine.lock.unlock();
        }
    }

    @Override
    public boolean isAfterLast() {
        return afterLast;
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return rows.getString(columnIndex + 1);
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return rows.getInt(columnIndex + 1);
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        }
    }

    @Override
    public long getLong(int columnIndex) {
        try {
            return rows.getLong(columnIndex + 1);
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        try {
            return rows.getBytes(columnIndex + 1);
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        }
    }

    @Override
    public void close() {
        engine.lock.lock();
        try {
            statement.close();
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        } finally {
            engine.lock.unlock();
        }
    }

    @Override
    public boolean isNull(int columnIndex) {
        try {
            return rows.getObject(columnIndex + 1) == null;
        } catch (SQLException e) {
            throw JdbcStorageEngine.error(e);
        }
    }
}
