/*
 * Base for form screens whose save either hands data straight back to the caller or sends a save
 * command and waits for a result broadcast. onSalvarClick validates, then in return-only mode
 * finishes with getResultData; otherwise it shows the loader, disables the button, calls
 * onBeforeSave and starts a SaveThread that calls broadcastSalvar and waits on lockCommand. The
 * ResultBroadcastReceiver passes each result to onResponseReceived, which wakes that thread and
 * finishes on success or shows the message otherwise. Subclasses must call loadHeaderAndFooter and
 * registerResultReceiver before saving, and override the empty hooks to send data and build
 * results.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import evnedor.android.R;
import evnedor.android.service.MessageService;
import evnedor.android.utils.FontUtils;
import evnedor.core.net.OperationResult;

public abstract class CadastroActivity extends EvneDorActivity {

    /**
     * Longest time in ms (60 s) that SaveThread waits for a result before the form is re-enabled
     * anyway.
     */
    private static final int SAVE_TIMEOUT = 60000;

    /**
     * Guards saveThread, which the UI thread sets and clears in onSalvarClick and cancelar while
     * SaveThread clears it in its finally block.
     */
    private final Object lockThread = new Object();
    /**
     * Monitor that SaveThread waits on and that onResponseReceived notifies, ending the wait
     * before the timeout.
     */
    private final Object lockCommand = new Object();

    /**
     * When true, saving skips the command and returns getResultData to the caller; saved in
     * instance state so it survives recreation.
     */
    private boolean somenteRetornaDados = false;

    private ResultBroadcastReceiver resultReceiver;
    private SaveThread saveThread;

    private ProgressBar pbLoader;
    private TextView tvAlunoNome;
    private Button btSalvar;

    @Override
    public void onBackPressed() {
        cancelar();
    }

    @Override
    protected void onDestroy() {
        // The receiver removed here is the one created by registerResultReceiver, so subclasses
        // must have registered it before the activity is destroyed.
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("somenteRetornaDados", somenteRetornaDados);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        somenteRetornaDados = savedInstanceState.getBoolean("somenteRetornaDados");
    }

    /**
     * Hook for subclasses to block a save; the default accepts every input.
     */
    boolean validate() {
        return true;
    }

    /**
     * Needs a content view holding these ids, and must run before setNomeAluno,
     * setSomenteRetornaDados or onSalvarClick, which use the views bound here.
     */
    void loadHeaderAndFooter() {
        TextView title = (TextView) findViewById(R.id.tvTitle);

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);
        tvAlunoNome = (TextView) findViewById(R.id.tvAlunoNome);
        btSalvar = (Button) findViewById(R.id.btSalvar);

        title.setTypeface(FontUtils.getRalewayBold(this));
        tvAlunoNome.setTypeface(FontUtils.getRalewayRegular(this));
    }

    void registerResultReceiver(String resultReceiverAction) {
        resultReceiver = new ResultBroadcastReceiver();
        // Not exported, so only broadcasts sent from this app with the given action reach
        // onResponseReceived.
        ContextCompat.registerReceiver(this, resultReceiver, new IntentFilter(resultReceiverAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    void setNomeAluno(String alunoNome) {
        tvAlunoNome.setText(alunoNome);
    }

    /**
     * Hook where subclasses send the save command; it runs on SaveThread while lockCommand is
     * held, so a reply that arrives at once blocks in onResponseReceived until wait() releases the
     * lock and its notify is not lost.
     */
    void broadcastSalvar() {

    }

    void onBeforeSave() {
    }

    void onAfterSave() {
    }

    public void onBackClick(@SuppressWarnings("UnusedParameters") View view) {
        cancelar();
    }

    public void onSalvarClick(@SuppressWarnings("UnusedParameters") View view) {
        // Started on every tap, before validation and in both modes.
        MessageService.startService(this);

        if (validate()) {
            if (somenteRetornaDados) {
                setResult(Activity.RESULT_OK, getResultData());
                finish();
            } else {
                pbLoader.setVisibility(View.VISIBLE);
                btSalvar.setEnabled(false);

                onBeforeSave();

                // Assigned under lockThread so cancelar sees the running thread and can interrupt
                // it.
                synchronized (lockThread) {
                    saveThread = new SaveThread();
                    saveThread.start();
                }
            }
        }
    }

    void setSomenteRetornaDados(boolean somenteRetornaDados) {
        this.somenteRetornaDados = somenteRetornaDados;
        btSalvar.setText(somenteRetornaDados ? R.string.ok : R.string.salvar);
    }

    boolean isSomenteRetornaDados() {
        return somenteRetornaDados;
    }

    Intent getResultData() {
        return null;
    }

    private void cancelar() {
        // Interrupting makes the pending wait throw, and the thread then skips resetting the views
        // of the activity being finished.
        synchronized (lockThread) {
            if (saveThread != null) {
                saveThread.interrupt();
                saveThread = null;
            }
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Sends the save command and waits until the result arrives or the timeout expires.
     */
    class SaveThread extends Thread {

        @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
        @Override
        public void run() {
            try {
                if (verificaConexao()) {
                    synchronized (lockCommand) {
                        broadcastSalvar();

                        // Returns when notified by onResponseReceived, after SAVE_TIMEOUT, or by
                        // throwing on interrupt.
                        lockCommand.wait(SAVE_TIMEOUT);
                    }
                }
            } catch (InterruptedException e) {
                // Cancelled by cancelar: the flag is set again so the finished activity is left
                // alone below.
                interrupt();
            } catch (Exception e) {
                e.printStackTrace();

                // showDialog is called here from the background thread.
                showDialog(e.getMessage());
            } finally {
                synchronized (lockThread) {
                    saveThread = null;
                }
                // Only a save that was not cancelled restores the loader, button and onAfterSave
                // on the UI thread.
                if (!isInterrupted()) {
                    runOnUiThread(() -> {
                        pbLoader.setVisibility(View.INVISIBLE);
                        btSalvar.setEnabled(true);

                        onAfterSave();
                    });
                }
            }
        }

    }

    private void onResponseReceived(OperationResult operationResult, String message) {
        synchronized (lockCommand) {
            // Wakes SaveThread so its finally block resets the form; the result itself is handled
            // below on the receiver's thread.
            lockCommand.notify();
        }
        if (operationResult == OperationResult.SUCCESS) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showDialog(message);
        }
    }

    class ResultBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "result" extra defaults to -1 before OperationResult.get maps it; only
            // SUCCESS finishes the screen.
            onResponseReceived(OperationResult.get(intent.getByteExtra("result", (byte) -1)), intent.getStringExtra("message"));
        }

    }

}
