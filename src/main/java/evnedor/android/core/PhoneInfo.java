package evnedor.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import evnedor.android.BuildConfig;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Dados do aparelho enviados ao servidor na verificação do número e no login.
 */
public class PhoneInfo {

	private final Context context;
	private final SharedPreferences preferences;
	private final DisplayMetrics metrics;

	public PhoneInfo(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		this.metrics = new DisplayMetrics();
		// Tela inteira, incluindo as barras do sistema
		Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
		display.getRealMetrics(metrics);
	}

	public String getPhoneManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getPhoneModel() {
		return Build.MODEL;
	}

	public String getPhoneOs() {
		return Constants.PHONE_OS_NAME;
	}

	public String getPhoneOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getPhoneOsBuild() {
		return Build.DISPLAY;
	}

	public String getPhoneOsKernel() {
		return System.getProperty("os.version");
	}

	public String getPhoneAppVersion() {
		return BuildConfig.VERSION_NAME;
	}

	public long getPhoneAppVersionCode() {
		return CompatibilityUtils.getAppVersionCode(context);
	}

	/**
	 * Diagonal da tela em polegadas, com uma casa decimal (ex.: 6.1).
	 */
	public BigDecimal getScreenSize() {
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		return BigDecimal.valueOf(Math.sqrt(width * width + height * height)).setScale(1, RoundingMode.HALF_UP);
	}

	/**
	 * Largura x altura em pixels (ex.: 1080x2400).
	 */
	public String getScreenResolution() {
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * Identificador desta instalação do app.
	 */
	public String getDeviceId() {
		return EvneDorUtils.getInstallId(preferences);
	}

	public String getCountryCode() {
		return AndroidUtils.getCountryCode(context);
	}

	/**
	 * Bytes livres na memória interna.
	 */
	public long getDataFreeSpace() {
		return new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
	}

	/**
	 * Bytes livres no armazenamento externo do app, 0 se não houver um montado.
	 */
	public long getExternalStorageFreeSpace() {
		File dir = context.getExternalFilesDir(null);
		return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes();
	}

	public String getWebviewApp() {
		PackageInfo webview = getWebviewPackage();
		return webview == null ? null : webview.packageName;
	}

	public String getWebviewVersion() {
		PackageInfo webview = getWebviewPackage();
		return webview == null ? null : webview.versionName;
	}

	private PackageInfo getWebviewPackage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return WebView.getCurrentWebViewPackage();
		return null;
	}

	/**
	 * Detalhes do aparelho, só quando o servidor os pediu no último login (device_info); senão
	 * null.
	 */
	public String getDeviceInfo() {
		if (!preferences.getBoolean(Constants.PREF_KEY_DEVICE_INFO, false))
			return null;
		return "brand=" + Build.BRAND
				+ ", device=" + Build.DEVICE
				+ ", product=" + Build.PRODUCT
				+ ", hardware=" + Build.HARDWARE
				+ ", board=" + Build.BOARD
				+ ", abis=" + Arrays.toString(Build.SUPPORTED_ABIS)
				+ ", sdk=" + Build.VERSION.SDK_INT
				+ ", fingerprint=" + Build.FINGERPRINT
				+ ", density=" + metrics.densityDpi;
	}
}
