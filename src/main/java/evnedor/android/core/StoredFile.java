/*
 * Records where an uploaded file lives: storage id, document id, content hash and an optional
 * Vimeo private id. Only the hash can change after construction.
 */
package evnedor.android.core;

import android.database.Cursor;

public class StoredFile {

	private String gDocId;
	private long storage;
	private String hash;
	private String vimeoPrivateId;

	public StoredFile() {}

	/**
	 * The cursor columns must be ordered hash, gDocId, storage, vimeoPrivateId, which differs from
	 * the four-argument constructor.
	 */
	public StoredFile( Cursor c ) {
		this.hash = c.getString( 0 );
		this.gDocId = c.getString( 1 );
		this.storage = c.getLong( 2 );
		this.vimeoPrivateId = c.getString( 3 );
	}

	public StoredFile( String gDocId, long storage, String hash, String vimeoPrivateId ) {
		this.gDocId = gDocId;
		this.storage = storage;
		this.hash = hash;
		this.vimeoPrivateId = vimeoPrivateId;
	}

	public String getGDocId() {
		return gDocId;
	}

	public long getStorage() {
		return storage;
	}

	public String getHash() {
		return hash;
	}

	public void setHash( String hash ) {
		this.hash = hash;
	}

	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}
}
