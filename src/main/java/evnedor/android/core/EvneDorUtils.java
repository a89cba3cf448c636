/*
 * Static Android helpers layered over the net-layer EvneDorUtils. They cover the install id and
 * login keys in SharedPreferences, the EvneDor and Temp folders under external app storage and
 * their cleanup, and package-scoped broadcast action names. They also schedule AlarmManager alarms
 * toward AlarmReceiver, set the Crashlytics user id, and build a TLS context on the platform trust
 * store. Temp lives inside EvneDor; the space check and the startup cleanup both delete entries
 * from Temp.
 */
package evnedor.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;

import evnedor.android.service.AlarmReceiver;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.TokensUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public class EvneDorUtils extends evnedor.core.net.EvneDorUtils {

	private static final String TAG = "EvneDorUtils";

	/**
	 * Generates the 32-character token only when the key is absent, so the id stays the same
	 * across calls. The class-level lock keeps two threads from storing different ids. apply()
	 * updates the in-memory prefs at once, so the getString right after already sees the new
	 * value.
	 */
	public static synchronized String getInstallId( SharedPreferences prefs ) {
		if( !prefs.contains( Constants.PREF_KEY_INSTALL_ID ) ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( Constants.PREF_KEY_INSTALL_ID, TokensUtils.generate( 32 ) );
			editor.apply();
		}
		return prefs.getString( Constants.PREF_KEY_INSTALL_ID, null );
	}

	/**
	 * Removes only the token, user id and user type; the install id and phone number survive.
	 */
	public static synchronized void resetAccessKey( SharedPreferences prefs ) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove( Constants.PREF_KEY_ACCESS_TOKEN );
		editor.remove( Constants.PREF_KEY_USUARIO_ID );
		editor.remove( Constants.PREF_KEY_USUARIO_TIPO );
		editor.apply();
	}

	// Files/EvneDor
	public static File getEvneDorDir( Context context ) {
		// If getExternalFilesDir returns null, File(null, "EvneDor") becomes the relative path
		// "EvneDor". When mkdirs fails, the error is logged and the path is returned anyway, so
		// callers can receive a folder that does not exist.
		File result = new File( context.getExternalFilesDir( null ), "EvneDor" );
		if( result.exists() )
			return result;
		if( result.mkdirs() )
			return result;
		Timber.tag(TAG).e("Não foi possível criar o diretório %s", result.getAbsolutePath());
		return result;
	}

	/**
	 * Same rules as getEvneDorDir, one level down; creating Temp also creates EvneDor when needed.
	 */
	static File getEvneDorTempDir( Context context ) {
		File result = new File( getEvneDorDir( context ), "Temp" );
		if( result.exists() )
			return result;
		if( result.mkdirs() )
			return result;
		Timber.tag(TAG).e("Não foi possível criar o diretório %s", result.getAbsolutePath());
		return result;
	}

	/**
	 * Deletes top-level entries only. delete fails on non-empty subfolders, so those are marked
	 * for removal at process exit. A null listing, from a missing folder or an I/O error, does
	 * nothing.
	 */
	private static void clearEvneDorTempDir( Context context ) {
		File[] files = getEvneDorTempDir( context ).listFiles();
		if( files != null )
			for( File file : files )
				if( !file.delete() )
					file.deleteOnExit();
	}

	/**
	 * The cleanup threshold carries a 1 MiB margin, but the result does not. With minSize 10 MiB
	 * and 10.5 MiB free, 10.5 is below 11, so Temp is cleared. Then 10.5 is at least 10, so it
	 * returns true even if nothing was freed.
	 */
	static boolean checkEvneDorStorageSpace( Context context, long minSize ) {
		File dir = getEvneDorDir( context );
		if( dir.getFreeSpace() < minSize + 1024 * 1024 )
			clearEvneDorTempDir( context );
		return dir.getFreeSpace() >= minSize;
	}

	/**
	 * Matches names starting with name plus a dot, so "abc" finds "abc.jpg" but not "abcd.jpg". It
	 * returns null when there are zero or several matches, or when listing fails.
	 */
	static File getEvneDorTempFileByName( Context context, final String name ) {
		File[] files = getEvneDorTempDir( context ).listFiles( ( dir, fileName ) -> fileName.startsWith(name + ".") );
		return files != null && files.length == 1 ? files[0] : null;
	}

	/**
	 * Each step has its own try, so a failure in the first does not skip the download cleanup. The
	 * VmPolicy built with no detections replaces any earlier VM policy, leaving none of its checks
	 * active.
	 */
	public static void onAppCreate( Context context ) {
		try {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build() );
		} catch( Exception e ) { e.printStackTrace();}

		try {
			clearOldDownloads(context);
		} catch( Exception e ) { e.printStackTrace();}
	}

	/**
	 * 259200000 ms is 3 × 86,400,000 ms. lastModified returns 0 when it cannot be read, so such a
	 * file counts as old and is deleted.
	 */
	private static void clearOldDownloads(Context context) {
		File[] files = getEvneDorTempDir( context ).listFiles();
		if( files != null )
			for( File file : files ) {
				long age = new Date().getTime() - file.lastModified();
				// Arquivos com mais de 3 dias
				if( age > 259200000L && !file.delete() )
					file.deleteOnExit();
			}
	}

	/**
	 * Each action name is prefixed with the application package, making it specific to this app;
	 * senders and receivers must build it through the same method.
	 */
	public static String getBroadcastCheckPhoneNumber( Context context ) {
		return context.getApplicationContext().getPackageName() + ".CHECK_PHONE_NUMBER";
	}

	public static String getBroadcastClipStateChange( Context context ) {
		return context.getApplicationContext().getPackageName() + ".CLIP_STATE_CHANGE";
	}

	public static String getBroadcastServiceCommand( Context context ) {
		return context.getApplicationContext().getPackageName() + ".SERVICE_COMMAND";
	}

	public static String getBroadcastTerceiro( Context context ) {
		return context.getApplicationContext().getPackageName() + ".TERCEIRO";
	}

	public static String getBroadcastLocationUpdate( Context context ) {
		return context.getApplicationContext().getPackageName() + ".LOCATION_UPDATE";
	}

	public static String getBroadcastLogin( Context context ) {
		return context.getApplicationContext().getPackageName() + ".LOGIN";
	}

	public static String getBroadcastUploadProgress( Context context ) {
		return context.getApplicationContext().getPackageName() + ".UPLOAD_PROGRESS";
	}

	/**
	 * Request code 0 here and 1 in the repeating variant keep the two PendingIntents distinct, so
	 * both alarms can coexist. Calling again with the same code yields the same PendingIntent, and
	 * AlarmManager replaces the earlier alarm. RTC_WAKEUP wakes the device at the given wall-clock
	 * time.
	 */
	public static void setCheckStartAlarm( Context context, Calendar startTime ) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, new Intent( context, AlarmReceiver.class ), PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent );
	}

	/**
	 * intervalInMilis is in milliseconds. On recent Android versions setRepeating alarms are
	 * delivered inexactly.
	 */
	public static void setCheckStartRepeatingAlarm( Context context, Calendar startTime, long intervalInMilis ) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 1, new Intent( context, AlarmReceiver.class ), PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), intervalInMilis, pendingIntent );
	}

	/**
	 * Sets the phone number as the Crashlytics user id only when it is not blank. Any Throwable,
	 * for example Firebase not being initialized, is logged and not rethrown.
	 */
	public static void configureCrashlytics( SharedPreferences settings ) {
		try {
			String phoneNumber = settings.getString(Constants.PREF_KEY_PHONE_NUMBER, null);
			if( StringUtils.isNotBlank( phoneNumber ) )
				FirebaseCrashlytics.getInstance().setUserId( phoneNumber );
		} catch( Throwable t ){ Timber.tag( TAG ).e( t, "Falha na inicialização do Firebase" ); }
	}

	/**
	 * Receivers of the SERVICE_COMMAND action read the "cmd" extra, here 7.
	 */
	public static void broadcastWakeUpDatabaseThread( Context context ) {
		Intent intent = new Intent( getBroadcastServiceCommand( context ) );
		intent.putExtra( "cmd", Constants.COMMAND_WAKE_UP_DATABASE_THREAD );
		context.sendBroadcast( intent );
	}

	/**
	 * Initializing the factory with a null KeyStore selects the system default CA store. The first
	 * X509TrustManager found is used and also returned, so callers can pair it with the socket
	 * factory. A KeyStoreException is wrapped so that only the two declared exceptions escape.
	 */
	public static Pair<SSLContext, X509TrustManager> createSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Usa o trust manager padrão da plataforma para validar os certificados do servidor
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		try {
			trustManagerFactory.init( (KeyStore) null );
		} catch( KeyStoreException e ) {
			throw new KeyManagementException( e );
		}
		X509TrustManager trustManager = null;
		for( TrustManager tm : trustManagerFactory.getTrustManagers() )
			if( tm instanceof X509TrustManager ) {
				trustManager = (X509TrustManager) tm;
				break;
			}
		if( trustManager == null )
			throw new NoSuchAlgorithmException( "X509TrustManager não encontrado" );
		sslContext.init( null, new TrustManager[]{ trustManager }, null );
		return new ImmutablePair<>( sslContext, trustManager );
	}

}
