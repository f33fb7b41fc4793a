/*
 * Implements IStorage as a key-value cache in one SQLite table, where each row is keyed by the
 * pair of identifier and key and the value is kept as Base64 text of its Java serialization. Every
 * call goes through SqliteUtils, which opens and closes a connection for each statement.
 */
package cool.taomu.storage.sqlite;

import cool.taomu.crypto.Base64;
import cool.taomu.storage.inter.IStorage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;

@SuppressWarnings("all")
public class SqliteCacheUtils implements IStorage {
	private SqliteUtils sqlite;

	public SqliteCacheUtils() {
		this.sqlite = new SqliteUtils();

		// The composite primary key allows at most one value per identifier and key.
		String table = "CREATE TABLE IF NOT EXISTS h2cache("
				+ "id varchar(255) ,"
				+ "ckey varchar(255),"
				+ "cvalue text,"
				+ "primary key(id,ckey));";

		System.out.println(sqlite.modify(table));
	}

	/**
	 * A plain insert, so putting an identifier and key that are already present fails on the
	 * primary key instead of replacing the old value.
	 */
	public int put(final String identifier, final String key, final Serializable value) {
		try {
			String sql = "insert into h2cache(id,ckey,cvalue) values(?,?,?)";
			byte[] bytes = SerializationUtils.serialize(value);
			// The serialized bytes are stored as Base64 text in cvalue; get decodes them.
			String result = new String(new Base64(bytes).encode(), "UTF-8");

			return sqlite.modify(sql, Collections.<String>unmodifiableList(
					CollectionLiterals.<String>newArrayList(identifier, key, result)).toArray());
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	public Serializable get(final String identifier, final String key) {
		String sql = "select cvalue from h2cache where id=? and ckey=?";
		List<Map> list = sqlite.select(
				sql,
				Map.class,
				Arrays.asList(identifier, key).toArray());
		if (list.isEmpty()) {
			return null;
		}
		// The primary key allows at most one matching row, so the first row is the only one.
		Map<String, Object> result = list.get(0);

		Object value = result.get("cvalue");
		String v = ((String) value);
		byte[] bytes = new Base64(v.getBytes()).decode();

		return ((Serializable) SerializationUtils.deserialize(bytes));
	}

	public void remove(final String identifier, final String key) {
		String sql = "delete from h2cache where id=? and ckey=?";
		this.sqlite.modify(sql, Arrays.asList(identifier, key).toArray());
		// VACUUM after each delete rebuilds the database file so freed space is given back.
		this.sqlite.modify("VACUUM");
	}

	public void clear(final String identifier) {
		String sql = "delete from h2cache where id=?";
		this.sqlite.modify(sql, Arrays.asList(identifier).toArray());
		this.sqlite.modify("VACUUM");
	}
	
	public static void main(String[] args){
		SqliteCacheUtils cache = new SqliteCacheUtils();
		
		// Prints 1 for the inserted row, then null because the key was removed before the get.
		System.out.println(cache.put("aa", "He", "H2"));
		cache.remove("aa", "He");
		System.out.println(cache.get("aa", "He"));
		
	}
}
