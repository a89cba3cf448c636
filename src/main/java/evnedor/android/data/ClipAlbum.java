/*
 * Carries one clip album entry between a Cursor row, the rest of the app and Java serialization.
 * New entries come from the public constructor with status AGUARDANDO_UPLOAD, and later setters
 * fill in the clip, indice, storage, remote ids and transcode values. Stored entries are rebuilt
 * from a cursor row through loadFromCursor. Replacing arquivo through its setter also removes the
 * file at the previous path.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.core.enums.ClipAlbumStatus;
import evnedor.core.enums.ClipAlbumType;

import java.io.Serializable;
import java.util.Date;

public class ClipAlbum implements Serializable {
    /**
     * Kept fixed so serialized instances still match this class after changes, as long as the
     * field changes stay serialization-compatible.
     */
    private static final long serialVersionUID = 6537120761388385752L;

    private long clip;
    private long indice;
    private long storage;
    private String gdocId;
    private String vimeoPrivateId;
    private ClipAlbumStatus status;
    private ClipAlbumType type;
    private String name;
    private String arquivo;
    private String hash;
    private Date transcodeStart;
    private int transcodeCount;
    private long storageSpace;

    /**
     * clip, indice and storage start at 0 and gdocId, vimeoPrivateId and transcodeStart at null
     * until their setters run; storageSpace has no setter, so the value given here stays for the
     * object's life.
     */
    public ClipAlbum(ClipAlbumType type, String name, String arquivo, String hash, long storageSpace) {
        this.type = type;
        this.name = name;
        this.arquivo = arquivo;
        this.hash = hash;
        this.status = ClipAlbumStatus.AGUARDANDO_UPLOAD;
        this.storageSpace = storageSpace;
    }

    ClipAlbum(Cursor c) {
        loadFromCursor(c);
    }

    /**
     * Reads columns 0 to 12 of the current row by position, so the query's column order must match
     * these indexes. Type and status are stored as ints and mapped back through ClipAlbumType.get
     * and ClipAlbumStatus.get.
     */
    private void loadFromCursor(Cursor c) {
        this.clip = c.getLong(0);
        this.indice = c.getLong(1);
        this.arquivo = c.getString(2);
        this.name = c.getString(3);
        this.hash = c.getString(4);
        this.type = ClipAlbumType.get(c.getInt(5));
        this.storage = c.getLong(6);
        this.gdocId = c.getString(7);
        this.vimeoPrivateId = c.getString(8);
        this.status = ClipAlbumStatus.get(c.getInt(9));
        this.transcodeStart = DbUtils.getDate(c, 10);
        this.transcodeCount = c.getInt(11);
        this.storageSpace = c.getLong(12);
    }

    public long getClip() {
        return clip;
    }

    public void setClip(long clip) {
        this.clip = clip;
    }

    public long getIndice() {
        return indice;
    }

    public void setIndice(long indice) {
        this.indice = indice;
    }

    public long getStorage() {
        return storage;
    }

    public void setStorage(long storage) {
        this.storage = storage;
    }

    public String getGdocId() {
        return gdocId;
    }

    public void setGdocId(String gdocId) {
        this.gdocId = gdocId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getVimeoPrivateId() {
        return vimeoPrivateId;
    }

    public void setVimeoPrivateId(String vimeoPrivateId) {
        this.vimeoPrivateId = vimeoPrivateId;
    }

    public ClipAlbumStatus getStatus() {
        return status;
    }

    public void setStatus(ClipAlbumStatus status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClipAlbumType getType() {
        return type;
    }

    public void setType(ClipAlbumType type) {
        this.type = type;
    }

    public Date getTranscodeStart() {
        return transcodeStart;
    }

    public void setTranscodeStart(Date transcodeStart) {
        this.transcodeStart = transcodeStart;
    }

    public int getTranscodeCount() {
        return transcodeCount;
    }

    public void setTranscodeCount(int transcodeCount) {
        this.transcodeCount = transcodeCount;
    }

    public long getStorageSpace() {
        return storageSpace;
    }

    public String getArquivo() {
        return arquivo;
    }

    /**
     * Deletes the file at the old path through FileUtils.delete before storing the new one, so
     * callers must not keep using the previous path. The constructor and loadFromCursor assign
     * arquivo without deleting anything.
     */
    public void setArquivo(String arquivo) {
        FileUtils.delete(this.arquivo);

        this.arquivo = arquivo;
    }
}
