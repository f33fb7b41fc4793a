package cool.taomu.crypto;

/**
 * Base64 of a byte array, as LmdbUtils and SqliteCacheUtils store their serialized values.
 */
public class Base64 {
	private final byte[] data;

	public Base64(final byte[] data) {
		this.data = data;
	}

	public byte[] encode() {
		return java.util.Base64.getEncoder().encode(data);
	}

	public byte[] decode() {
		return java.util.Base64.getDecoder().decode(data);
	}
}
