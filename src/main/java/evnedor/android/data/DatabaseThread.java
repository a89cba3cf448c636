package evnedor.android.data;

import evnedor.android.core.AppVersion;
import evnedor.android.core.Constants;
import evnedor.android.core.StoredFile;
import evnedor.android.service.ConnectionThread;
import evnedor.android.service.Logger;
import evnedor.android.service.MessageService;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.UsuarioTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import timber.log.Timber;

/**
 * Esvazia as filas do banco de uma versão (uma conexão): confirmações de telefone recebidas por SMS
 * (usuário SMS_SERVER), registros de frequência da catraca e vídeos a informar ao servidor. Roda a
 * cada minuto ou logo após wakeUp().
 */
public class DatabaseThread extends Thread {

    private static final String TAG = "DatabaseThread";
    private static final long INTERVALO = 60000L;

    private final MessageService service;
    private final ConnectionThread connection;
    private final int usuarioTipo;
    private final AppVersion appVersion;

    private final Object lock = new Object();
    private boolean acordar = false;
    private volatile boolean parado = false;

    public DatabaseThread(MessageService service, ConnectionThread connection, int usuarioTipo, AppVersion appVersion) {
        this.service = service;
        this.connection = connection;
        this.usuarioTipo = usuarioTipo;
        this.appVersion = appVersion;
    }

    @Override
    public void run() {
        try {
            while (!parado) {
                try {
                    // As confirmações de cada versão só saem enquanto a conexão dessa versão está
                    // logada.
                    if (UsuarioTipo.SMS_SERVER.match(usuarioTipo) && connection.isLogged()) {
                        enviaConfirmacoes();
                    }
                    // Registros e vídeos são filas únicas, tratadas só pela thread da versão do app.
                    if (appVersion == Constants.APP_VERSION) {
                        enviaRegistros();
                        enviaVideos();
                    }
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                synchronized (lock) {
                    if (!acordar && !parado) {
                        lock.wait(INTERVALO);
                    }
                    acordar = false;
                }
            }
        } catch (InterruptedException e) {
            Timber.tag(TAG).w("DatabaseThread %s encerrada", appVersion);
        }
    }

    /**
     * Cada confirmação é apagada da tabela da versão depois que o servidor a recebe (aceita ou
     * recusada). Uma falha de rede para a fila até a próxima passagem.
     */
    private void enviaConfirmacoes() {
        DatabaseHandler db = DatabaseHandler.getInstance(service);
        List<ConfirmPhoneNumber> confirmacoes;
        if (appVersion == AppVersion.BETA) {
            confirmacoes = db.listConfirmPhoneNumberBeta();
        } else if (appVersion == AppVersion.RELEASE_CANDIDATE) {
            confirmacoes = db.listConfirmPhoneNumberRC();
        } else {
            confirmacoes = db.listConfirmPhoneNumber();
        }
        for (ConfirmPhoneNumber c : confirmacoes) {
            if (parado) {
                return;
            }
            try {
                if (!service.sendConfirmPhone(appVersion, c.getPhone(), c.getToken(), null)) {
                    Logger.error(TAG, appVersion + ": falha ao enviar confirmação de " + c.getPhone(), null);
                    return;
                }
                Logger.warn(TAG, appVersion + ": confirmação enviada " + c.getPhone());
            } catch (RuntimeException e) {
                // O servidor respondeu e recusou: reenviar não muda a resposta.
                Logger.error(TAG, appVersion + ": confirmação de " + c.getPhone() + " recusada: " + e.getMessage(), e);
            }
            deleteConfirmacao(db, c.getCodigo());
        }
    }

    private void deleteConfirmacao(DatabaseHandler db, long codigo) {
        if (appVersion == AppVersion.BETA) {
            db.deleteConfirmPhoneNumberBeta(codigo);
        } else if (appVersion == AppVersion.RELEASE_CANDIDATE) {
            db.deleteConfirmPhoneNumberRC(codigo);
        } else {
            db.deleteConfirmPhoneNumber(codigo);
        }
    }

    private void enviaRegistros() {
        DatabaseHandler db = DatabaseHandler.getInstance(service);
        for (Registro r : db.listRegistros()) {
            if (parado) {
                return;
            }
            try {
                if (!service.sendRegistroFrequencia(r.getAluno(), r.getData(), r.getSentido())) {
                    return;
                }
                db.setRegistroEnviado(r.getId());
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }

    /**
     * Vídeos enviados pela página (VideoController): informa o servidor e remove a linha.
     */
    private void enviaVideos() {
        DatabaseHandler db = DatabaseHandler.getInstance(service);
        for (StoredFile f : db.listVideoController()) {
            if (parado) {
                return;
            }
            try {
                if (!service.setVideoId(f.getStorage(), f.getGDocId(), f.getHash(), f.getVimeoPrivateId(), ClipType.VIMEO_VIDEO)) {
                    return;
                }
                db.deleteVideoController(f.getHash());
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }

    public void wakeUp() {
        synchronized (lock) {
            acordar = true;
            lock.notify();
        }
    }

    /**
     * Uma interrupção consumida dentro de um envio (InterruptedException tratada) não impede o fim
     * da thread.
     */
    @Override
    public void interrupt() {
        parado = true;
        super.interrupt();
    }
}
