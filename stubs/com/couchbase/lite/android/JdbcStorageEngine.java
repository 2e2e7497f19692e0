// Stand-in for the Android storage of Couchbase Lite: the SQLite storage engine that SQLiteStore
// runs its SQL on, one sqlite-jdbc connection with the JSON and REVID collations. A transaction
// belongs to the thread that began it; other threads wait for it to end.
package com.couchbase.lite.android;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.Collation;
import org.sqlite.JDBC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

class JdbcStorageEngine implements SQLiteStorageEngine {

    final ReentrantLock lock = new ReentrantLock();
    private Connection connection;
    private boolean successful;

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        try {
            connection = JDBC.createConnection(JDBC.PREFIX + path, new Properties());
            Collation.create(connection, "JSON", new JsonCollation(true));
            Collation.create(connection, "JSON_ASCII", new JsonCollation(false));
            Collation.create(connection, "JSON_RAW", new JsonCollation(false));
            Collation.create(connection, "REVID", new RevIdCollation());
            return true;
        } catch (java.sql.SQLException e) {
            throw error(e);
        }
    }

    @Override
    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setVersion(int version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        try {
            execSQL("BEGIN");
            successful = false;
        } catch (SQLException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void endTransaction() {
        try {
            execSQL(successful ? "COMMIT" : "ROLLBACK");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        successful = true;
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        execSQL(sql, new Object[0]);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        update(sql, bindArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            bind(statement, selectionArgs == null ? new Object[0] : selectionArgs);
            return new JdbcCursor(this, statement, statement.executeQuery());
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        // Only IGNORE and REPLACE get a clause here; Android's SQLiteDatabase also writes OR
        // ROLLBACK, OR ABORT and OR FAIL.
        String conflict = conflictAlgorithm == CONFLICT_IGNORE ? " OR IGNORE" : conflictAlgorithm == CONFLICT_REPLACE ? " OR REPLACE" : "";
        List<Object> args = new ArrayList<>();
        StringBuilder columns = new StringBuilder(), marks = new StringBuilder();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            columns.append(columns.length() == 0 ? "" : ",").append(value.getKey());
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(value.getValue());
        }
        lock.lock();
        try {
            if (update("INSERT" + conflict + " INTO " + table + " (" + columns + ") VALUES (" + marks + ")", args.toArray()) == 0) {
                return -1;
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rowId = statement.executeQuery("SELECT last_insert_rowid()")) {
                rowId.next();
                return rowId.getLong(1);
            }
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        List<Object> args = new ArrayList<>();
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            set.append(set.length() == 0 ? "" : ",").append(value.getKey()).append("=?");
            args.add(value.getValue());
        }
        if (whereArgs != null) {
            args.addAll(Arrays.asList(whereArgs));
        }
        return update("UPDATE " + table + " SET " + set + where(whereClause), args.toArray());
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return update("DELETE FROM " + table + where(whereClause), whereArgs == null ? new Object[0] : whereArgs);
    }

    @Override
    public void close() {
        lock.lock();
        try {
            connection.close();
            connection = null;
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        throw new UnsupportedOperationException();
    }

    private static String where(String whereClause) {
        return whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
    }

    private int update(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw error(e);
        } finally {
            lock.unlock();
        }
    }

    private static void bind(PreparedStatement statement, Object[] args) throws java.sql.SQLException {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) {
                statement.setLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg == null || arg instanceof Number || arg instanceof String || arg instanceof byte[]) {
                statement.setObject(i + 1, arg);
            } else {
                statement.setString(i + 1, arg.toString());
            }
        }
    }

    static SQLException error(java.sql.SQLException e) {
        return new SQLException(e.getErrorCode(), e);
    }
}
