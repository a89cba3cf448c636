package evnedor.android.core;

import java.io.IOException;

/**
 * Thrown by EvneDorStorage when the checksum of an uploaded file differs from the local one.
 */
public class ChecksumException extends IOException {

    private static final long serialVersionUID = 1L;

    public ChecksumException() {
        super("Checksum do arquivo enviado não confere");
    }

}
