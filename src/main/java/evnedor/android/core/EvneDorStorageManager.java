/*
 * Chooses and caches remote storages for uploads, file views and Vimeo calls on behalf of a
 * MessageService. The storage list (StorageConfig) is fetched lazily from the service. Each listed
 * Storage is wrapped once in an EvneDorStorage, which is kept in a map keyed by id and reused.
 * Uploads rotate round-robin through getNextStorage, which skips storages that are inactive or
 * lack the requested flags. Operations on existing files look up a known id through getStorage.
 * Every read and write of the map and of currentStorage happens under storageLock.
 */
package evnedor.android.core;

import android.content.Context;

import androidx.collection.LongSparseArray;

import evnedor.android.data.ClipAlbum;
import evnedor.android.service.ClipAlbumUploadController;
import evnedor.android.service.MessageService;
import evnedor.core.enums.StorageFlag;

import com.google.android.gms.security.ProviderInstaller;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class EvneDorStorageManager {

	/**
	 * Attempts per upload; each attempt calls getNextStorage again, so after a failure the next
	 * storage in rotation is tried.
	 */
	private static final int MAX_TENTATIVAS = 5;
	private static final int NUM_STORAGES = 20;

	private final MessageService service;
	private final Object storageLock;
	private int currentStorage;
	/**
	 * Entries are never removed, so a cached EvneDorStorage keeps the config it was built with
	 * even after storageConfig is refetched.
	 */
	private final LongSparseArray<EvneDorStorage> storages;

	/**
	 * Null until the first fetch. getStorage replaces it on a cache miss; getNextStorage fetches
	 * it only while it is still null.
	 */
	private StorageConfig storageConfig;

	public EvneDorStorageManager( MessageService service ) {
		this.service = service;
		storageLock = new Object();
		// nextInt(20) gives 0..19, so this is -1..18. getNextStorage increments before use and
		// wraps to 0 at the list size. For example, with 3 storages a start of 1 picks index 2,
		// while 7 becomes 8, which is at least 3, so it picks 0.
		currentStorage = new Random().nextInt( NUM_STORAGES ) - 1; // Tenta embaralhar um pouco a escolha inicial
		storages = new LongSparseArray<>( 10 );
	}

	public StorageConfig getStorageConfig() {
		return storageConfig;
	}

	/**
	 * The cache is read under the lock first. On a miss the lock is taken again, the current config
	 * is tried, then the config is fetched once more from the service and tried again. If the id is
	 * still not listed, StorageNotFoundException is thrown.
	 */
	private EvneDorStorage getStorage( long storageId ) throws Throwable {
		EvneDorStorage storage;
		synchronized( storageLock ) {
			storage = storages.get( storageId );
		}
		if( storage == null )
			synchronized( storageLock ) {
				if( storageConfig != null )
					storage = getOrCreateStorage( storageId );
				if( storage == null ) {
					storageConfig = service.getAvailableStorages();
					storage = getOrCreateStorage( storageId );
				}
			}
		if( storage == null )
			throw new StorageNotFoundException( "Storage " + storageId + " não encontrado" );
		return storage;
	}

	/**
	 * Linear search of the current config. The caller must hold storageLock and have a non-null
	 * storageConfig. Returns null when the id is not listed.
	 */
	private EvneDorStorage getOrCreateStorage( long storageId ) {
		for( Storage s : storageConfig.getStorages() )
			if( s.getId() == storageId )
				return getOrCreateStorage( s );
		return null;
	}

	/**
	 * Builds the wrapper only the first time an id is seen, passing the storageConfig of that
	 * moment; later calls return the same instance.
	 */
	private EvneDorStorage getOrCreateStorage( Storage storage ) {
		EvneDorStorage evneDorStorage = storages.get( storage.getId() );
		if( evneDorStorage == null ) {
			evneDorStorage = new EvneDorStorage( service, storageConfig, storage );
			storages.put( storage.getId(), evneDorStorage );
		}
		return evneDorStorage;
	}
	
	/**
	 * Only updates a storage already in the cache; an unknown id is silently ignored and triggers
	 * no fetch. The token is set outside the lock.
	 */
	public void setAccessToken( long storage, String accessToken, long expiresInSeconds ) {
		EvneDorStorage s;
		synchronized( storageLock ) {
			s = storages.get( storage );
		}
		if( s != null )
			s.setAccessToken( accessToken, expiresInSeconds );
	}

	/**
	 * Retries only on IOException, up to five times, each time on the next storage that has both
	 * the STORAGE and ANDROID bits. Any other Throwable, including StorageNotFoundException,
	 * propagates at once. After the last attempt fails, its IOException is rethrown.
	 */
	public StoredFile uploadImage( Context context, ClipAlbumUploadController uploadController ) throws Throwable {
		IOException ultimoErro = null;
		for( int i = 0; i < MAX_TENTATIVAS; ++i )
			try {
				return getNextStorage( StorageFlag.STORAGE.getValue() | StorageFlag.ANDROID.getValue() )
						.uploadImage( context, uploadController );
			} catch( IOException e ) {
				ultimoErro = e;
			}
		throw ultimoErro;
	}

	/**
	 * Same retry scheme as uploadImage: up to five rotations on IOException, and the last error is
	 * rethrown.
	 */
	public StoredFile uploadFile( Context context, File file, String md5, String mimetype, UploadFileProgressListener uploadListener ) throws Throwable {
		IOException ultimoErro = null;
		for( int i = 0; i < MAX_TENTATIVAS; ++i )
			try {
				return getNextStorage( StorageFlag.STORAGE.getValue() | StorageFlag.ANDROID.getValue() )
						.uploadFile( context, file, md5, mimetype, uploadListener );
			} catch( IOException e ) {
				ultimoErro = e;
			}
		throw ultimoErro;
	}

	/**
	 * Scans at most one full lap, starting after the last used index, and leaves currentStorage on
	 * the returned entry. With 3 storages, currentStorage 0 and only index 0 eligible, it tries 1,
	 * then 2, then 0, and returns 0. An empty list skips the loop and throws.
	 */
	private EvneDorStorage getNextStorage( int flags ) throws Throwable {
		synchronized( storageLock ) {
			if( storageConfig == null )
				storageConfig = service.getAvailableStorages();
			for( int i = 0; i < storageConfig.getStorages().size(); i++ ) {
				if( ++currentStorage >= storageConfig.getStorages().size() )
					currentStorage = 0;
				EvneDorStorage storage = getOrCreateStorage( storageConfig.getStorages().get( currentStorage ) );
				if( storage.getStorage().match( flags ) && storage.getStorage().isAtivo() )
					return storage;
			}
		}
		throw new StorageNotFoundException( "Nenhum storage disponível para essa operação" );
	}

	public void viewFile( Context context, long storageId, String id, String hash, int version, String preferredApps, ViewFileProgressListener listener ) throws Throwable {
		getStorage( storageId ).viewFile( context, id, hash, version, preferredApps, listener );
	}

	/**
	 * An album with a storage id above 0 uploads to that storage, which may cause a config
	 * refetch. Otherwise a storage is chosen by rotation with the VIMEO and ANDROID bits.
	 * installIfNeeded updates the security provider through Google Play services before any
	 * network call.
	 */
	public void uploadVimeoVideo( Context context, ClipAlbum album, ClipAlbumUploadController uploadController ) throws Throwable {
		ProviderInstaller.installIfNeeded(context);
		(album.getStorage() > 0 ? getStorage( album.getStorage() ) : getNextStorage( StorageFlag.VIMEO.getValue() | StorageFlag.ANDROID.getValue() ))
				.uploadVimeoVideo( context, album.getGdocId(), uploadController );
	}

	/**
	 * No retry here, unlike uploadFile: one failure propagates to the caller.
	 */
	public StoredFile uploadVimeoVideo( Context context, File file, String md5, final UploadFileProgressListener uploadListener ) throws Throwable {
		ProviderInstaller.installIfNeeded(context);
		return getNextStorage( StorageFlag.VIMEO.getValue() | StorageFlag.ANDROID.getValue() )
				.uploadVimeoVideo( context, file, md5, uploadListener );
	}

	/**
	 * Looks the storage up by id like viewFile, so an unknown id can refetch the config or throw
	 * StorageNotFoundException.
	 */
	public VideoResponse getVimeoVideo( Context context, long storageId, String privateId ) throws Throwable {
		ProviderInstaller.installIfNeeded(context);
		return getStorage( storageId ).getVimeoVideo( privateId );
	}
}
