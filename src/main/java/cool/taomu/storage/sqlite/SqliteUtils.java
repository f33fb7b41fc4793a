/*
 * Runs SQL against the SQLite file cache.db, opening a fresh connection for each select or modify
 * and closing it through JdbcUtils when the call ends, so no state or transaction spans two calls.
 */
package cool.taomu.storage.sqlite;

import cool.taomu.storage.JdbcUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;

@SuppressWarnings("all")
@Accessors
public class SqliteUtils {
	private static final String DB_DRIVER = "org.sqlite.JDBC";

	/**
	 * SQLite database file in the working directory, shared by every connection.
	 */
	private static final String DB_CONNECTION = "jdbc:sqlite:cache.db";

	/**
	 * Returns null when the driver raises SQLException, after printing the trace; other failures,
	 * such as a missing driver class, are rethrown.
	 */
	public Connection getConnection() {
		Connection connection = null;
		try {
			Class.forName(DB_DRIVER);
			connection = DriverManager.getConnection(DB_CONNECTION);
		} catch (final Throwable _t) {
			if (_t instanceof SQLException) {
				final SQLException e = (SQLException)_t;
				e.printStackTrace();
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
		return connection;
	}

	/**
	 * Any other type is mapped onto beans by queryEntity.
	 */
	public <T extends Object> List<T> select(final String sql, final Class<T> type, final Object... params) {
		try (JdbcUtils jdbc = new JdbcUtils(this.getConnection())) {
			// Map.class gives each row as a map.
			if (Map.class.equals(type)) {
				return (List<T>) jdbc.queryMap(sql, params);
			}
			return jdbc.<T>queryEntity(sql, type, params);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	public int modify(final String sql) {
		// Passes null as the whole parameter array, for statements with no placeholders.
		return modify(sql,null);
	}
	
	public int modify(final String sql,final Object...params) {
		try (JdbcUtils jdbc = new JdbcUtils(this.getConnection())) {
			return jdbc.update(sql,params);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
}
