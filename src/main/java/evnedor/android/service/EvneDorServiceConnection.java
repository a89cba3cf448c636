/*
 * Binds to MessageService, keeping the service taken from its LocalBinder until disconnect.
 * isNotConnected is true when unbound or when the service reports no connection.
 */
package evnedor.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class EvneDorServiceConnection implements ServiceConnection {

    private MessageService service;

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder must be MessageService's LocalBinder, or this cast throws.
        service = ((MessageService.LocalBinder)binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        service = null;
    }

    public boolean isNotConnected() {
        return (service == null || !service.isConnected());
    }

    public MessageService getService() {
        return service;
    }

}
