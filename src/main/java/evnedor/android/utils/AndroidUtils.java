package evnedor.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.telephony.TelephonyManager;

import evnedor.commons.utils.StringUtils;

import java.util.Locale;

public class AndroidUtils {

	private AndroidUtils() {
	}

	/**
	 * Nome do app como aparece para o usuário (o label do manifesto).
	 */
	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Restringe um ACTION_GET_CONTENT de tipo "*&#47;*" a imagens e vídeos, e PDF se allowPdf.
	 */
	public static void addExtraMimeTypes(Intent intent, boolean allowPdf) {
		String[] mimeTypes = allowPdf
				? new String[]{"image/*", "video/*", "application/pdf"}
				: new String[]{"image/*", "video/*"};
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
	}

	/**
	 * Abre uri em outro app. preferredApps é uma lista de pacotes separados por vírgula; o
	 * primeiro deles que trata a uri é usado, senão o sistema escolhe.
	 *
	 * @throws ActivityNotFoundException se nenhum app trata a uri
	 */
	public static void openUri(Context context, Uri uri, String mimeType, String preferredApps) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (StringUtils.isNotBlank(mimeType))
			intent.setDataAndType(uri, mimeType);
		else
			intent.setData(uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (StringUtils.isNotBlank(preferredApps))
			for (String app : preferredApps.split(",")) {
				intent.setPackage(app.trim());
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(intent);
					return;
				}
			}
		intent.setPackage(null);
		context.startActivity(intent);
	}

	/**
	 * Código ISO do país (ex.: "BR"): o do chip, senão o da rede de celular, senão o do idioma do
	 * aparelho.
	 */
	public static String getCountryCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = null;
		if (telephonyManager != null) {
			iso = telephonyManager.getSimCountryIso();
			if (StringUtils.isBlank(iso))
				iso = telephonyManager.getNetworkCountryIso();
		}
		if (StringUtils.isBlank(iso))
			iso = Locale.getDefault().getCountry();
		return iso.toUpperCase(Locale.ROOT);
	}

	/**
	 * Verdadeiro em Wi-Fi ou cabo; falso em dados móveis ou sem rede.
	 */
	public static boolean isFastConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = connectivityManager.getActiveNetwork();
		NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
		return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
	}
}
