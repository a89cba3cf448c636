/*
 * Carries the reply to RequestAvailableStoragesMessage: the result and text kept by
 * ResponseMessage, five upload and transcode limits, and six arrays describing the available
 * storages. The sender fills it through the full constructor, and encodeData writes every field
 * into the tag map right after the result and message. The receiver builds it empty, and
 * decodeData reads the same tags back. Scalar limits are read through NumberUtils, each with a
 * fixed default argument. The arrays are cast straight from the map and stay null when their tag
 * is absent.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Mensagem com a resposta {@link RequestAvailableStoragesMessage} com todos
 * os dados de armazenamento.
 */
public class RequestAvailableStoragesResponseMessage extends ResponseMessage {

    private int directUploadMinChuncks;        // Quantidade de chunks necessário para iniciar upload direto para storage
    private int chunkSizeWifi;                 // Tamanho do chunk quando conectado em wifi
    private int chunkSize3g;                   // Tamanho do chunk quando conectado em 3g
    /**
     * Encoded under TAG_MAX_TRANSCODE_MINUTES; decodeData passes 30 as the default argument when
     * converting it, and passes 5 for maxTranscodeTries below.
     */
    private int maxTranscodeMinutes;
    private int maxTranscodeTries;

    // Dados do storage
    private long[]    id;
    /**
     * The array fields are held by reference: the constructor stores the caller's arrays and the
     * getters return those same objects, so changing an element after construction changes what
     * encodeData puts into the map.
     */
    private byte[]    flags;
    private String[]  clientSecrets;
    private String[]  rootFolder;
    private boolean[] ativo;
    private String[]  vimeoAccessTokens;

    public RequestAvailableStoragesResponseMessage() {
        super();
    }

    public RequestAvailableStoragesResponseMessage(OperationResult result, String message) {
        super(result, message);
    }

    /**
     * Stores every argument unchanged, arrays included, so each array reaches the map exactly as
     * passed.
     */
    public RequestAvailableStoragesResponseMessage(OperationResult result,
                                                   String message,
                                                   int    directUploadMinChuncks,
                                                   int    chunkSizeWifi,
                                                   int    chunkSize3g,
                                                   int    maxTranscodeMinutes,
                                                   int    maxTranscodeTries,
                                                   long[] id,
                                                   byte[] flags,
                                                   String[]  clientSecrets,
                                                   String[]  rootFolder,
                                                   boolean[] ativo,
                                                   String[]  vimeoAccessTokens) {
        super(result, message);
        this.directUploadMinChuncks = directUploadMinChuncks;
        this.chunkSizeWifi = chunkSizeWifi;
        this.chunkSize3g = chunkSize3g;
        this.maxTranscodeMinutes = maxTranscodeMinutes;
        this.maxTranscodeTries = maxTranscodeTries;
        this.id = id;
        this.flags = flags;
        this.clientSecrets = clientSecrets;
        this.rootFolder = rootFolder;
        this.ativo = ativo;
        this.vimeoAccessTokens = vimeoAccessTokens;
    }

    @Override
    public MessageType getType() {
        return MessageType.REQUEST_AVAILABLE_STORAGES_RESPONSE;
    }

    public int getDirectUploadMinChunks() {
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

    public long[] getId() {
        return id;
    }

    public byte[] getFlags() {
        return flags;
    }

    public String[] getClientSecrets() {
        return clientSecrets;
    }

    public String[] getRootFolder() {
        return rootFolder;
    }

    public boolean[] getAtivo() {
        return ativo;
    }

    public String[] getVimeoAccessTokens() {
        return vimeoAccessTokens;
    }

    /**
     * super.encodeData runs first to add TAG_RESULT and TAG_MESSAGE, which requires a non-null
     * result. The int limits are then autoboxed to Integer, and the arrays are put as the same
     * objects held in the fields.
     */
    @Override
    protected void encodeData(Map<MessageTag, Object> params) {

        super.encodeData(params);
        params.put(MessageTag.TAG_DIRECT_UPLOAD_MIN_CHUCKS, directUploadMinChuncks);
        params.put(MessageTag.TAG_CHUNK_SIZE_WIFI, chunkSizeWifi);
        params.put(MessageTag.TAG_CHUNK_SIZE_3G, chunkSize3g);
        params.put(MessageTag.TAG_STORAGES_ID, id);
        params.put(MessageTag.TAG_STORAGES_FLAGS, flags);
        params.put(MessageTag.TAG_STORAGES_CLIENT_SECRETS, clientSecrets);
        params.put(MessageTag.TAG_STORAGES_ROOT_FOLDER, rootFolder);
        params.put(MessageTag.TAG_STORAGES_ATIVO, ativo);
        params.put(MessageTag.TAG_VIMEO_ACCESS_TOKENS, vimeoAccessTokens);
        params.put(MessageTag.TAG_MAX_TRANSCODE_MINUTES, maxTranscodeMinutes);
        params.put(MessageTag.TAG_MAX_TRANSCODE_TRIES, maxTranscodeTries);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {

        super.decodeData(params);
        // Each limit is converted by NumberUtils.toInt with a default argument: 2 for the
        // direct-upload threshold and 262144 for both chunk sizes. That conversion, not a bare
        // cast, decides what an absent or non-Integer value becomes.
        directUploadMinChuncks = NumberUtils.toInt(params.get(MessageTag.TAG_DIRECT_UPLOAD_MIN_CHUCKS), 2);
        chunkSizeWifi = NumberUtils.toInt(params.get(MessageTag.TAG_CHUNK_SIZE_WIFI), 262144);
        chunkSize3g = NumberUtils.toInt(params.get(MessageTag.TAG_CHUNK_SIZE_3G), 262144);
        maxTranscodeMinutes = NumberUtils.toInt(params.get(MessageTag.TAG_MAX_TRANSCODE_MINUTES), 30);
        maxTranscodeTries = NumberUtils.toInt(params.get(MessageTag.TAG_MAX_TRANSCODE_TRIES), 5);
        // The arrays use plain casts: a missing tag leaves the field null, and a value of another
        // array type, for example an Integer[] where long[] is expected, throws
        // ClassCastException.
        id = (long[]) params.get(MessageTag.TAG_STORAGES_ID);
        flags = (byte[]) params.get(MessageTag.TAG_STORAGES_FLAGS);
        clientSecrets = (String[]) params.get(MessageTag.TAG_STORAGES_CLIENT_SECRETS);
        rootFolder = (String[]) params.get(MessageTag.TAG_STORAGES_ROOT_FOLDER);
        ativo = (boolean[]) params.get(MessageTag.TAG_STORAGES_ATIVO);
        vimeoAccessTokens = (String[]) params.get(MessageTag.TAG_VIMEO_ACCESS_TOKENS);
    }

    /**
     * Array fields are concatenated as objects, which Java prints as type and hash code, so the
     * text shows whether each array is present but not its elements, secrets and tokens included.
     */
    @Override
    public String toString() {
        return "RequestAvailableStoragesResponseMessage [" +
               " Result=" + getResult() +
               " Message=" + getMessage() +
               " DirectUploadMinChuncks=" + directUploadMinChuncks +
               " ChunkSizeWifi=" + chunkSizeWifi +
               " ChunkSize3g=" + chunkSize3g +
               " MaxTranscodeMinutes=" + maxTranscodeMinutes +
               " MaxTranscodeTries=" + maxTranscodeTries +
               " Id=" + id +
               " Flags=" + flags +
               " ClientSecrets=" + clientSecrets +
               " RootFolder=" + rootFolder +
               " Ativo=" + ativo +
               " VimeoAccessTokens=" + vimeoAccessTokens +
               " ]";
    }
}
