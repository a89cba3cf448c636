package evnedor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.WebServerInfo;
import evnedor.android.data.ClipAlbum;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Base activity that binds to the message service and gives subclasses progress dialogs, alerts
 * and checks on files picked or photographed for a clip; most helpers post UI work with
 * runOnUiThread so worker threads can call them.
 */
public abstract class EvneDorActivity extends Activity {

    /**
     * tempo limite para verificação da conexão com o serviço
     */
    private final static long CONNECTION_TIMEOUT = 60 * 1000; // 1 minuto

    /**
     * Controle para bloquear acesso compartilhado
     */
    final Object progressLock = new Object();

    /**
     * Acesso as configurações de preferência
     */
    SharedPreferences preferences;

    /**
     * Conexão com o serviço de mensagens
     */
    EvneDorServiceConnection service;

    /**
     * Gerencia de eventos de progresso de atualização
     */
    ProgressDialog progress;

    /**
     * Indica se operação foi cancelada pelo usuário
     */
    volatile boolean progressCanceled;

    /**
     * Informações para URI do servidor WEB
     */
    WebServerInfo webServerInfo;

    /**
     * Indica se o serviço de mensagens está vinculado
     */
    private boolean mIsBound;

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first because Crashlytics setup reads them.
        preferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        EvneDorUtils.configureCrashlytics(preferences);
        webServerInfo = WebServerInfo.getInstance(this);
        // The service is started before binding, and onResume starts it again each time the
        // activity returns.
        MessageService.startService(this);
        service = new EvneDorServiceConnection();
        doBindService();
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        MessageService.startService(this);
    }

    /**
     * Efetua o vinculo com serviço
     */
    private void doBindService() {
        // mIsBound is set whatever bindService returns; doUnbindService relies on it so
        // unbindService runs at most once per bind.
        bindService(new Intent(this, MessageService.class), service, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Desfaz o vinculo com o serviço
     */
    private void doUnbindService() {
        if (mIsBound) {
            unbindService(service);
            mIsBound = false;
        }
    }

    /**
     * Cria mostrador de progresso na thread UI
     * @param msg Mensagem
     * @param indeterminate Se <b>true</b> indica um progresso interminedo.
     * @param cancelable Se <b>true</b> indica que pode ser cancelado pelo usuário.
     */
    void createProgressOnThread(final String msg, final boolean indeterminate, final boolean cancelable) {
        runOnUiThread(() -> createProgress(msg, indeterminate, cancelable));
    }

    /**
     * Cria mostrador de progresso
     * @param msg Mensagem
     */
    void createProgress(final String msg) {
        createProgress(msg, true, true);
    }

    /**
     * Cria mostrador de progresso
     * @param msg Mensagem
     * @param indeterminate Se <b>true</b> indica um progresso interminedo.
     * @param cancelable Se <b>true</b> indica que pode ser cancelado pelo usuário.
     */
    void createProgress(final String msg, final boolean indeterminate, final boolean cancelable) {
        // progressLock is shared with the cancel listener, dismissProgress and setProgressValue,
        // so progress is never swapped while another thread reads it. This builds a dialog, so it
        // runs on the UI thread; createProgressOnThread is for other threads.
        synchronized (progressLock) {
            // Each new dialog clears the cancel flag left by a previous one.
            progressCanceled = false;
            progress = new ProgressDialog(this);
            progress.setMessage(msg);
            progress.setIndeterminate(indeterminate);
            progress.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
            progress.setCancelable(cancelable);
            if (cancelable) {
                // Clearing progress on cancel turns later setProgressValue and dismissProgress
                // calls into no-ops.
                progress.setOnCancelListener(dialog -> {
                    synchronized (progressLock) {
                        progressCanceled = true;
                        progress = null;
                    }
                });
            }
            progress.setProgress(0);
            progress.setMax(100);
            progress.show();
        }
    }

    /**
     * Efetua a retirada do mostrador de progresso na thread UI
     */
    void dismissProgressOnThread() {
        runOnUiThread(this::dismissProgress);
    }

    /**
     * Efetua a retirada do mostrador de progresso
     */
    void dismissProgress() {
        try {
            synchronized (progressLock) {
                // The null check makes a second dismissal, or one after a user cancel, harmless.
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Atualiza o valor do mostrador de progresso
     * @param value Novo valor
     */
    void setProgressValue(final int value) {
        runOnUiThread(() -> {
            synchronized (progressLock) {
                // Updates after a cancel or dismissal find progress null and are dropped.
                if (progress != null) {
                    progress.setProgress(value);
                }
            }
        });
    }

    /**
     * Mostra alerta de aviso
     * @param message Mensagem
     */
    void showDialog(final String message) {
        showDialog(message, false, null);
    }

    /**
     * Mostra alerta de aviso
     * @param message Mensagem
     */
    void showDialogCentralized(final String message) {
        showDialog(message, true, null);
    }

    /**
     * Mostra alerta de aviso
     * @param message Mensagem
     * @param listener {@link DialogInterface.OnCancelListener} Listener
     */
    void showDialog(final String message, DialogInterface.OnCancelListener listener) {
        showDialog(message, false, listener);
    }

    /**
     * Mostra alerta de aviso
     * @param message Mensagem
     * @param centralized Se <b>true</b> indica que texto sera centralizado
     * @param listener {@link DialogInterface.OnCancelListener} Listener
     */
    void showDialog(final String message, final boolean centralized, DialogInterface.OnCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The cancelable flag and listener are set only when a listener is given; otherwise the
        // builder defaults apply.
        if (listener != null) {
            builder.setCancelable(true);
            builder.setOnCancelListener(listener);
        }
        showDialog(builder, centralized);
    }

    /**
     * Cria e mostra {@link ProgressDialog}
     * @param context           Contexto
     * @param title             Titulo
     * @param message           Mensagem
     * @param cancelListener    Listener
     */
    ProgressDialog showDialog(MainActivity context, String title, String message, DialogInterface.OnCancelListener cancelListener) {
        return ProgressDialog.show(context, title, message, true, true, cancelListener);
    }

    /**
     * Mostra alerta de aviso
     * @param builder Contrutor do alerta
     * @param centralized Se <b>true</b> indica que texto sera centralizado
     */
    private void showDialog(final AlertDialog.Builder builder, final boolean centralized) {
        runOnUiThread(() -> {
            try {
                final AlertDialog dialog = builder.show();
                if (centralized) {
                    // The message view exists only after show(), so the lookup comes after it; a
                    // missing view leaves the default alignment.
                    final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Envia um broadcast para postar clip
     * @param clipId Identificador do clip
     */
    void broadcastPostClip(final long clipId) {
        final Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        // Command 1 carries the clip id in the "id" extra.
        intent.putExtra("cmd", Constants.COMMAND_POST_CLIP);
        intent.putExtra("id", clipId);
        sendBroadcast(intent);
    }

    /**
     * Envia um broadcast para enviar os clips pendentes
     */
    void broadcastEnviaClipsPendentes() {
        final Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        // Command 9 carries no other extra.
        intent.putExtra("cmd", Constants.COMMAND_ENVIA_CLIPS_PENDENTES);
        sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, while the activity is still a valid context.
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Habilita ou desabilita o(s) campo(s)
     * @param enable Indica se para habilitar
     * @param views Lista de campos
     */
    void setEnabled(final boolean enable, final View... views) {
        // An empty list of views does nothing.
        for (final View view : views) {
            view.setEnabled(enable);
        }
    }

    /**
     * Verifica se existe conexão com o serviço
     * @return Se <b>true</b> indica que conexão esta ok.
     * @throws InterruptedException Se a thread for interrompida durante a espera
     */
    boolean verificaConexao() throws InterruptedException {
        final long start = System.currentTimeMillis();
        // Polls every 100 ms until connected, one minute has passed (60 * 1000 = 60000 ms, about
        // 600 checks) or the user cancels the progress dialog; the calling thread is blocked the
        // whole time.
        while (service.isNotConnected() && ((System.currentTimeMillis() - start) < CONNECTION_TIMEOUT) && !progressCanceled) {
            Thread.sleep(100);
        }
        // A cancel returns false with no dialog, since the user chose to stop; the timeout path
        // below dismisses progress and explains instead.
        if (progressCanceled) {
            return false;
        }
        if (service.isNotConnected()) {
            dismissProgressOnThread();
            showDialog(getString(R.string.falha_conexao_tente_novamente), null);
            return false;
        }
        return true;
    }

    /**
     * Efetua o tratamento de erros
     * @param ex {@link Throwable} Exceção
     */
    void showError(final Throwable ex) {
        ex.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(ex);
        // Runtime exceptions other than NullPointerException show their own message under a title;
        // every other throwable gets the generic retry message. Every case is recorded to
        // Crashlytics first.
        if ((ex instanceof RuntimeException) && !(ex instanceof NullPointerException)) {
            runOnUiThread(() -> {
                try {
                    createAlert(this, getString(R.string.erro), ex.getMessage()).show();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            });
        } else {
            showDialog(getString(R.string.falha_generica_tente_novamente), null);
        }
    }

    /**
     * Cria um alerta
     * @param context {@link Context} Contexto
     * @param title Titulo
     * @param message Mensagem
     * @return {@link AlertDialog}
     */
    AlertDialog createAlert(final Context context, final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }

    /**
     * Efetua chamada de aplicativo externo para tratar um determinado tipo de aquivo
     * @param uri           Caminho do arquivo
     * @param mimeType      Mime type do arquivo
     * @param preferredApps Aplicativos preferidos
     */
    void openLink(final Uri uri, final String mimeType, final String preferredApps) {
        try {
            AndroidUtils.openUri(this, uri, mimeType, preferredApps);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
            showDialog(getString(R.string.aplicativo_nao_encontrado));
        }
    }

    /**
     * Adiciona os arquivos selecionados e retorna o tipo de comunicado
     * @param albumList Lista de arquivos do clip
     * @param data      Objeto contendo os arquivos selecionados pelo usuário
     * @param allowPdf  Indica se arquivos PDF são permitidos
     * @return {@link ClipType} Tipo de comunicado
     * @throws IOException Em caso de falha de E/S
     */
    protected ClipType getSelectedFiles(final List<ClipAlbum> albumList, final ClipData data, final boolean allowPdf) throws IOException {
        // The limit is checked against the whole selection before anything is added, so 18 files
        // plus 3 picked (21 > 20) rejects all three and leaves the list unchanged.
        if ((data.getItemCount() + albumList.size()) > Constants.MAX_IMAGES_PER_ALBUM) {
            showFilesLimitAlert();
            return null;
        } else {
            ClipType type = null;
            // Stops at the first file that fails and returns null; files added before it stay in
            // albumList. With no items the loop never runs and null comes back without an alert.
            for (int i = 0; i < data.getItemCount(); i++) {
                type = getSelectedFile(albumList, data.getItemAt(i).getUri(), allowPdf);
                if (type == null) {
                    return null;
                }
            }
            // This is the type worked out for the last file added.
            return type;
        }
    }

    /**
     * Adiciona o arquivo selecionado e retorna o tipo de comunicado
     * @param albumList Lista de arquivos
     * @param uri       URI
     * @param allowPdf  Indica se arquivos PDF são permitidos
     * @return {@link ClipType} Tipo de comunicado
     * @throws IOException Em caso de falha de E/S
     */
    private ClipType getSelectedFile(final List<ClipAlbum> albumList, final Uri uri, final boolean allowPdf) throws IOException {
        String mimeType;
        String displayName;

        try (final Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    final int sizeIdx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                    final int mimeTypeIdx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE);
                    final int displayNameIdx = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    // getColumnIndex gives -1 when the provider lacks a column, and such a file is
                    // reported as unsupported. Only the first row is read.
                    if ((sizeIdx < 0) || (mimeTypeIdx < 0) || (displayNameIdx < 0)) {
                        showFileNotSupportedAlert();
                        return null;
                    } else if (cursor.getLong(sizeIdx) <= 0L) {
                        showFileEmptyAlert();
                        return null;
                    }
                    mimeType = cursor.getString(mimeTypeIdx);
                    displayName = cursor.getString(displayNameIdx);
                } else {
                    showFileNotAccessibleAlert();
                    return null;
                }
            } else {
                showFileNotAccessibleAlert();
                return null;
            }
        }

        if (mimeType.startsWith("image/")) {
            final File tmpFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
            if (normalizeImage(tmpFile, uri)) {
                addFile(albumList, new ClipAlbum(ClipAlbumType.IMAGEM, displayName, tmpFile.getAbsolutePath(), DigestUtils.md5Hex(tmpFile), tmpFile.length()));
                // The type is judged after adding, so more than one entry makes an album. A
                // duplicate is not added, but the list size still counts the entries already
                // there.
                return ((albumList.size() > 1) ? ClipType.GDOC_ALBUM : ClipType.GDOC_IMAGEM);
            } else {
                return null;
            }
        } else if (mimeType.startsWith("video/")) {
            final File tmpFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
            if (copyUriToFile(tmpFile, uri)) {
                addFile(albumList, new ClipAlbum(ClipAlbumType.VIDEO, displayName, tmpFile.getAbsolutePath(), DigestUtils.md5Hex(tmpFile), tmpFile.length()));
                return ((albumList.size() > 1) ? ClipType.GDOC_ALBUM : ClipType.VIMEO_VIDEO);
            } else {
                return null;
            }
        } else if (allowPdf && mimeType.equals("application/pdf")) {
            final File tmpFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
            if (copyUriToFile(tmpFile, uri)) {
                addFile(albumList, new ClipAlbum(null, displayName, tmpFile.getAbsolutePath(), DigestUtils.md5Hex(tmpFile), tmpFile.length()));
                return ((albumList.size() > 1) ? ClipType.GDOC_ALBUM : ClipType.GDOC_PDF);
            } else {
                return null;
            }
        } else {
            showFileNotSupportedAlert();
            return null;
        }
    }

    /**
     * Adiciona o arquivo selecionado ou a foto tirada e retorna o tipo de comunicado
     * @param albumList Lista de arquivos
     * @param data      Objeto contendo informações do arquivo selecionado pelo usuário
     * @param allowPdf  Indica se arquivos PDF são permitidos
     * @param photoFile Foto tirada pela camera
     * @return {@link ClipType} Tipo de comunicado
     * @throws IOException Em caso de falha de E/S
     */
    protected ClipType getSelectedFile(final List<ClipAlbum> albumList, final Intent data, final boolean allowPdf, final File photoFile) throws IOException {
        // Counts the one file about to be added: a list with 20 entries already is rejected.
        if ((albumList.size() + 1) > Constants.MAX_IMAGES_PER_ALBUM) {
            showFilesLimitAlert();
            return null;
        } else if ((data != null) && (data.getData() != null)) {
            return getSelectedFile(albumList, data.getData(), allowPdf);
        } else if (photoFile != null && photoFile.length() != 0) {
            // The type is worked out before the photo is added, so "> 0" here matches the "> 1"
            // used after adding in the URI path.
            final ClipType type = (albumList.size() > 0) ? ClipType.GDOC_ALBUM : ClipType.GDOC_IMAGEM;
            final String displayName = photoFile.getName();
            final File tmpFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
            if (normalizeImage(tmpFile, CompatibilityUtils.getUriFromFile(this, photoFile))) {
                addFile(albumList, new ClipAlbum(ClipAlbumType.IMAGEM, displayName, tmpFile.getAbsolutePath(), DigestUtils.md5Hex(tmpFile), tmpFile.length()));
                return type;
            } else {
                return null;
            }
        } else {
            showFileEmptyAlert();
            return null;
        }
    }

    /**
     * Adiona arquivo na lista de albuns
     * @param albumList Lista de arquivos
     * @param album     Um objeto de imagens
     */
    private void addFile(final List<ClipAlbum> albumList, final ClipAlbum album) {
        if (!contains(albumList, album)) {
            albumList.add(album);
        }
    }

    /**
     * Indica se pedaço de álbum já se encontra na lista de arquivos
     * @param albumList     Lista de arquivos
     * @param compAlbum     Arquivo a ser comparado.
     */
    private boolean contains(final List<ClipAlbum> albumList, final ClipAlbum compAlbum) {
        for (final ClipAlbum album : albumList) {
            // Entries are matched by MD5 of their content, so the same file picked twice, even
            // under another name, is kept only once.
            if (StringUtils.equals(album.getHash(), compAlbum.getHash())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Efetua normalização da imagem
     * @param tmpFile Arquivo temporário a ser gerado
     * @param uri URI da imagem captura
     */
    private boolean normalizeImage(final File tmpFile, final Uri uri) {
        try {
            // Images are rewritten through ImageUtils with 1920 as the size limit rather than
            // copied as is.
            ImageUtils.scaleMaxSize(getContentResolver(), uri, tmpFile, ImageUtils.RESOLUTION_FULL_HD);
            return true;
        } catch (final Throwable e) {
            showError(e);
            return false;
        }
    }

    /**
     * Efetua cópia do arquivo para o diretório temporário
     * @param tmpFile Arquivo temporário a ser gerado
     * @param uri     URI do arquivo a ser copiado
     * @throws IOException Em caso de falha de E/S
     */
    private boolean copyUriToFile(final File tmpFile, final Uri uri) throws IOException {
        final InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) {
            showFileNotAccessibleAlert();
            return false;
        } else {
            try {
                // The size checked is that of the copied data, since a pipe or a cloud document may
                // report no bytes available before reading.
                FileUtils.copyInputStreamToFile(is, tmpFile);
                final long size = tmpFile.length();
                if (size <= 0) {
                    showFileEmptyAlert();
                    return false;
                } else if (size > Constants.MAX_UPLOAD_SIZE) {
                    FileUtils.deleteQuietly(tmpFile);
                    showFileSizeLimitAlert();
                    return false;
                }
            } finally {
                // Closes the stream on every path once it has been opened, including the early
                // returns above.
                is.close();
            }
        }
        return true;
    }

    /**
     * Mostra alerta de arquivo muito grande
     */
    private void showFileSizeLimitAlert() {
        runOnUiThread(() -> {
            try {
                // Removes any progress dialog first so the alert is not left under it; the same
                // order is used by every file alert below.
                dismissProgress();
                createAlert(this, getString(R.string.alerta), getString(R.string.tamanho_arquivo_maior_permitido)).show();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Mostra alerta que a quantidade limite de arquivos foi excedido
     */
    private void showFilesLimitAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(this, getString(R.string.alerta), getString(R.string.numero_maximo_arquivos_excedidos)).show();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Mostra alerta que o arquivo está em branco
     */
    private void showFileEmptyAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(this, getString(R.string.alerta), getString(R.string.arquivo_em_branco)).show();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Mostra alerta que o arquivo não é acessivel
     */
    private void showFileNotAccessibleAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(this, getString(R.string.alerta), getString(R.string.falha_lendo_arquivo)).show();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Mostra alerta que o arquivo não é suportado
     */
    private void showFileNotSupportedAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(this, getString(R.string.alerta), getString(R.string.tipo_arquivo_nao_suportado)).show();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }

}
