package cool.taomu.storage;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps commons-dbutils QueryRunner around a single held connection; every query method reuses it,
 * and close() closes it.
 */
@SuppressWarnings("all")
public class JdbcUtils extends QueryRunner implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(JdbcUtils.class);
	private Connection conn = null;
	/**
	 * 添加数据库连接
	 * 
	 * @param conn
	 * 
	 */
	public JdbcUtils(final Connection conn) {
		// The instance takes ownership: close() will close this connection.
		this.conn = conn;
	}

	/**
	 * 数据库连接池
	 * @param ds
	 */
	public JdbcUtils(final DataSource ds) {
		try {
			conn = ds.getConnection();
		} catch (Throwable _e) {
			// Rethrows SQLException from the pool without declaring it.
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * 数据库事务执行
	 * 
	 * @param cl
	 */
	public void transaction(final Callback cl) {
		try {
			JdbcUtils.LOG.info("执行数据库事务");
			final boolean autoCommit = conn.getAutoCommit();
			try {
				conn.setAutoCommit(false);
				// The callback gets this instance, so its statements run on the same connection
				// inside the open transaction.
				cl.execute(this);
				conn.commit();
				conn.setAutoCommit(autoCommit);
			} catch (final Throwable _t) {
				// Only an SQLException leads to rollback; it is logged and rethrown to the caller.
				if (_t instanceof SQLException) {
					final SQLException ex = (SQLException)_t;
					JdbcUtils.LOG.info("Sql  exception:", ex);
					conn.rollback();
					conn.setAutoCommit(autoCommit);
					throw ex;
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * 数据库根据sql语句增删改
	 *
	 * @param sql
	 * @param params
	 * @return
	 */
	public int update(final String sql, final Object... params) {
		try {
			JdbcUtils.LOG.info("sql:{}", sql);
			// The stored connection is passed in, so QueryRunner leaves it open and the call
			// takes part in any running transaction.
			return this.update(this.conn, sql, params);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * Java picks QueryRunner's own update(String) and update(String, Object) for calls with no
	 * value or one value; these send them to the held connection too.
	 */
	@Override
	public int update(final String sql) {
		return this.update(sql, (Object[]) null);
	}

	@Override
	public int update(final String sql, final Object param) {
		return this.update(sql, new Object[] { param });
	}

	/**
	 * 批量插入数据
	 *
	 * @param sql
	 * @param params
	 * @return
	 */
	public int[] batch(final String sql, final List<List<Object>> params) {
		try {
			JdbcUtils.LOG.info("sql:{}", sql);
			// One parameter array per row; the zero-length inner arrays are replaced below.
			final Object[][] array = new Object[params.size()][0];
			for (int i = 0; (i < array.length); i++) {
				array[i] = params.get(i).toArray();
			}
			// For example, params [[1,"a"],[2,"b"]] run the statement twice and return one
			// update count per row.
			return this.batch(this.conn, sql, array);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * 根据实体查询所有数据
	 *
	 * @param sql
	 * @param params
	 * @param zlass
	 * @return
	 */
	public <T extends Object> List<T> queryEntity(final String sql, final Class<T> zlass, final Object... params) {
		try {
			JdbcUtils.LOG.info("sql:{}", sql);
			List<T> results = null;
			// Returns null for a null class or Map.class; use queryMap for maps.
			// BeanListHandler fills bean properties from columns of the same name.
			if (((zlass != null) && (!zlass.equals(Map.class)))) {
				final BeanListHandler<T> beanListHandler = new BeanListHandler<T>(zlass);
				results = this.<List<T>>query(this.conn, sql, beanListHandler, params);
			}
			return results;
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * 根据关键词查询所有数据
	 *
	 * @param sql
	 * @param params
	 * @return
	 */
	public List<Map<String,Object>> queryMap(final String sql, final Object... params) {
		try {
			JdbcUtils.LOG.info("sql:{}", sql);
			final MapListHandler mapListHandler = new MapListHandler();
			return this.query(this.conn, sql, mapListHandler, params);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	@Override
	public void close() throws Exception {
		if (conn != null) {
			JdbcUtils.LOG.info("关闭数据库连接");
			conn.close();
		}
	}

	public static interface Callback {
		/**
		 * A thrown SQLException makes transaction() roll back and rethrow it.
		 */
		public abstract void execute(final JdbcUtils jdbc) throws SQLException;
	}
}
