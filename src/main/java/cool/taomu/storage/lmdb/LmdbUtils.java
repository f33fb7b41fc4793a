/*
 * Stores Serializable values under string keys in named LMDB databases kept in one memory-mapped
 * environment directory. The constructors call init, which creates the directory if needed and
 * opens the environment that put, get and remove share; close releases it. put serializes the
 * value, Base64-encodes it, and writes that text through bb, which serializes it again, so get
 * undoes the steps in reverse order. Keys also pass through bb, so a lookup matches only when the
 * key serializes to the same bytes. Each call opens its own database handle, transaction and
 * cursor and closes them before returning.
 */
package cool.taomu.storage.lmdb;

import cool.taomu.crypto.Base64;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.lmdbjava.ByteBufferProxy;
import org.lmdbjava.Cursor;
import org.lmdbjava.Dbi;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;
import org.lmdbjava.GetOp;
import org.lmdbjava.PutFlags;
import org.lmdbjava.Txn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class LmdbUtils implements AutoCloseable{
	private static final Logger LOG = LoggerFactory.getLogger(LmdbUtils.class);
	// 数据保存路径
	private String path = "./";
	// 数据库空间大小(M)
	private int maxSize = 1024*1024;
	// 数据库数量
	private int maxDbs = 1;
	// 最大连接数
	private int maxReaders = 126;

	private Env<ByteBuffer> env;

	public LmdbUtils(){

		init();
	}

	public LmdbUtils(String path, int maxSize, int maxDbs, int maxReaders) {
		this.path = path;
		this.maxSize = maxSize;
		this.maxDbs = maxDbs;
		this.maxReaders = maxReaders;

		init();

	}

	/**
	 * Returns null and leaves env null when path is blank or the directory cannot be created;
	 * otherwise returns the opened environment.
	 */
	public Env<ByteBuffer> init(){
		Env<ByteBuffer> result = null;
		if (StringUtils.isNotBlank(path)) {
			File lmdbPath = new File(path);
			boolean flag = lmdbPath.exists();
			if (!flag) {
				flag = lmdbPath.mkdirs();
			}
			if (flag) {
				// The cast to long comes before the multiplication so megabytes become bytes
				// without int overflow, e.g. 10 gives 10*1024*1024 = 10485760 bytes.
				result = (this.env = Env.create(ByteBufferProxy.PROXY_OPTIMAL).setMapSize((long) this.maxSize * 1024 * 1024).setMaxDbs(this.maxDbs).setMaxReaders(this.maxReaders).open(lmdbPath));
			}
		}
		return result;
	}


	public void put(final String dbName, final String key, final Serializable value) {
		try {
			// MDB_CREATE makes the named database on first use; get and remove open it without
			// this flag.
			Dbi<ByteBuffer> _openDbi = this.env.openDbi(dbName, new DbiFlags[] { DbiFlags.MDB_CREATE });
			final Dbi<ByteBuffer> db = _openDbi;
			try {
				Txn<ByteBuffer> _txnWrite = this.env.txnWrite();
				final Txn<ByteBuffer> txn = _txnWrite;
				try {
					Cursor<ByteBuffer> _openCursor = db.openCursor(txn);
					final Cursor<ByteBuffer> c = _openCursor;
					try {
						byte[] bytes = SerializationUtils.serialize(value);
						byte[] bytes64 = new Base64(bytes).encode();
						String s64= new String(bytes64,"UTF-8");
						PutFlags[] _newArrayOfSize = new PutFlags[0];
						// With no flags, a put on an existing key overwrites its value.
						c.put(bb(key), bb(s64), _newArrayOfSize);
					} finally {
						c.close();
					}
					// Commit comes only after the cursor is closed; if anything before it throws,
					// the write transaction is closed without committing.
					txn.commit();
				} finally {
					txn.close();
				}
			} finally {
				db.close();
			}
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	public void remove(final String dbName, final String key) {
		Dbi<ByteBuffer> _openDbi = this.env.openDbi(dbName);
		final Dbi<ByteBuffer> db = _openDbi;
		try {
			Txn<ByteBuffer> _txnWrite = this.env.txnWrite();
			final Txn<ByteBuffer> txn = _txnWrite;
			try {
				Cursor<ByteBuffer> _openCursor = db.openCursor(txn);
				final Cursor<ByteBuffer> c = _openCursor;
				try {
					PutFlags[] _newArrayOfSize = new PutFlags[0];
					// Writing the key first positions the cursor on that entry whether or not it
					// existed, so the delete that follows removes exactly that entry.
					c.put(this.bb(key), this.bb(""), _newArrayOfSize);
					PutFlags[] _newArrayOfSize_1 = new PutFlags[0];
					c.delete(_newArrayOfSize_1);
				} finally {
					c.close();
				}
				txn.commit();
			} finally {
				txn.close();
			}
		} finally {
			db.close();
		}
	}

	public static void main(String[] args) {
		try {
			// Demo: writes one value into database "test" and reads it back twice.
			try (LmdbUtils l = new LmdbUtils("./",10,20,20)) {
				l.put("test", "hw", "Hello World");
				System.out.println(l.get("test", "hw"));
				System.out.println(l.get("test", "hw"));
			}
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	public Serializable get(final String dbName, final String key) {
		Serializable ser = null;
		
		Dbi<ByteBuffer> _openDbi = this.env.openDbi(dbName);
		final Dbi<ByteBuffer> db = _openDbi;
		try {
				Txn<ByteBuffer> _txnRead = this.env.txnRead();
				final Txn<ByteBuffer> txn = _txnRead;
				try {
					ByteBuffer buffer = null;
					Cursor<ByteBuffer> _openCursor = db.openCursor(txn);
					final Cursor<ByteBuffer> c = _openCursor;
					try {
						// MDB_SET_KEY positions the cursor only on an exact key match.
						boolean _get = c.get(this.bb(key), GetOp.MDB_SET_KEY);
						if (_get) {
							buffer = c.val();
						}
					} finally {
						c.close();
					}
					
					// The value buffer points into data owned by the read transaction, so it is
					// decoded here, before txn.close.
					if (buffer != null) {
						// get bytes
						byte[] bytes = new byte[buffer.limit() + buffer.position()];
						buffer.get(bytes);
						// The first deserialize recovers the Base64 text that put wrapped through
						// bb; decoding that text and deserializing again yields the stored value.
						Serializable dser = SerializationUtils.deserialize(bytes);
						String s64=(String)dser;
						byte[] byte64 = s64.getBytes();
						bytes = new Base64(byte64).decode();
						
						ser = (Serializable)SerializationUtils.deserialize(bytes);
					}
				} finally {
					txn.close();
				}
		} finally {
			db.close();
		}
		return ser;
	}

	/**
	 * Serializes the value into a direct buffer; flip sets position to 0 and limit to the byte
	 * count so the whole value is read from the start.
	 */
	public ByteBuffer bb(Serializable value) {
		byte[] ser = SerializationUtils.serialize(value);
		ByteBuffer bb = ByteBuffer.allocateDirect(ser.length);
		bb.put(ser).flip();

		return bb;
	}

	@Override
	public void close() throws Exception {
		if(this.env!=null){
			this.env.close();
		}
	}
}
