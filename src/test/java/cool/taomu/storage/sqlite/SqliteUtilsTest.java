/*
 * Checks SqliteUtils against a table that is dropped and recreated first and dropped again in
 * finally, so rows from a failed earlier run cannot leak in. select fills either JdbcUtilsTest's
 * Person bean or a raw Map per row.
 */
package cool.taomu.storage.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cool.taomu.storage.JdbcUtilsTest.Person;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SqliteUtilsTest {
	@Test
	public void selectGivesBeansOrMaps() {
		SqliteUtils sqlite = new SqliteUtils();
		sqlite.modify("drop table if exists utils_test");
		sqlite.modify("create table utils_test(id int primary key, name text)");
		try {
			// One insert with two value tuples binds four parameters in order and changes 2 rows.
			assertEquals(2, sqlite.modify("insert into utils_test(id, name) values(?, ?), (?, ?)", 1, "a", 2, "b"));

			List<Person> people = sqlite.select("select id, name from utils_test where id=?", Person.class, 2);
			assertEquals(1, people.size());
			assertEquals(2, people.get(0).getId());
			assertEquals("b", people.get(0).getName());

			// Passing Map.class gives one map per row keyed by column name, and ordering by id
			// yields "a" then "b".
			List<Map> rows = sqlite.select("select name from utils_test order by id", Map.class);
			assertEquals(Arrays.asList("a", "b"), rows.stream().map(row -> row.get("name")).toList());
		} finally {
			sqlite.modify("drop table utils_test");
		}
	}
}
