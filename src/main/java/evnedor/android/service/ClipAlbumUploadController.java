/*
 * Acts as the upload progress listener for one clip's album files. It writes the storage value,
 * video ids and transcode start of the current album to the database. It also reports combined
 * progress across all files to the service. The caller must call setAlbum before events arrive for
 * an album, and addOffset after each file, so that progress keeps counting from the bytes already
 * sent.
 */
package evnedor.android.service;

import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipAlbumStatus;

import com.vimeo.ProgressListener;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ClipAlbumUploadController implements ProgressListener {

    private final MessageService service;
    private final ClipEnviado clip;
    private ClipAlbum album;

    private final List<ClipAlbum> files;
    private long currentOffset;
    /**
     * Computed once in the constructor. It covers only albums that have a file path, have status
     * AGUARDANDO_UPLOAD, and whose file exists.
     */
    private long totalFilesSize;

    private long storage;

    ClipAlbumUploadController(MessageService service, ClipEnviado clip, List<ClipAlbum> files) {
        this.service = service;
        this.clip = clip;
        this.files = files;
        this.totalFilesSize = calcTotalFilesSize(files);
        this.currentOffset = 0L;
    }

    public String getName() {
        // With several files the album's name is used; with one, the clip's message.
        return (files.size() > 1 ? album.getName() : clip.getMensagem());
    }

    public String getHash() {
        return album.getHash();
    }

    public File getFile() {
        return new File(album.getArquivo());
    }

    void setAlbum(ClipAlbum album) {
        this.album = album;
    }

    public void setStorage(long storage) {
        this.storage = storage;
    }

    @Override
    public void onUploadStarted(String videoId, String vimeoPrivateId) {
        // Copies the value given to setStorage onto the album before the database update.
        album.setStorage(this.storage);
        album.setGdocId(videoId);
        album.setVimeoPrivateId(vimeoPrivateId);
        DatabaseHandler.getInstance(service).updateClipAlbumGDocId(album);
    }

    @Override
    public void onUploadProgress(long bytesWritten, long totalSize) {
        // Example: files of 100 and 300 bytes, with addOffset(100) after the first file and 150
        // bytes written of the second, give (100 + 150) / 400 = 0.625.
        service.onUploadProgress(album.getClip(), ((double) currentOffset + bytesWritten) / totalFilesSize);
    }

    @Override
    public void onUploadEnded() {
        album.setTranscodeStart(new Date());
        // The count goes up by one at the end of each upload of this album.
        album.setTranscodeCount(album.getTranscodeCount() + 1);
        DatabaseHandler.getInstance(service).updateClipAlbumTranscode(album);
    }

    private long calcTotalFilesSize(List<ClipAlbum> albuns) {
        long totalSize = 0L;
        for (ClipAlbum album : albuns) {
            if (album.getArquivo() != null && album.getStatus() == ClipAlbumStatus.AGUARDANDO_UPLOAD) {
                File arquivo = new File(album.getArquivo());
                if (arquivo.exists()) {
                    totalSize += arquivo.length();
                }
            }
        }
        return totalSize;
    }

    public void addOffset(long offset) {
        this.currentOffset += offset;
    }

}
