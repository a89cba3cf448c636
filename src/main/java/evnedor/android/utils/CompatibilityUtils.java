/*
 * Static helpers that pick the Android API matching the running SDK level for version codes,
 * storage permissions and file uris, plus thin wrappers for the clipboard, screen flags and
 * network monitoring. registerNetworkCallback and unregisterNetworkCallback share state through
 * the app's NetworkCallback object, which holds the system callback between the two calls.
 * Unregistering first, or with nothing registered, returns without touching the
 * ConnectivityManager.
 */
package evnedor.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import evnedor.android.BuildConfig;
import evnedor.android.net.NetworkCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Chamadas que mudam conforme a versão do Android.
 */
public class CompatibilityUtils {

	/**
	 * Autoridade do FileProvider declarado no manifesto.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".provider";

	private CompatibilityUtils() {
	}

	public static long getAppVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// From Android 9 the long code also carries versionCodeMajor in its high bits; older
			// systems only have the int versionCode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				return info.getLongVersionCode();
			// The deprecated int is widened to long, so callers compare codes the same way on
			// every version.
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// O próprio pacote sempre existe
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Retorna true se todas as permissões já foram concedidas. Senão pede as que faltam e retorna
	 * false; a resposta chega em onRequestPermissionsResult com requestCode.
	 */
	public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
		// Only permissions not yet granted are collected, so the system dialog asks for just
		// those.
		List<String> faltando = new ArrayList<>();
		for (String permission : permissions)
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				faltando.add(permission);
		// An empty permissions array also lands here and returns true without any request.
		if (faltando.isEmpty())
			return true;
		ActivityCompat.requestPermissions(activity, faltando.toArray(new String[0]), requestCode);
		return false;
	}

	/**
	 * Permissões de leitura de fotos e vídeos, conforme a versão do Android.
	 */
	public static String[] getStoragePermission() {
		// Android 13 replaced the broad storage read permission with separate image and video
		// permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
		// From Android 10, scoped storage makes the write permission unnecessary, so only read is
		// requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	/**
	 * As de getStoragePermission mais a da câmera, se o aparelho tiver uma.
	 */
	public static String[] getStorageAndCameraPermission(Context context) {
		String[] storage = getStoragePermission();
		if (!supportCamera(context))
			return storage;
		// Example: on Android 13 with a camera, the two media permissions are copied and CAMERA
		// fills the added third slot, giving a three-element array.
		String[] result = Arrays.copyOf(storage, storage.length + 1);
		result[storage.length] = Manifest.permission.CAMERA;
		return result;
	}

	public static boolean supportCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * Uri que outro app pode abrir: content:// pelo FileProvider a partir do Android 7, file:// antes.
	 */
	public static Uri getUriFromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
		return Uri.fromFile(file);
	}

	public static void setClipboardText(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	public static void setKeepScreenActive(Activity activity, boolean active) {
		if (active)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static Drawable getDrawable(Context context, int id) {
		return ContextCompat.getDrawable(context, id);
	}

	public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		observer.removeOnGlobalLayoutListener(listener);
	}

	/**
	 * Chama callback.onAvailable(context) quando uma rede fica disponível. O
	 * ConnectivityManager.NetworkCallback registrado no sistema fica em
	 * callback.setNetworkMonitorObject para unregisterNetworkCallback.
	 */
	public static void registerNetworkCallback(final Context context, final NetworkCallback callback) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Adapts the system callback to the app's callback; onAvailable fires for each network
		// that matches, so the app callback may run more than once.
		ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				callback.onAvailable(context);
			}
		};
		// A request built with no extra settings, so the default capabilities are what is matched.
		connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
		// Kept on the app callback because unregisterNetworkCallback needs this exact object.
		callback.setNetworkMonitorObject(networkCallback);
	}

	public static void unregisterNetworkCallback(Context context, NetworkCallback callback) {
		Object monitor = callback.getNetworkMonitorObject();
		// Null means nothing is registered, so a repeated call is harmless.
		if (monitor == null)
			return;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) monitor);
		// Cleared so a second call returns early instead of unregistering again, which the
		// ConnectivityManager rejects with an exception.
		callback.setNetworkMonitorObject(null);
	}

	public static void logNetworkInfo(String tag, ConnectivityManager connectivityManager) {
		Network network = connectivityManager.getActiveNetwork();
		// Capabilities are looked up only when a network is active; otherwise both values log as
		// null.
		Timber.tag(tag).i("Rede ativa: %s %s", network, network == null ? null : connectivityManager.getNetworkCapabilities(network));
	}
}
