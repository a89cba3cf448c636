/*
 * Holds the storage settings exactly as the constructor receives them, with no checks or defaults,
 * and hands them out through getters; the list is kept and returned as the same reference that was
 * passed in.
 */
package evnedor.android.core;

import java.util.List;

/**
 * Configuração dos armazenamentos disponíveis, como devolvida pelo servidor (get_available_storages).
 */
public class StorageConfig {

	private final int directUploadMinChuncks;
	/**
	 * Two chunk sizes are held, one for each connection kind; choosing between them is left to
	 * callers.
	 */
	private final int chunkSizeWifi;
	private final int chunkSize3g;
	private final int maxTranscodeMinutes;
	private final int maxTranscodeTries;
	private final List<Storage> storages;

	public StorageConfig(int directUploadMinChuncks, int chunkSizeWifi, int chunkSize3g, int maxTranscodeMinutes, int maxTranscodeTries, List<Storage> storages) {
		this.directUploadMinChuncks = directUploadMinChuncks;
		this.chunkSizeWifi = chunkSizeWifi;
		this.chunkSize3g = chunkSize3g;
		this.maxTranscodeMinutes = maxTranscodeMinutes;
		this.maxTranscodeTries = maxTranscodeTries;
		this.storages = storages;
	}

	public int getDirectUploadMinChuncks() {
		return directUploadMinChuncks;
	}

	public int getChunkSizeWifi() {
		return chunkSizeWifi;
	}

	public int getChunkSize3g() {
		return chunkSize3g;
	}

	public int getMaxTranscodeMinutes() {
		return maxTranscodeMinutes;
	}

	public int getMaxTranscodeTries() {
		return maxTranscodeTries;
	}

	public List<Storage> getStorages() {
		return storages;
	}
}
