package evnedor.android.core;

/**
 * Thrown by EvneDorStorageManager.getNextStorage when no active storage has all requested
 * flags.
 */
public class StorageNotFoundException extends Exception {

    private static final long serialVersionUID = 1973554053235727533L;

    public StorageNotFoundException(String msg) {
        super(msg);
    }

}
