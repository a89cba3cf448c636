/*
 * Adds hand-raise relay and error logging to the Jitsi Meet SDK activity. When the "responsavel"
 * extra is not blank, it opens a WebSocketSalaVirtual for the room and, from then on, sends a
 * message each time the local hand state changes. Conference ends with an error are logged to
 * Crashlytics. The socket is disconnected on destroy.
 */
package evnedor.android.activities;

import android.os.Bundle;

import evnedor.android.core.WebServerInfo;
import evnedor.android.net.websocket.WebSocketSalaVirtual;
import evnedor.commons.utils.StringUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class JitsiMeetActivity extends org.jitsi.meet.sdk.JitsiMeetActivity {
  private WebSocketSalaVirtual ws;
  /**
   * Last known hand state, so repeated SDK callbacks with the same state send nothing.
   */
  private boolean handUp = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String clipId = getIntent().getStringExtra("clipId");
    String urlDestinatarioChat = getIntent().getStringExtra("responsavel");
    // conecta ao WebSocket da sala virtual apenas se houver responsavel
    if (StringUtils.isNotBlank(urlDestinatarioChat)) {
      ws = new WebSocketSalaVirtual(this,
                                    getIntent().getStringExtra("roomName"),
                                    WebServerInfo.getInstance(this).getActiveWebServer().getAddress() + 
                                      "ws/sala-virtual",
                                    urlDestinatarioChat,
                                    clipId);
    }
  }
  
  @Override
  public void onPersonHandUp(Map<String, Object> data) {
    super.onPersonHandUp(data);
    setHandUp(true);
  }
  
  @Override
  public void onPersonHandDown(Map<String, Object> data) {
    super.onPersonHandDown(data);
    setHandUp(false);
  }
  
  private void setHandUp(boolean handUp) {
    if (ws != null) {
      // Sends only on a real change; the state is recorded even without a socket.
      if (this.handUp != handUp) {
        ws.sendHandMessage(handUp);
      }
    }
    this.handUp = handUp;
  }
  
  @Override
  public void onConferenceTerminated(Map<String, Object> data) {
    super.onConferenceTerminated(data);
    // Only terminations whose data has an "error" key are logged, along with the whole data map.
    if (data.containsKey("error")) {
      FirebaseCrashlytics.getInstance().log("JitsiConferenceTerminatedWithError\n" + data);
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (ws != null) {
      ws.disconnect();
    }
  }
}
