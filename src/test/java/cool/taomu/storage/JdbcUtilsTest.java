/*
 * Checks JdbcUtils against SQLite in two ways. One test runs DDL, a batch insert, a delete, an
 * update, a bean query and a map query over a single in-memory connection. The other builds two
 * instances on one file-backed data source. It checks that a transaction commits as a whole, rolls
 * back as a whole when a statement fails, and leaves later updates committing on their own. Person
 * is the bean queryEntity fills from the id and name columns.
 */
package cool.taomu.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

public class JdbcUtilsTest {
	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards, so the t.db file
	 * never carries rows from one run into the next.
	 */
	@TempDir
	File dir;

	/**
	 * Public and static so that SqliteUtilsTest can reuse it as its row bean.
	 */
	public static class Person {
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Test
	public void statementsAndReadsRunOnTheHeldConnection() throws Exception {
		// Each connection to an in-memory SQLite database gets its own database, so every
		// statement must go through this one connection or the table would not exist.
		try (JdbcUtils jdbc = new JdbcUtils(DriverManager.getConnection("jdbc:sqlite::memory:"))) {
			// A create statement changes no rows, so the count is 0.
			assertEquals(0, jdbc.update("create table p(id int primary key, name text)"));
			// Each inner list is one parameter set, bound in order to the two placeholders, and
			// each set inserts one row, giving {1, 1, 1}.
			assertArrayEquals(new int[] { 1, 1, 1 }, jdbc.batch("insert into p(id, name) values(?, ?)",
					Arrays.asList(Arrays.asList(1, "a"), Arrays.asList(2, "b"), Arrays.asList(3, "c"))));
			assertEquals(1, jdbc.update("delete from p where id=?", 3));
			assertEquals(1, jdbc.update("update p set name=? where id=?", "z", 2));

			// After 3 is deleted and 2 is renamed, only the row (2, "z") matches.
			List<Person> people = jdbc.queryEntity("select id, name from p where id=?", Person.class, 2);
			assertEquals(1, people.size());
			assertEquals(2, people.get(0).getId());
			assertEquals("z", people.get(0).getName());

			// Rows 1 and 2 remain, keyed by column name, and id comes back as an Integer equal to
			// the boxed literal 1.
			List<Map<String, Object>> rows = jdbc.queryMap("select id, name from p order by id");
			assertEquals(2, rows.size());
			assertEquals(1, rows.get(0).get("id"));
			assertEquals("a", rows.get(0).get("name"));
		}
	}

	@Test
	public void transactionCommitsOrRollsBackAndRethrowsSQLException() throws Exception {
		// A file rather than memory, so both instances see the same database.
		SQLiteDataSource ds = new SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + new File(dir, "t.db"));
		// other only reads, which tells committed rows apart from rows visible only inside jdbc's
		// own connection.
		try (JdbcUtils jdbc = new JdbcUtils(ds); JdbcUtils other = new JdbcUtils(ds)) {
			jdbc.update("create table t(id int primary key)");
			jdbc.transaction(tx -> {
				tx.update("insert into t(id) values(?)", 1);
				tx.update("insert into t(id) values(?)", 2);
			});
			// The second insert breaks the primary key: the first is rolled back with it, and the
			// caller gets the exception.
			assertThrows(SQLException.class, () -> jdbc.transaction(tx -> {
				tx.update("insert into t(id) values(?)", 3);
				// Id 1 already exists from the first transaction, so this insert fails, and id 3
				// must disappear with it.
				tx.update("insert into t(id) values(?)", 1);
			}));
			// After a transaction, updates commit on their own again.
			jdbc.update("insert into t(id) values(?)", 4);
			// The other connection sees only what was committed.
			for (JdbcUtils reader : Arrays.asList(jdbc, other)) {
				// Both readers must see 1, 2, 4. The missing 3 shows a real rollback, not just an
				// uncommitted row hidden from other.
				assertEquals(Arrays.asList(1, 2, 4),
						reader.queryMap("select id from t order by id").stream().map(r -> r.get("id")).toList());
			}
		}
	}
}
