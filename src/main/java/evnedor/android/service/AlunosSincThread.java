/*
 * Runs a background loop that refreshes the student list and fills the cache directory with
 * student photos. On each pass, while the service is connected and logged in, it pulls the list
 * from the service if the last successful sync is older than four hours, then downloads every
 * listed photo not yet cached. Photos come over HTTP from the active web server, with up to three
 * tries, and each success or failure is reported to that server entry. Between passes the thread
 * waits on a private lock for up to five minutes, and wakeUp notifies that lock to start the next
 * pass early.
 */
package evnedor.android.service;

import evnedor.android.core.WebServerInfo;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.utils.CryptoUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.IOUtils;
import evnedor.commons.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class AlunosSincThread extends Thread {

    private final MessageService service;
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, small enough for int arithmetic before widening to long.
     */
    private static final long ALUNOS_SINC_INTERVAL = 4 * 60 * 60 * 1000; // 4h

    /**
     * Starts at 0, so the first pass that finds the service connected and logged in always syncs.
     */
    private long lastAlunosSinc;
    private WebServerInfo webServerInfo;

    private final Object lock = new Object();

    AlunosSincThread(MessageService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            webServerInfo = WebServerInfo.getInstance(service);

            while (!isInterrupted()) {

                if (service.isConnected() && service.isLogged()) {

                    if (System.currentTimeMillis() - lastAlunosSinc > ALUNOS_SINC_INTERVAL) {
                        sincAlunos();
                    }
                }

                // Runs whether or not the service is connected; download failures are only logged.
                sincImagens();

                synchronized (lock) {
                    // Waits up to 300,000 ms, and a notify from wakeUp ends the wait early.
                    lock.wait(5 * 60 * 1000);
                }
            }

        } catch (InterruptedException e) {
            // An interrupt during the wait ends the loop and the thread.
            e.printStackTrace();
        }
    }

    private void sincImagens() {
        try {
            DatabaseHandler handler = DatabaseHandler.getInstance(service);
            List<Long> fotosId = handler.listFotosAlunos();

            for (Long fotoId : fotosId) {
                try {
                    File foto = new File(service.getCacheDir(), fotoId + ".jpg");

                    // A photo whose file already exists is skipped, so each id is fetched only
                    // until it is on disk.
                    if (!foto.exists()) {
                        byte[] bytes = downloadFoto(fotoId);
                        if (bytes != null) {
                            FileUtils.writeByteArrayToFile(foto, bytes);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private byte[] downloadFoto(long foto) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        return downloadFoto(webServerInfo, foto, 60000);
    }

    public static byte[] downloadFoto(WebServerInfo webServerInfo, long foto, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return downloadFoto(webServerInfo, foto, timeout, 1);
    }

    /**
     * tentativa counts attempts from 1, and each try asks again for the active server. Only
     * IOException is retried: the first and second failures recurse, and the third is rethrown.
     * Other exceptions, such as the RuntimeException for a non-200 reply, propagate on the first
     * try.
     */
    private static byte[] downloadFoto(WebServerInfo webServerInfo, long foto, int timeout, int tentativa) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        WebServerInfo.WebServer webServer = webServerInfo.getActiveWebServer();
        try {
            byte[] bytes = downloadFoto(webServer.getAddress(), foto, timeout);
            webServer.fireConnectionSuccessful();
            return bytes;

        } catch (IOException e) {
            webServer.fireConnectionError();
            if (tentativa >= 3) {
                throw e;
            }
            return downloadFoto(webServerInfo, foto, timeout, tentativa + 1);
        }
    }

    private static byte[] downloadFoto(String server, long foto, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // The id is encrypted to hex before it goes in the query. The server address is joined to
        // "imagem" directly, so the address must already end with any separator it needs.
        String url = server + "imagem?id=" + CryptoUtils.encryptHex(String.valueOf(foto));
        HttpURLConnection conn = UrlUtils.getConnection(url, timeout);

        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // This is not an IOException, so the retry logic above does not catch it.
            throw new RuntimeException(conn.getResponseCode() + "-" + conn.getResponseMessage());
        }

        try (InputStream is = UrlUtils.getUncompressedInputStream(conn)) {
            // For an inflated stream the stream is read to the end, because Content-Length gives
            // the size of the body as sent; otherwise the read uses that length.
            return is instanceof InflaterInputStream ? IOUtils.readFully(is) : IOUtils.readFully(is, conn.getContentLength());
        }
    }

    private void sincAlunos() {
        try {
            List<Aluno> alunos = service.getAlunos();
            // A null list leaves lastAlunosSinc unchanged, so the next pass tries again.
            if (alunos != null) {
                DatabaseHandler handler = DatabaseHandler.getInstance(service);
                handler.sincAlunos(alunos);
                lastAlunosSinc = System.currentTimeMillis();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void wakeUp() {
        synchronized (lock) {
            lock.notify();
        }
    }

}
