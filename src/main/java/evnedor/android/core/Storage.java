/*
 * Describes one remote storage: its id, capability bit flags, client secrets, root folder, active
 * flag and Vimeo token. The only mutable field is the time of the last quota error, which match
 * uses with a one-hour window to exclude YouTube-flagged storages.
 */
package evnedor.android.core;

import evnedor.commons.utils.DateUtils;
import evnedor.core.enums.StorageFlag;

import java.util.Calendar;
import java.util.Date;

public class Storage {
	private final long id;
	private final int flags;

	private final String clientSecrets;
	private final String rootFolder;
	private final boolean ativo;
	private final String vimeoAccessToken;

	private Date lastQuotaError;

	public Storage( long id, int flags, String clientSecrets, String rootFolder, boolean ativo, String vimeoAccessToken ) {
		this.id = id;
		this.flags = flags;
		this.clientSecrets = clientSecrets;
		this.rootFolder = rootFolder;
		this.ativo = ativo;
		this.vimeoAccessToken = vimeoAccessToken;
		this.lastQuotaError = null;
	}

	public long getId() {
		return id;
	}

	String getClientSecrets() {
		return clientSecrets;
	}

	String getRootFolder() {
		return rootFolder;
	}

	boolean isAtivo() {
		return ativo;
	}

	public String getVimeoAccessToken() { return vimeoAccessToken; }

	/**
	 * All requested bits must be present. Stored 0b0110 with requested 0b0100 gives 0b0100, so it
	 * matches. Requested 0b0011 gives 0b0010, so it does not. Requesting 0 matches every storage.
	 */
	boolean match( int flags ) {
		boolean match = (this.flags & flags) == flags;
		if( match && lastQuotaError != null && StorageFlag.YOUTUBE.match( this.flags ) )
			// Só volta a usar o storage após o prazo expirar, cada vez que estoura quota ele vai se postergando
			match = DateUtils.expired( lastQuotaError, Calendar.HOUR_OF_DAY, 1 );
		return match;
	}

	/**
	 * Each call restarts the window from now.
	 */
	void addQuotaErro() {
		lastQuotaError = new Date();
	}
}
