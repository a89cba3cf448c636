/*
 * Test console for running the app as an SMS server. A WebView shows log lines from Logger's error
 * and warning callbacks. The button starts MessageService and broadcasts the SMS test command. On
 * start it asks for SMS permissions; once they are granted, it offers to make the app the default
 * SMS app if it is not already. The screen stays on while the activity lives, and Back does
 * nothing, so the console is not closed by accident.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import evnedor.android.R;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.LogListener;
import evnedor.android.service.Logger;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.utils.StringUtils;

import timber.log.Timber;

/**
 * Gera SMS para teste
 */
public class SmsServerActivity extends EvneDorActivity implements View.OnClickListener, LogListener {
  private static final String TAG = "SmsServerActivity";
  private static final int PERMISSION_REQUEST_SMS = 1;
  private WebView wvLog;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sms_server);
    wvLog = (WebView)findViewById(R.id.wvLog);
    wvLog.setBackgroundColor(Color.WHITE);
    wvLog.getSettings().setJavaScriptEnabled(true);
    // The page defines appendText, which appends markup to the body. Once the body already holds
    // more than 10240 characters, the next line replaces it, which keeps the log bounded.
    wvLog.loadData("<html><script>function appendText(extraStr) {" +
                                 "  if (document.getElementsByTagName('body')[0].innerHTML.length > 10240) {" + // NOSONAR - maximo 10K caracteres
                                 "     document.getElementsByTagName('body')[0].innerHTML = extraStr;" +
                                 "  } else {" +
                                 "     document.getElementsByTagName('body')[0].innerHTML = document.getElementsByTagName('body')[0].innerHTML + extraStr;" +
                                 "  } }" +
                                 "</script><body></body></html>",
                   "text/html", "UTF-8");
    // Registers this activity to receive the Logger's onError and onWarn callbacks, which feed the
    // log pane.
    Logger.setLogListener(this);
    Button btTeste = (Button)findViewById(R.id.btTeste);
    btTeste.setOnClickListener(this);
    CompatibilityUtils.setKeepScreenActive(this, true);
    String[] permissions = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    // When permissions are missing, the check returns false and checkDefaultApp waits for
    // onRequestPermissionsResult.
    if (CompatibilityUtils.checkPermissions(this, permissions, PERMISSION_REQUEST_SMS)) {
      checkDefaultApp();
    }
  }
  
  private void checkDefaultApp() {
    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
    // Offers the system "change default SMS app" screen only when another package, or none, is the
    // default.
    if (!getApplicationContext().getPackageName().equals(defaultSmsPackage)) {
      AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
      alert_box.setMessage("This app is not set as your default messaging app. Do you want to set it as default?")
                 .setCancelable(false)
                 .setTitle("Alert!")
                 .setNegativeButton("No", (dialogInterface, i) -> dialogInterface.dismiss())
                 .setPositiveButton("Yes", (dialogInterface, i) -> {
                   Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                   intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                   startActivity(intent);
                 });
      alert_box.show();
    }
  }
  
  @Override
  protected void onDestroy() {
    // Clears keep-screen-on before super.onDestroy, undoing the setting made in onCreate.
    CompatibilityUtils.setKeepScreenActive(this, false);
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed() { // NOSONAR
    // bloqueia saida
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean hasPermissions = true;
    for (int result : grantResults) {
      hasPermissions = hasPermissions && result == PackageManager.PERMISSION_GRANTED;
    }
    // A denial is written to the log pane in red rather than shown as a dialog.
    if (requestCode == PERMISSION_REQUEST_SMS) {
      if (hasPermissions) {
        checkDefaultApp();
      } else {
        onError(getString(R.string.acesso_sms, AndroidUtils.getApplicationName(this)), null);
      }
    }
  }
  
  @Override
  public void onClick(View v) {
    // Only the test button registers this listener, so any click runs the test.
    MessageService.startService(this); // inicia MessageService, se necessario
    broadcastSmsServerTest();
  }
  
  @Override
  public void onError(String s, Throwable t) {
    Timber.tag(TAG).e(t, s);
    appendLog("red", s);
  }
  
  @Override
  public void onWarn(String s) {
    appendLog("orange", s);
  }
  
  /**
   * Posted with runOnUiThread so the WebView is touched on the UI thread whichever thread the log
   * callback arrives on.
   */
  private void appendLog(final String color, final String s) {
    // Backslashes, quotes and line breaks are escaped in one pass for the JavaScript string, and
    // markup characters become entities so the text shows as written. Example: a'b becomes a\'b.
    runOnUiThread(() -> wvLog.loadUrl("javascript:appendText('<font size=\"-1\" color=\"" + color + "\" style=\"white-space: nowrap\">" + // NOSONAR
                                                                 StringUtils.replaceEach(s, new String[]{"\\", "'", "\n", "\r", "&", "<", ">"}, new String[]{"\\\\", "\\'", "\\n", "\\r", "&amp;", "&lt;", "&gt;"}) + // NOSONAR
                                                               "</font><br>')"));
  }
  
  private void broadcastSmsServerTest() {
    Intent i = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
    // A plain broadcast, so the test runs only if the service is running and registered for this
    // action.
    i.putExtra("cmd", Constants.COMMAND_SMS_SERVER_TEST); // chamarah endpoint de teste se service esta em execucao
    sendBroadcast(i);
  }
}
