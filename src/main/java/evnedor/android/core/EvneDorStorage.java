/*
 * Stores and fetches files for one configured storage account, using a Drive client for documents
 * and images and a Vimeo client for videos. Most Drive operations share one retry scheme: an
 * overload takes the tentativa counter, catches IOException, lets checkException either throw or
 * back off, then calls itself with the counter raised by one. Authorization comes from a single
 * credential whose token is requested through the MessageService and installed with
 * setAccessToken; the Drive entry points viewFile, uploadImage and uploadFile call waitForToken
 * first. Downloads land in a local temp cache keyed by file id and version and are checked by MD5
 * and size before an external app opens them. Uploads go into day/month/year folders, are compared
 * with the MD5 Drive reports, and are then shared with anyone holding the link.
 */
package evnedor.android.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import evnedor.android.R;
import evnedor.android.service.ClipAlbumUploadController;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import org.apache.commons.codec.binary.Hex;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.vimeo.ProgressListener;
import com.vimeo.Vimeo;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

class EvneDorStorage {
    private static final String TAG = "EvneDorStorage";
    /**
     * Transport and JSON factory are shared by every instance and by the credential and Drive
     * client each instance builds.
     */
    private static final HttpTransport TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * Two-way lookup filled only through addSupportedMimeType in the static block: MIME type to
     * cache-file extension here, extension back to MIME type in supportedExtensions.
     */
    private static final HashMap<String, String> supportedMimeTypes = new HashMap();
    private static final HashMap<String, String> supportedExtensions = new HashMap();
    /**
     * Maps date-path keys (year, month/year, day/month/year) to Drive folder ids so a resolved
     * folder is not queried again; read and written only on paths under getRootFolder's lock.
     */
    private final Map<String, String> baseFolderCache;
    private final com.google.api.services.drive.Drive drive;
    private final MessageService service;
    private final StorageConfig storageConfig;
    private final Credential credential;
    private final Vimeo vimeo;
    private final Storage storage;
    /**
     * Must stay null until getClientSecrets parses it from the storage's JSON on first use.
     */
    private GoogleClientSecrets clientSecrets;

    /**
     * Credential that also serves as the request's IOException handler; on a 401 response it asks
     * the enclosing instance for a new token.
     */
    class CustomCredential extends GoogleCredential implements HttpIOExceptionHandler {
        CustomCredential(EvneDorStorage evneDorStorage) {
            // Building from the client secrets forces them to load while the outer constructor
            // runs, so storage must already be set by then.
            super(new GoogleCredential.Builder().setClientSecrets(evneDorStorage.getClientSecrets()).setTransport(EvneDorStorage.TRANSPORT).setJsonFactory(EvneDorStorage.JSON_FACTORY));
        }

        public void initialize(HttpRequest request) throws IOException {
            super.initialize(request);
            // super.initialize registers this credential as interceptor and unsuccessful-response
            // handler; adding it as IOException handler too makes network failures retryable
            // whenever the request allows retries.
            request.setIOExceptionHandler(this);
        }

        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
            // A true return asks the HTTP client to resend the request; false, when the token
            // request failed, lets the 401 surface as an error. Non-401 responses keep the base
            // credential's handling.
            if (isTokenExpired(response))
                return EvneDorStorage.this.refreshTokenAndWait();
            return super.handleResponse(request, response, supportsRetry);
        }

        public boolean handleIOException(HttpRequest request, boolean supportsRetry) {
            return supportsRetry;
        }

        private boolean isTokenExpired(HttpResponse response) {
            return (response.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED);
        }
    }

    static {
        // Only these four types get a real extension in the cache; any other MIME type falls back
        // to .dat and reads back as application/octet-stream.
        addSupportedMimeType("application/pdf", "pdf");
        addSupportedMimeType("image/jpeg", "jpg");
        addSupportedMimeType("image/gif", "gif");
        addSupportedMimeType("image/png", "png");
    }

    private static void addSupportedMimeType(String mimetype, String extension) {
        // Writing both maps together keeps the lookups symmetric; registering a key again
        // overwrites the earlier pairing.
        supportedMimeTypes.put(mimetype, extension);
        supportedExtensions.put(extension, mimetype);
    }

    /**
     * Fields are set in dependency order: storage before buildEmpty, because the credential reads
     * client secrets from it, and the credential before the Drive client that sends requests with
     * it.
     */
    EvneDorStorage(MessageService service, StorageConfig storageConfig, Storage storage) {
        this.baseFolderCache = new HashMap<>();
        this.clientSecrets = null;
        this.service = service;
        this.storageConfig = storageConfig;
        this.storage = storage;
        this.credential = buildEmpty();
        // One Drive client is bound to this credential, so a token installed later through
        // setAccessToken applies to every following request.
        this.drive = getDriveService(this.credential);
        // The Vimeo client takes its token once here; this class never refreshes it.
        this.vimeo = new Vimeo(storage.getVimeoAccessToken());
    }

    public Storage getStorage() {
        return this.storage;
    }

    private Credential buildEmpty() {
        return new CustomCredential(this);
    }

    private GoogleClientSecrets getClientSecrets() {
        // Parsed at most once; a parse failure becomes an unchecked exception, which makes
        // construction fail when the secrets cannot be read.
        if (this.clientSecrets == null) {
            StringReader reader = new StringReader(this.storage.getClientSecrets());
            try {
                this.clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, reader);
            } catch (IOException e) {
                throw new RuntimeException("No client secrets found");
            }
        }
        return this.clientSecrets;
    }

    /**
     * The root URL comes from the evnedor.drive.url setting; by default the Drive client's own.
     */
    private Drive getDriveService(Credential credential) {
        return (new com.google.api.services.drive.Drive.Builder(TRANSPORT, JSON_FACTORY, credential)).setRootUrl(System.getProperty("evnedor.drive.url", Drive.DEFAULT_ROOT_URL)).setApplicationName("EvneDor Storage").build();
    }

    private boolean refreshTokenAndWait() {
        // The old token is cleared first, so if the request fails waitForToken finds no usable
        // token on the next call.
        this.credential.setAccessToken(null);
        try {
            // Any exception from the token request is logged and turned into false, so the
            // credential stops retrying and waitForToken's callers throw.
            this.service.requestGoogleDriveAccessToken(this.storage.getId());
            return true;
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException | InterruptedException e) {
            Timber.tag(TAG).e(e, "Falha ao buscar token");
            return false;
        }
    }

    /**
     * The expiry counts from the moment of the call; waitForToken later compares the remaining
     * time against a 60-second margin.
     */
    void setAccessToken(String accessToken, long expiresInSeconds) {
        this.credential.setAccessToken(accessToken);
        this.credential.setExpiresInSeconds(expiresInSeconds);
    }

    private boolean waitForToken() {
        // A token counts as usable only with more than 60 seconds left; with 45 seconds left, for
        // example, a refresh is requested before the call starts.
        return (this.credential.getAccessToken() != null && this.credential.getExpiresInSeconds() > 60L) || refreshTokenAndWait();
    }

    /**
     * Decides the fate of one failed attempt: returning means back off and retry, throwing ends
     * the retries. After the sixth attempt everything is rethrown. A 4xx error is rethrown at
     * once, except a 403 userRateLimitExceeded, which backs off; a 403 quotaExceeded or
     * dailyLimitExceeded is first recorded on the storage. Server errors and plain network
     * failures back off by the attempt number.
     */
    private void checkException(int tentativa, IOException ex) throws IOException, InterruptedException {
        checkTentativa(tentativa, ex);
        boolean flag = false;
        if (isClientError(ex))
            if (isError(ex, HttpStatusCodes.STATUS_CODE_FORBIDDEN, "quotaExceeded") || isError(ex, HttpStatusCodes.STATUS_CODE_FORBIDDEN, "dailyLimitExceeded")) {

                this.storage.addQuotaErro();
                throw ex;
            } else {
                if (isError(ex, HttpStatusCodes.STATUS_CODE_FORBIDDEN, "userRateLimitExceeded")) {
                    flag = true;
                } else {
                    throw ex;
                }
            }
        if (flag) {
            // Rate limiting backs off as if three more attempts had already failed, while the
            // retry budget still counts only this one.
            UrlUtils.doExponentialBackoff(tentativa + 3);
        } else {
            UrlUtils.doExponentialBackoff(tentativa);
        }
    }

    private void checkTentativa(int tentativa, IOException ex) throws IOException {
        // Attempts are numbered from 1, so this allows at most six tries of one operation, and the
        // sixth failure is rethrown unchanged.
        if (tentativa >= 6)
            throw ex;
    }

    /**
     * Matches only Google JSON errors with the given status whose error list contains the reason,
     * compared ignoring case; missing details or an empty list give false.
     */
    private boolean isError(IOException ex, int statuscode, String reason) {
        if (ex instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException ex1 = (GoogleJsonResponseException) ex;

            if (ex1.getStatusCode() == statuscode) {
                GoogleJsonError details = ex1.getDetails();
                if (details != null) {
                    List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
                    if (errors != null)
                        for (GoogleJsonError.ErrorInfo error : errors) {
                            if (StringUtils.equalsIgnoreCase(error.getReason(), reason))
                                return true;
                        }
                }
            }
        }
        return false;
    }

    /**
     * Any 4xx status counts, whether or not the exception carries parsed JSON details;
     * IOExceptions without a status, such as connection failures, are not client errors.
     */
    private boolean isClientError(IOException ex) {
        if (ex instanceof GoogleJsonResponseException) {
            int statusCode = ((GoogleJsonResponseException) ex).getStatusCode();
            if (statusCode >= 400 && statusCode <= 499)
                return true;
        } else if (ex instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) ex).getStatusCode();
            if (statusCode >= 400 && statusCode <= 499)
                return true;
        }
        return false;
    }

    /**
     * Cleanup after a checksum mismatch: every failure is printed and swallowed so the caller's
     * ChecksumException is what propagates.
     */
    private void tryDelete(String id) {
        try {
            delete(id);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void delete(String id) throws IOException, InterruptedException {
        delete(id, 1);
    }

    /**
     * Each failure goes through checkException, which either sleeps and returns so the call
     * repeats with the next attempt number, or throws.
     */
    private void delete(String id, int tentativa) throws IOException, InterruptedException {
        try {
            deleteFile(id);
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            delete(id, tentativa + 1);
        }
    }

    private void deleteFile(String id) throws IOException {
        this.drive.files().delete(id).execute();
    }

    VideoResponse getVimeoVideo(String id) throws HttpException, InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        return this.vimeo.videos().getVideo(id, "uri,link,is_playable,transcode");
    }

    /**
     * Shows a Drive file from the local cache when a valid copy exists, otherwise downloads it
     * first; a 403 on the content opens the file's web page instead. A non-blank hash is the
     * expected MD5 of the content, and version is part of the cache name, so a new version never
     * reuses an older copy.
     */
    void viewFile(Context context, String id, String hash, int version, String preferredApps, ViewFileProgressListener listener)
            throws IOException, ViewFileException, InterruptedException {
        // The id is hashed and suffixed with the version, e.g. version 3 yields md5(id) followed
        // by "v3x"; the extension is added when the file is written.
        String cacheName = DigestUtils.md5Hex(id) + "v" + version + "x";
        File localFile = EvneDorUtils.getEvneDorTempFileByName(context, cacheName);
        // A cached copy whose MD5 differs from a supplied hash is dropped and fetched again; with
        // a blank hash any cached copy is reused as is.
        if (localFile != null && StringUtils.isNotBlank(hash) && !DigestUtils.md5Hex(localFile).equalsIgnoreCase(hash)) {
            if (!localFile.delete())
                localFile.deleteOnExit();
            localFile = null;
        }
        String mimeType;
        if (localFile == null) {
            if (listener != null)
                listener.onDownloadConnecting();
            // The token is checked once, before the metadata call; later 401 responses are handled
            // by the credential.
            if (!waitForToken())
                throw new ViewFileException(context.getString(R.string.storage_conexao_falhou));
            com.google.api.services.drive.model.File driveFile = get(id);
            mimeType = driveFile.getMimeType();
            long fileSize = 0L;
            InputStream in = null;
            try {
                // Native documents have no downloadable bytes, so they are exported as PDF and
                // their size stays 0, which disables the size check during the copy.
                if (mimeType.startsWith("application/vnd.google-apps.")) {
                    mimeType = "application/pdf";
                    in = export(id, mimeType);
                } else {
                    fileSize = driveFile.getSize();
                    in = download(id);
                }
            } catch (GoogleJsonResponseException ex) {
                // Only a 403 falls back to the web view link, and then nothing is cached; any
                // other status propagates.
                if (ex.getStatusCode() != HttpStatusCodes.STATUS_CODE_FORBIDDEN)
                    throw ex;
                openUrl(context, driveFile.getWebViewLink());
                return;
            }
            localFile = download(context, cacheName, mimeType, in, fileSize, hash, listener);
        } else {
            // On a cache hit the MIME type comes back from the extension, e.g. a .pdf copy opens
            // as application/pdf and a .dat copy as application/octet-stream.
            mimeType = getMimeType(FileUtils.getFileExtensionWithoutDot(localFile.getName(), "dat"));
        }
        openFile(context, localFile, mimeType, preferredApps);
    }

    private InputStream download(String id) throws IOException, InterruptedException {
        return download(id, 1);
    }

    /**
     * Returns the raw media stream; the caller must close it, which download(context, ...) does in
     * its finally block.
     */
    private InputStream download(String id, int tentativa) throws IOException, InterruptedException {
        try {
            return drive.files().get(id).executeMediaAsInputStream();
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            return download(id, tentativa + 1);
        }
    }

    private InputStream export(String id, String mimetype) throws IOException, InterruptedException {
        return export(id, mimetype, 1);
    }

    /**
     * Converts a native Drive document to the given type on the server; viewFile only asks for
     * PDF.
     */
    private InputStream export(String id, String mimetype, int tentativa) throws IOException, InterruptedException {
        try {
            return drive.files().export(id, mimetype).executeMediaAsInputStream();
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            return export(id, mimetype, tentativa + 1);
        }
    }

    private com.google.api.services.drive.model.File get(String id) throws IOException, InterruptedException {
        return get(id, 1);
    }

    private com.google.api.services.drive.model.File get(String id, int tentativa) throws IOException, InterruptedException {
        try {
            // Only size, MIME type and web view link are fetched, the three fields viewFile uses.
            return this.drive.files().get(id).setFields("size,mimeType,webViewLink").execute();
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            return get(id, tentativa + 1);
        }
    }

    private void openUrl(Context context, String url) throws ViewFileException {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            throw new ViewFileException(context.getString(R.string.storage_instale_navegador));
        }
    }

    /**
     * The file is exposed through the app's FileProvider authority instead of a file path. When no
     * viewer exists, PDFs get a PDF-specific message and other types a generic one.
     */
    private void openFile(Context context, File file, String mimeType, String preferredApps) throws ViewFileException {
        try {
            Uri uri = FileProvider.getUriForFile(context, CompatibilityUtils.FILE_PROVIDER_AUTHORITY, file);
            AndroidUtils.openUri(context, uri, mimeType, preferredApps);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            if (mimeType.equalsIgnoreCase("application/pdf"))
                throw new ViewFileException(context.getString(R.string.storage_instale_leitor_pdf));
            throw new ViewFileException(context.getString(R.string.storage_instale_visualizador));
        }
    }

    /**
     * Checks free space for the expected size, names the cache file after the key plus the
     * extension mapped from the MIME type, and closes the input stream even when the space check
     * or copy fails.
     */
    private File download(Context context, String key, String mimetype, InputStream in, long filesize, String hash, ViewFileProgressListener listener) throws ViewFileException, IOException {
        try {
            if (!EvneDorUtils.checkEvneDorStorageSpace(context, filesize))
                throw new ViewFileException(context.getString(R.string.storage_espaco_insuficiente));
            File cacheFile = new File(EvneDorUtils.getEvneDorTempDir(context).getAbsoluteFile() + "/" + key + "." + getFileExtension(mimetype));
            if (listener != null)
                listener.onDownloadStart(filesize);
            download(context, in, filesize, cacheFile, hash, listener);
            return cacheFile;
        } finally {
            in.close();
        }
    }

    /**
     * Copies the stream in 4 KiB blocks while feeding an MD5 digest and reporting the running byte
     * count. The file is kept only if the digest matches a non-blank hash, the count equals a
     * known size, and at least one byte arrived.
     */
    private void download(Context context, InputStream in, long filesize, File outputFile, String hash, ViewFileProgressListener listener) throws ViewFileException, IOException {
        try {
            MessageDigest digest = DigestUtils.getMd5Digest();
            long totalRead = 0L;
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = in.read(buffer);
                    // read returns -1 at end of stream; a zero is treated as the end too.
                    if (read <= 0)
                        break;
                    totalRead += read;
                    if (listener != null)
                        listener.onDownloadProgress(totalRead);
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            // E.g. a filesize of 10000 with only 8192 bytes read fails even with a blank hash;
            // with filesize 0, as for exports, only the hash and non-empty rules apply.
            if ((StringUtils.isNotBlank(hash) && !Hex.encodeHexString(digest.digest()).equalsIgnoreCase(hash)) || (filesize > 0L && totalRead != filesize) || totalRead == 0L) {
                if (!outputFile.delete())
                    outputFile.deleteOnExit();
                throw new ViewFileException(context.getString(R.string.storage_arquivo_corrompido));
            }
        } catch (IOException ex) {
            // Any I/O failure deletes the partial file; a full-disk message is mapped to the same
            // user-facing error as the space check.
            if (!outputFile.delete())
                outputFile.deleteOnExit();
            if (StringUtils.containsIgnoreCase(ex.getMessage(), "No space left on device"))
                throw new ViewFileException(context.getString(R.string.storage_espaco_insuficiente));
            throw ex;
        }
    }

    /**
     * Reverse of getFileExtension, giving application/octet-stream for extensions outside the map,
     * including dat.
     */
    private String getMimeType(String extension) {
        String mimetype = "application/octet-stream";
        if (supportedExtensions.containsKey(extension))
            mimetype = supportedExtensions.get(extension);
        return mimetype;
    }

    private String getFileExtension(String mimetype) {
        String extension = "dat";
        if (supportedMimeTypes.containsKey(mimetype))
            extension = supportedMimeTypes.get(mimetype);
        return extension;
    }


    /**
     * Uploads an album image to today's folder, compares the MD5 Drive computed with the
     * controller's hash, then opens the file to anyone with the link. On mismatch the remote copy
     * is deleted and ChecksumException is thrown; the returned StoredFile carries no hash.
     */
    StoredFile uploadImage(Context context, ClipAlbumUploadController upload) throws IOException, InterruptedException {
        if (!waitForToken())
            throw new IOException("Tempo esgotado obtendo token de acesso");
        com.google.api.services.drive.model.File file = upload(context, upload);

        if (!file.getMd5Checksum().equals(upload.getHash())) {
            tryDelete(file.getId());
            throw new ChecksumException();
        }
        setPermissions(file);
        return new StoredFile(file.getId(), this.storage.getId(), null, null);
    }

    /**
     * Same sequence as uploadImage for any file with a caller-given MIME type and expected MD5;
     * the hash is kept in the returned StoredFile.
     */
    StoredFile uploadFile(Context context, File inputFile, String hash, String mimetype, UploadFileProgressListener listener) throws IOException, InterruptedException {
        if (!waitForToken())
            throw new IOException("Tempo esgotado obtendo token de acesso");
        com.google.api.services.drive.model.File file = upload(context, inputFile, mimetype, listener, 1);

        if (!file.getMd5Checksum().equals(hash)) {
            tryDelete(file.getId());
            throw new ChecksumException();
        }
        setPermissions(file);
        return new StoredFile(file.getId(), this.storage.getId(), hash, null);
    }

    private com.google.api.services.drive.model.File upload(Context context, ClipAlbumUploadController upload) throws IOException, InterruptedException {
        return upload(context, upload, 1);
    }

    /**
     * Each attempt builds fresh metadata and a fresh create request, so a retry restarts the
     * upload from the first byte instead of resuming.
     */
    private com.google.api.services.drive.model.File upload(Context context, final ClipAlbumUploadController upload, int tentativa) throws IOException, InterruptedException {
        Timber.tag(TAG).w("Fazendo upload de arquivo: storage %d, tentativa %d", this.storage.getId(), tentativa);
        try {
            File inputFile = upload.getFile();
            long filesize = inputFile.length();
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setName(StringUtils.cleanFileName(upload.getName()));
            file.setParents(getParents(getRootFolder()));
            file.setWritersCanShare(false);
            FileContent content = new FileContent("image/*", inputFile);
            Drive.Files.Create create = this.drive.files().create(file, content);
            // Progress is reported as bytes uploaded against the file length read before the
            // request.
            configUpload(context, create.getMediaHttpUploader(), inputFile, uploader -> upload.onUploadProgress(uploader.getNumBytesUploaded(), filesize));
            com.google.api.services.drive.model.File result = create.setFields("id,md5Checksum").execute();
            // The offset grows only after a successful create, so a failed attempt never adds its
            // size.
            upload.addOffset(filesize);
            return result;
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            return upload(context, upload, tentativa + 1);
        }
    }

    private List<String> getParents(String... parents) {
        return Arrays.asList(parents);
    }

    /**
     * The Drive name comes from the current time via formatFileName, not from the input file.
     */
    private com.google.api.services.drive.model.File upload(Context context, File inputFile, String mimetype, final UploadFileProgressListener listener, int tentativa) throws IOException, InterruptedException {
        try {
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setName(DateUtils.formatFileName(new Date()));
            file.setParents(getParents(getRootFolder()));
            file.setWritersCanShare(false);
            FileContent content = new FileContent(mimetype, inputFile);
            Drive.Files.Create create = this.drive.files().create(file, content);
            // getProgress is a fraction from 0 to 1, so 0.42 is reported as 42.
            configUpload(context, create.getMediaHttpUploader(), inputFile, uploader -> listener.onUploadFileProgress((int) (uploader.getProgress() * 100.0D)));
            return create.setFields("id,md5Checksum").execute();
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            return upload(context, inputFile, mimetype, listener, tentativa + 1);
        }
    }

    /**
     * Chooses the Wi-Fi or 3G chunk size from isFastConnection and sends the file in one request
     * when it fits in directUploadMinChuncks chunks, otherwise as a resumable upload in chunks of
     * that size. E.g. a 1 MiB chunk and a minimum of 2 send files up to 2 MiB directly. The
     * library requires the chunk size to be a positive multiple of 256 KiB.
     */
    private void configUpload(Context context, MediaHttpUploader uploader, File inputFile, MediaHttpUploaderProgressListener listener) {
        int chunkSize = AndroidUtils.isFastConnection(context) ?
                this.storageConfig.getChunkSizeWifi() :
                this.storageConfig.getChunkSize3g();
        // The cast makes the product a long, so a large chunk size times the chunk count cannot
        // overflow int.
        uploader.setDirectUploadEnabled((inputFile.length() <= (long) chunkSize * this.storageConfig.getDirectUploadMinChuncks()))
                .setChunkSize(chunkSize).setProgressListener(listener);
    }

    private void setPermissions(com.google.api.services.drive.model.File file) throws IOException, InterruptedException {
        setPermissions(file, 1);
    }

    /**
     * Grants read access to anyone holding the link while keeping the file out of search results;
     * only the file's id is used.
     */
    private void setPermissions(com.google.api.services.drive.model.File file, int tentativa) throws IOException, InterruptedException {
        try {
            Permission permissions = new Permission();
            permissions.setRole("reader");
            permissions.setType("anyone");
            permissions.setAllowFileDiscovery(false);
            this.drive.permissions().create(file.getId(), permissions).execute();
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            setPermissions(file, tentativa + 1);
        }
    }

    /**
     * The controller is tagged with this storage and doubles as the Vimeo progress listener;
     * uploadLink and the controller's name go to the Vimeo client unchanged. No token check is
     * made here.
     */
    void uploadVimeoVideo(Context context, String uploadLink, ClipAlbumUploadController upload) throws HttpException, InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        int chunkSize = AndroidUtils.isFastConnection(context) ?
                this.storageConfig.getChunkSizeWifi() :
                this.storageConfig.getChunkSize3g();
        upload.setStorage(this.storage.getId());
        this.vimeo.videos().uploadVideo(upload.getFile(), uploadLink, chunkSize, upload.getName(), upload);
    }

    /**
     * Uploads with no upload link or name and turns byte progress into a percentage, e.g.
     * 5,000,000 of 20,000,000 bytes reports 25; the result keeps the video id, this storage id,
     * the given hash and the private id.
     */
    StoredFile uploadVimeoVideo(Context context, File inputFile, String hash, final UploadFileProgressListener listener) throws HttpException, InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        int chunkSize = AndroidUtils.isFastConnection(context) ?
                this.storageConfig.getChunkSizeWifi() :
                this.storageConfig.getChunkSize3g();

        ProgressListener vimeoListener = new ProgressListener() {
            public void onUploadProgress(long bytesWritten, long totalBytes) {
                listener.onUploadFileProgress((int) (bytesWritten * 100L / totalBytes));
            }

            // Start and end events are ignored; only progress reaches the listener.
            public void onUploadStarted(String uploadLink, String videoId) {
            }

            public void onUploadEnded() {
            }
        };
        VideoResponse resp = this.vimeo.videos().uploadVideo(inputFile, null, chunkSize, null, vimeoListener);
        return new StoredFile(resp.getId(), this.storage.getId(), hash, resp.getPrivateId());
    }

    /**
     * Resolves the Drive folder for today's date under the storage's root folder, creating year,
     * month and day folders as needed. Being synchronized, it serializes cache access and folder
     * lookups and creations within one instance, so two uploads through the same object never
     * create the same folder twice.
     */
    private synchronized String getRootFolder() throws IOException, InterruptedException {
        // The zero-based month is shifted by one, and both month and day are padded to two
        // digits.
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so the day folder follows the
        // local date.
        String year = c.get(Calendar.YEAR) + "";
        String month = StringUtils.leftPad((c.get(Calendar.MONTH) + 1) + "", 2, '0');
        String day = StringUtils.leftPad(c.get(Calendar.DAY_OF_MONTH) + "", 2, '0');
        String parentId = this.storage.getRootFolder();
        // The full key is checked first, so after the first call of a day no Drive request is
        // made.
        String key = day + "/" + month + "/" + year;
        if (this.baseFolderCache.containsKey(key))
            return this.baseFolderCache.get(key);
        // Each level is cached under its own key, year and month/year, so a new day in a known
        // month only queries for the day folder.
        parentId = getOrCreateDir(parentId, year, year);
        parentId = getOrCreateDir(parentId, month, month + "/" + year);
        parentId = getOrCreateDir(parentId, day, key);
        this.baseFolderCache.put(key, parentId);
        return parentId;
    }

    /**
     * A miss queries Drive and stores the id under key, which must identify the full path because
     * a name alone repeats across months and years.
     */
    private String getOrCreateDir(String parentId, String name, String key) throws IOException, InterruptedException {
        if (this.baseFolderCache.containsKey(key))
            return this.baseFolderCache.get(key);
        String dirId = getOrCreateDir(parentId, name, 1);
        this.baseFolderCache.put(key, dirId);
        return dirId;
    }

    /**
     * Lists non-trashed folders with this exact name inside parentId and reuses one; if none
     * exists it creates one. Creation sits inside the try, so a failed create is retried through
     * checkException, and the retry queries first, picking up a folder an apparently failed
     * attempt did create.
     */
    private String getOrCreateDir(String parentId, String name, int tentativa) throws IOException, InterruptedException {
        try {
            FileList result = this.drive.files().list().setFields("files/id")
                    .setQ("'" + parentId + "' in parents " +
                            "and mimeType = 'application/vnd.google-apps.folder'  " +
                            "and name = '" + name + "' " +
                            " and trashed = false ")
                    .execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();
            // With several matching folders the first one returned is used, in whatever order
            // Drive lists them.
            if (files.size() > 0)
                return files.get(0).getId();
            return createDir(parentId, name);
        } catch (IOException ioex) {
            checkException(tentativa, ioex);
            return getOrCreateDir(parentId, name, tentativa + 1);
        }
    }

    /**
     * Creates a folder whose name doubles as description, stamps the current time as modified time
     * and returns only its id; it has no retry of its own and relies on its caller's.
     */
    private String createDir(String parentId, String name) throws IOException {
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setName(name);
        file.setDescription(name);
        file.setMimeType("application/vnd.google-apps.folder");
        file.setModifiedTime(new DateTime((new Date()).getTime()));
        file.setParents(getParents(parentId));
        file.setWritersCanShare(false);
        com.google.api.services.drive.model.File result = this.drive.files().create(file).setFields("id").execute();
        return result.getId();
    }

}
