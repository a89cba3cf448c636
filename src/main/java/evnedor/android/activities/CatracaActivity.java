/*
 * Screen that reads card numbers typed or scanned into a text field, records each read and briefly
 * shows who it belongs to. Enter triggers onKey, which disables the field;
 * registraCarteirinhaOnThread drops a repeat of the same card within 5 s and otherwise runs
 * registraCarteirinha on a new thread. That method inserts a record through DatabaseHandler,
 * broadcasts a wake-up to the database thread and calls mostrarAluno, which loads the photo from
 * the cache directory or downloads it and posts the name, colour and picture to the UI thread.
 * HideThread checks once a second and hides the name 5 s after the last read; lastCarteirinha and
 * lastLeitura are shared between these threads under lockLastLeitura.
 */
package evnedor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.data.Registro;
import evnedor.android.data.RegistroWithAluno;
import evnedor.android.service.AlunosSincThread;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipEntradaSaida;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CatracaActivity extends EvneDorActivity implements View.OnKeyListener {

    private static final String TAG = "CatracaActivity";
    /**
     * Window in ms within which a second read of the same card is ignored.
     */
    private static final int LEITURA_DUPLA_DELAY = 5000;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 0;
    /**
     * Time in ms after the last read before HideThread hides the name.
     */
    private static final int HIDE_DELAY = 5000;

    /**
     * Guards lastCarteirinha and lastLeitura, written by worker threads and read by HideThread.
     */
    private final Object lockLastLeitura = new Object();

    private EditText edCarteirinha;
    private TextView tvNomeAluno;

    private String lastCarteirinha;
    private long lastLeitura;

    private HideThread hideThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.catraca);

        tvNomeAluno = (TextView) findViewById(R.id.tvNomeAluno);
        tvNomeAluno.setVisibility(View.INVISIBLE);

        edCarteirinha = (EditText) findViewById(R.id.edCarteirinha);
        edCarteirinha.setOnKeyListener(this);

        // Runs for the whole life of the activity and is interrupted in onDestroy.
        hideThread = new HideThread();
        hideThread.start();

        CompatibilityUtils.setKeepScreenActive(this, true);

        // The result is ignored here; onKey checks again and skips reads until storage permission
        // is granted.
        checkPermissions();
    }

    private boolean checkPermissions() {
        return CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStoragePermission(), PERMISSION_REQUEST_STORAGE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CompatibilityUtils.setKeepScreenActive(this, false);

        hideThread.interrupt();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the Enter key-down submits and is consumed; returning false for other keys lets
        // normal typing reach the field.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (checkPermissions()) {
                // Stays disabled while a read is processed so a second one cannot start in
                // parallel; re-enabled by registraCarteirinha's finally block or the early returns
                // below.
                edCarteirinha.setEnabled(false);
                registraCarteirinhaOnThread(StringUtils.trim(edCarteirinha.getText().toString()));
            }
            return true;
        }
        return false;
    }

    private void registraCarteirinhaOnThread(final String carteirinha) {
        if (StringUtils.isNotBlank(carteirinha)) {
            // lastCarteirinha and lastLeitura are updated only after a read has been processed,
            // including a card that was not found.
            if (lastCarteirinha != null && StringUtils.equals(lastCarteirinha, carteirinha)) {
                // Example: card read at t=10 000 ms and again at 13 000 gives 3 000 < 5 000, so it
                // is ignored; again at 15 000 gives 5 000 and is processed.
                if (System.currentTimeMillis() - lastLeitura < LEITURA_DUPLA_DELAY) {
                    Log.e(TAG, "Leitura dupla detectada: " + carteirinha);

                    edCarteirinha.setText("");
                    edCarteirinha.setEnabled(true);
                    return;
                }
            }
            // Hides the previous name while the new read is processed.
            tvNomeAluno.setVisibility(View.INVISIBLE);

            // Database insert and photo download run off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    registraCarteirinha(carteirinha);
                }
            }).start();
        } else {
            edCarteirinha.setText("");
            edCarteirinha.setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = true;
        for (int grantResult : grantResults) {
            // True only if every entry is granted; an empty array leaves it true.
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (!granted) {
                showDialog(getString(R.string.acesso_armazenamento_catraca, AndroidUtils.getApplicationName(this)));
            }
        }
    }

    private void registraCarteirinha(String carteirinha) {
        try {
            try {
                RegistroWithAluno registroWithAluno = DatabaseHandler.getInstance(this).insertRegistro(carteirinha);
                // A null result is shown as card not found, still updating the repeat check.
                if (registroWithAluno == null) {
                    synchronized (lockLastLeitura) {
                        lastCarteirinha = carteirinha;
                        lastLeitura = System.currentTimeMillis();

                        // Placeholder with id 0 and photo 0 so mostrarAluno skips the photo, shows
                        // no picture and, with no record, uses red text.
                        mostrarAluno(null, new Aluno(0, getString(R.string.carteirinha_nao_encontrada), "", 0));
                    }
                } else {
                    // Only sent after a record was actually inserted.
                    broadcastWakeUpDatabaseThread(this);

                    synchronized (lockLastLeitura) {
                        lastCarteirinha = carteirinha;
                        lastLeitura = System.currentTimeMillis();

                        // Called inside the lock so HideThread cannot post a hide between this
                        // update and the display being posted.
                        mostrarAluno(registroWithAluno.getRegistro(), registroWithAluno.getAluno());
                        // Counted again once shown, so a slow photo download does not shorten the
                        // 5 s the name stays on screen.
                        lastLeitura = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // showDialog is called from the worker thread.
                showDialog(e.getLocalizedMessage());
            }
        } finally {
            // Runs on success, not found or exception alike, so the field is always cleared and
            // re-enabled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    edCarteirinha.setText("");
                    edCarteirinha.setEnabled(true);
                }
            });
        }
    }

    private void mostrarAluno(final Registro registro, final Aluno aluno)
            throws IOException, KeyManagementException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {

        Bitmap foto = null;
        // Only positive photo ids have a picture to load.
        if (aluno.getFoto() > 0) {
            // Cached under the photo id, so later reads of the same student skip the download.
            File cachedAvatar = new File(getCacheDir(), aluno.getFoto() + ".jpg");

            if (cachedAvatar.exists()) {
                // getAvatar always returns a bitmap, so the download below happens only when no
                // cached file exists.
                foto = getAvatar(FileUtils.readFileToByteArray(cachedAvatar));
            }
            if (foto == null) {
                // Waits up to 15000 ms; a null result writes no cache file and falls back to the
                // default avatar.
                byte[] arquivo = AlunosSincThread.downloadFoto(webServerInfo, aluno.getFoto(), 15000);
                if (arquivo != null) {
                    FileUtils.writeByteArrayToFile(cachedAvatar, arquivo);

                    foto = getAvatar(arquivo);
                }
            }
        }
        final Drawable drawable;
        if (foto != null) {
            drawable = new BitmapDrawable(getResources(), foto);
        } else {
            // Students without a photo get the default avatar; the not-found placeholder with id 0
            // gets none.
            if (aluno.getId() > 0) {
                drawable = CompatibilityUtils.getDrawable(this, R.drawable.avatar_circle);
            } else {
                drawable = null;
            }
        }
        final String msg;
        if (registro == null) {
            msg = aluno.getNome();
        } else {
            // Prefixes the name with entry or exit text by the record's direction.
            msg = getString(registro.getSentido() == ClipEntradaSaida.ENTRADA ? R.string.entrada_de : R.string.saida_de) + " " + aluno.getNome();
        }
        final int cor;
        if (registro == null) {
            cor = Color.RED;
        } else {
            // One colour for entry and another for exit; red is kept for not found.
            cor = Color.parseColor(registro.getSentido() == ClipEntradaSaida.ENTRADA ? "#5FCF80" : "#ffcd39");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvNomeAluno.setTextColor(cor);
                tvNomeAluno.setText(msg);
                tvNomeAluno.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                tvNomeAluno.setVisibility(View.VISIBLE);
            }
        });
    }

    private Bitmap getAvatar(byte[] foto) {
        // 160 dp in pixels; on a density of 2.0 this gives a 320×320 bitmap.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ImageUtils.criarAvatar(foto, bmp);
        return bmp;
    }

    private void broadcastWakeUpDatabaseThread(Context context) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        // Tells the service to wake its database thread so the new record is handled.
        intent.putExtra("cmd", Constants.COMMAND_WAKE_UP_DATABASE_THREAD);

        context.sendBroadcast(intent);
    }

    /**
     * Empty, so the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    class HideThread extends Thread {

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    synchronized (lockLastLeitura) {
                        // Checked every second, so the name disappears 5 to 6 s after lastLeitura;
                        // the hide is posted again each second while the name stays hidden.
                        if (System.currentTimeMillis() - lastLeitura >= HIDE_DELAY) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tvNomeAluno.setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    // An interrupt during this sleep throws, which is caught below and ends the
                    // loop.
                    sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
