package evnedor.android.service;

import evnedor.android.R;
import evnedor.android.core.StorageConfig;
import evnedor.android.core.StoredFile;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipAlbumStatus;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vimeo.enums.TranscodeStatus;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Fila de upload dos arquivos dos clips enviados: imagens para o Google Drive e vídeos para o
 * Vimeo, acompanhando a conversão dos vídeos. Quando todos os arquivos de um clip terminam (ou um
 * falha de vez) o MessageService é avisado e posta o clip de novo.
 */
public class UploadManager extends Thread {

    private static final String TAG = "UploadManager";
    /**
     * Espera entre passagens enquanto há clips na fila (vídeos em conversão ou falhas a repetir).
     */
    private static final long ESPERA = 30000L;
    private static final int MAX_TENTATIVAS = 5;

    private final MessageService service;
    private final LinkedHashMap<Long, ClipEnviado> fila = new LinkedHashMap<>();
    private final HashMap<Long, Integer> falhas = new HashMap<>();
    private final Object lock = new Object();
    private boolean acordar = false;
    private volatile boolean parado = false;

    UploadManager(MessageService service) {
        this.service = service;
    }

    /**
     * Um clip que já está na fila não é incluído de novo.
     */
    void upload(ClipEnviado clip) {
        synchronized (lock) {
            if (!fila.containsKey(clip.getId())) {
                fila.put(clip.getId(), clip);
            }
            acordar = true;
            lock.notify();
        }
    }

    boolean isQueueNotEmpty() {
        synchronized (lock) {
            return !fila.isEmpty();
        }
    }

    void wakeUp() {
        synchronized (lock) {
            acordar = true;
            lock.notify();
        }
    }

    @Override
    public void interrupt() {
        parado = true;
        super.interrupt();
    }

    @Override
    public void run() {
        try {
            // Uploads que ficaram pendentes de uma execução anterior do serviço
            for (ClipEnviado clip : DatabaseHandler.getInstance(service).listClipEnviadoUploadPendente()) {
                upload(clip);
            }
            while (!parado) {
                List<ClipEnviado> clips;
                synchronized (lock) {
                    clips = new ArrayList<>(fila.values());
                }
                for (ClipEnviado clip : clips) {
                    if (parado) {
                        break;
                    }
                    if (processaClip(clip)) {
                        synchronized (lock) {
                            fila.remove(clip.getId());
                        }
                        falhas.remove(clip.getId());
                    }
                }
                synchronized (lock) {
                    if (!acordar && !parado) {
                        lock.wait(fila.isEmpty() ? 0 : ESPERA);
                    }
                    acordar = false;
                }
            }
        } catch (InterruptedException e) {
            Timber.tag(TAG).w("UploadManager encerrado");
        }
    }

    /**
     * Uma passagem pelos arquivos do clip. Retorna true quando o clip sai da fila: todos os
     * arquivos finalizados ou um erro permanente.
     */
    private boolean processaClip(ClipEnviado clip) {
        DatabaseHandler db = DatabaseHandler.getInstance(service);
        List<ClipAlbum> albuns = db.listAlbum(clip.getId());
        ClipAlbum atual = null;
        try {
            ClipAlbumUploadController controller = new ClipAlbumUploadController(service, clip, albuns);
            for (ClipAlbum album : albuns) {
                if (parado) {
                    return false;
                }
                atual = album;
                String erro = null;
                if (album.getStatus() == ClipAlbumStatus.AGUARDANDO_UPLOAD) {
                    erro = enviaArquivo(db, album, controller);
                } else if (album.getStatus() == ClipAlbumStatus.AGUARDANDO_PROCESSAMENTO) {
                    erro = verificaProcessamento(db, album);
                }
                if (erro != null) {
                    return erroPermanente(db, clip, album, erro);
                }
            }
        } catch (Throwable t) {
            Timber.tag(TAG).e(t, "Falha no upload do clip %d", clip.getId());
            // Sem conexão com o servidor a falha não conta: o upload espera a rede voltar.
            if (service.isConnected()) {
                Integer anteriores = falhas.get(clip.getId());
                int tentativas = (anteriores == null ? 0 : anteriores) + 1;
                falhas.put(clip.getId(), tentativas);
                if (tentativas >= MAX_TENTATIVAS) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                    return erroPermanente(db, clip, atual, StringUtils.isNotBlank(t.getMessage()) ? t.getMessage() : service.getString(R.string.falha_upload));
                }
            }
            return false;
        }

        boolean processando = false;
        for (ClipAlbum album : albuns) {
            if (album.getStatus() == ClipAlbumStatus.AGUARDANDO_UPLOAD) {
                // vídeo a reenviar depois de uma conversão que falhou
                return false;
            }
            if (album.getStatus() == ClipAlbumStatus.AGUARDANDO_PROCESSAMENTO) {
                processando = true;
            }
        }
        if (processando) {
            // Arquivos enviados, vídeos ainda em conversão: o clip é postado com esse estado uma vez
            if (clip.getStatus() != ClipStatus.AGUARDANDO_PROCESSAMENTO) {
                clip.setStatus(ClipStatus.AGUARDANDO_PROCESSAMENTO);
                db.updateClipEnviadoStatus(clip);
                service.onUploadClipComplete(clip);
            }
            return false;
        }
        clip.setStatus(ClipStatus.POSTADO);
        db.updateClipEnviadoStatus(clip);
        service.onUploadComplete(clip);
        return true;
    }

    /**
     * Envia um arquivo. Retorna o motivo de um erro permanente, ou null; falhas que podem passar
     * (rede, servidor) saem como exceção.
     */
    private String enviaArquivo(DatabaseHandler db, ClipAlbum album, ClipAlbumUploadController controller) throws Throwable {
        File arquivo = album.getArquivo() == null ? null : new File(album.getArquivo());
        if (arquivo == null || !arquivo.exists()) {
            return service.getString(R.string.falha_lendo_arquivo);
        }
        long tamanho = arquivo.length();
        controller.setAlbum(album);
        if (album.getType() == ClipAlbumType.IMAGEM) {
            StoredFile storedFile = service.storage.uploadImage(service, controller);
            album.setGdocId(storedFile.getGDocId());
            album.setStorage(storedFile.getStorage());
            album.setStatus(ClipAlbumStatus.FINALIZADO);
            // a cópia local não é mais necessária
            album.setArquivo(null);
            db.updateClipAlbumStatusGDocIdArquivo(album);
        } else if (album.getType() == ClipAlbumType.VIDEO) {
            // Um vídeo com o mesmo hash já enviado antes é reaproveitado, sem novo upload
            StoredFile storedFile = album.getGdocId() == null ? service.getVideoId(album.getHash(), ClipType.VIMEO_VIDEO) : null;
            if (storedFile != null) {
                album.setGdocId(storedFile.getGDocId());
                album.setStorage(storedFile.getStorage());
                album.setVimeoPrivateId(storedFile.getVimeoPrivateId());
                album.setStatus(ClipAlbumStatus.FINALIZADO);
                album.setArquivo(null);
                db.updateClipAlbumStatusGDocIdArquivo(album);
            } else {
                // id, storage e início da conversão são gravados pelo controller durante o upload
                service.storage.uploadVimeoVideo(service, album, controller);
                album.setStatus(ClipAlbumStatus.AGUARDANDO_PROCESSAMENTO);
                db.updateClipAlbumStatus(album);
            }
            controller.addOffset(tamanho);
        } else {
            return service.getString(R.string.tipo_arquivo_nao_suportado);
        }
        return null;
    }

    /**
     * Situação da conversão de um vídeo enviado. Uma conversão com erro, ou que passa do tempo
     * máximo, reenvia o arquivo até o número máximo de tentativas; depois disso é erro permanente.
     */
    private String verificaProcessamento(DatabaseHandler db, ClipAlbum album) throws Throwable {
        VideoResponse video = service.storage.getVimeoVideo(service, album.getStorage(), album.getGdocId());
        if (video == null) {
            return service.getString(R.string.video_nao_encontrado);
        }
        TranscodeStatus status = video.getTranscode().getStatus();
        if (status == TranscodeStatus.COMPLETE && video.isPlayable()) {
            album.setStatus(ClipAlbumStatus.FINALIZADO);
            album.setArquivo(null);
            db.updateClipAlbumStatusArquivo(album);
            return null;
        }
        StorageConfig config = service.storage.getStorageConfig();
        boolean falhou = status == TranscodeStatus.ERROR
                || (album.getTranscodeStart() != null && DateUtils.expired(album.getTranscodeStart(), Calendar.MINUTE, config.getMaxTranscodeMinutes()));
        if (!falhou) {
            return null;
        }
        if (album.getTranscodeCount() < config.getMaxTranscodeTries()) {
            Timber.tag(TAG).w("Conversão do vídeo %s falhou, reenviando", album.getGdocId());
            album.setStatus(ClipAlbumStatus.AGUARDANDO_UPLOAD);
            db.updateClipAlbumStatus(album);
            return null;
        }
        return "Conversão falhou";
    }

    private boolean erroPermanente(DatabaseHandler db, ClipEnviado clip, ClipAlbum album, String motivo) {
        if (album != null) {
            album.setStatus(ClipAlbumStatus.ERRO_UPLOAD);
            db.updateClipAlbumStatus(album);
        }
        clip.setStatus(ClipStatus.ERRO_UPLOAD);
        clip.setMotivo(motivo);
        db.updateClipEnviadoStatusMotivo(clip);
        service.onUploadPermanentError(clip);
        return true;
    }
}
