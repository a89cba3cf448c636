/*
 * Robolectric tests for the arrival flow. The page triggers it through
 * MainActivity.doEstouChegando, and ChegadaActivity opens with the unit on a map. Simulated GPS
 * fixes become location_update commands on the backend and change the on-screen state. The helpers
 * run in a fixed order: logado, then estouChegando, then abre. The local helper then feeds fixes
 * with increasing times. esperaEnvio and confereTela check the backend side and the map side.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.OperationResult;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChegadaActivityTest extends AppTestBase {

	/**
	 * Coordinates of the unit; the page passes them to doEstouChegando inside UNIDADE as JSON.
	 */
	private static final double LAT = -23.5505, LNG = -46.6333;
	private static final String UNIDADE = "{\"nome\":\"Unidade Centro\",\"latitude\":" + LAT + ",\"longitude\":" + LNG + "}";

	private MainActivity main;
	private GoogleMap mapa;
	/**
	 * Fix time in ms; it goes up 1000 per fix, so each simulated location is newer than the one
	 * before.
	 */
	private long tempo = 1000;
	/** location_update que o stand-in (um por sandbox) já tinha antes do teste. */
	private int antes;

	/** Usuário logado; a página chama doEstouChegando na thread dela (JavaBridge). */
	private void logado() throws Exception {
		cadastra("5511987650010", UsuarioTipo.PHONE);
		MessageService service = iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		espera("login", 20000, service::isLogged);
		// O EvneDorClient é um só no processo: nenhum location_update de outro teste conta no intervalo.
		Field f = EvneDorClient.class.getDeclaredField("lastLocationUpdate");
		f.setAccessible(true);
		f.setLong(EvneDorClient.getInstance(), 0);
		// The backend lives through the whole sandbox, so the commands from earlier tests are
		// counted here and skipped in enviados.
		antes = backend.getComandosRecebidos("location_update").size();
	}

	private void estouChegando(int distancia) throws Exception {
		// The page calls this from its own bridge thread, not the main thread. The test does the
		// same and joins, then waits for the page to be sent back with doBack().
		Thread pagina = new Thread(() -> main.doEstouChegando(77, distancia, UNIDADE, "#112233", "#ffffff"));
		pagina.start();
		pagina.join();
		WebView web = main.findViewById(R.id.webView);
		espera("página volta", 5000, () -> "doBack();".equals(shadowOf(web).getLastEvaluatedJavascript()));
	}

	private ChegadaActivity abre(int distancia) throws Exception {
		logado();
		// The location feature is turned on here; semGps turns it off to reach the no-GPS dialog
		// instead.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		estouChegando(distancia);
		// ChegadaActivity is started for a result, so it appears in the for-result queue.
		Intent aberta = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ChegadaActivity.class.getName(), aberta.getComponent().getClassName());
		ChegadaActivity c = inicia(ChegadaActivity.class, aberta);
		((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
		return c;
	}

	private void local(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(tempo += 1000);
		// The elapsed-realtime clock follows tempo in nanoseconds (1000 ms gives 1e9 ns), so both
		// clocks agree on the fix's age.
		l.setElapsedRealtimeNanos(tempo * 1000000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private List<JsonObject> enviados() {
		List<JsonObject> todos = backend.getComandosRecebidos("location_update");
		// A view of the commands that arrived after antes; it grows as the backend receives more.
		return todos.subList(antes, todos.size());
	}

	private void esperaEnvio(int n, int distancia) throws Exception {
		espera("location_update " + distancia, 20000, () -> enviados().size() >= n);
		assertEquals(n, enviados().size());
		// Each update names the arrival (77) and its rounded distance; -1 means leaving without
		// arriving.
		assertEquals(77, enviados().get(n - 1).get("chegada").getAsLong());
		assertEquals(distancia, enviados().get(n - 1).get("distance").getAsInt());
	}

	private static String info(Activity a) {
		return ((TextView) a.findViewById(R.id.tvInfo)).getText().toString();
	}

	private static boolean mostra(LatLngBounds b, double lat, double lng) {
		return b.southwest.latitude <= lat && lat <= b.northeast.latitude && b.southwest.longitude <= lng && lng <= b.northeast.longitude;
	}

	private long respostasOk() {
		// Counts LOCATION_UPDATE broadcasts sent by the app that carry SUCCESS and "Ok", meaning
		// the server acknowledged an update.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> (app.getPackageName() + ".LOCATION_UPDATE").equals(i.getAction()))
				.filter(i -> i.getByteExtra("result", (byte) -1) == OperationResult.SUCCESS.getValue() && "Ok".equals(i.getStringExtra("message")))
				.count();
	}

	private void confereTela(ChegadaActivity c, boolean perto, String snippet, double lat, double lng) {
		// The only marker is the unit. When near, its snippet shows the distance, e.g. "244m";
		// when far, it has no snippet.
		Marker unidade = mapa.getMarkers().get(0);
		assertEquals(c.getString(perto ? R.string.chegadas_info_near : R.string.chegadas_info), info(c));
		assertEquals(snippet, unidade.getSnippet());
		// The radius circle is shown only while the device is far.
		assertEquals(!perto, mapa.getCircles().get(0).isVisible());
		// The camera must frame both the device and the unit.
		assertTrue(mostra(mapa.getCameraBounds(), lat, lng) && mostra(mapa.getCameraBounds(), LAT, LNG));
	}

	@Test
	public void longeEPertoChegamAoServidorEATela() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ChegadaActivity c = abre(500);
		espera("mapa com a unidade", 10000, () -> mapa != null && !mapa.getMarkers().isEmpty());
		Marker unidade = mapa.getMarkers().get(0);
		assertEquals("Unidade Centro", unidade.getTitle());
		assertEquals(LAT, unidade.getPosition().latitude, 0);
		assertTrue(unidade.isInfoWindowShown() && mapa.isMyLocationEnabled());
		// The circle's radius is the distance passed in, 500 m.
		assertEquals(500, mapa.getCircles().get(0).getRadius(), 0);
		assertEquals(LNG, mapa.getCircles().get(0).getCenter().longitude, 0);

		// 0.01 degrees north is about 1108 m away, beyond 500, so the device counts as far.
		local(LAT + 0.01, LNG);
		esperaEnvio(1, 1108);
		espera("LOCATION_UPDATE com SUCCESS", 10000, () -> respostasOk() == 1);
		confereTela(c, false, null, LAT + 0.01, LNG);

		// Updates within 5 s of the last answer are not sent, so the test waits just past that.
		Thread.sleep(5100);
		// This point is 244 m away, inside 500, so the device counts as near.
		local(LAT + 0.002, LNG + 0.001);
		esperaEnvio(2, 244);
		confereTela(c, true, "244m", LAT + 0.002, LNG + 0.001);

		// Leaving sends a final distance of -1, and the screen closes with RESULT_CANCELED.
		c.onBackPressed();
		esperaEnvio(3, -1);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
	}

	@Test
	public void regrasDeDistanciaEIntervalo() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Exatamente a distância dada conta como perto.
		float[] d = new float[1];
		Location.distanceBetween(LAT, LNG, LAT - 0.003, LNG, d);
		// limite is the rounded distance to a point 0.003 degrees south. Using it as the radius
		// tests the boundary: equal to the limit counts as near.
		int limite = Math.round(d[0]);
		ChegadaActivity c = abre(limite);
		espera("mapa com a unidade", 10000, () -> mapa != null && !mapa.getMarkers().isEmpty());
		local(LAT - 0.003, LNG);
		esperaEnvio(1, limite);
		confereTela(c, true, limite + "m", LAT - 0.003, LNG);
		// Um metro além já é longe; dentro de 5 s da última resposta nada sai, mas a tela segue o aparelho.
		local(LAT - 0.00301, LNG);
		espera("tela longe", 5000, () -> mapa.getCircles().get(0).isVisible());
		confereTela(c, false, null, LAT - 0.00301, LNG);
		// After a further second there is still only one update, so the interval rule held back
		// the far fix.
		Thread.sleep(1000);
		assertEquals(1, enviados().size());
	}

	@Test
	public void semGpsPermissaoNegadaOuLocalizacaoDesligada() throws Exception {
		logado();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, false);
		estouChegando(500);
		// Without GPS no ChegadaActivity starts; only intents without a component are allowed
		// through.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
			assertNull(i.getComponent());
		assertEquals(main.getString(R.string.gps_requerido), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		estouChegando(500);
		ChegadaActivity c = inicia(ChegadaActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		espera("pedido de permissão", 10000, () -> shadowOf(c).getLastRequestedPermission() != null);
		// Request code 0 is the code the activity uses to ask for location permission; the answer
		// is delivered back with the same code.
		assertEquals(0, shadowOf(c).getLastRequestedPermission().requestCode);
		c.onRequestPermissionsResult(0, shadowOf(c).getLastRequestedPermission().requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		espera("aviso", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.getString(R.string.liberar_localizacao, AndroidUtils.getApplicationName(c)), shadowOf(aviso).getMessage().toString());
		aviso.cancel();
		// Cancelling the warning closes the screen and sends -1. No non-negative distance was ever
		// sent.
		esperaEnvio(1, -1);
		assertTrue(c.isFinishing());
		assertFalse(enviados().stream().anyMatch(e -> e.get("distance").getAsInt() >= 0));

		// Permissão dada no pedido, localização desligada: a tela de configurações; ligada, segue o aparelho.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Location is off while permission is granted, so the activity must open the location
		// settings.
		shadowOf(lm).setLocationEnabled(false);
		estouChegando(500);
		ChegadaActivity c2 = inicia(ChegadaActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		espera("pedido de permissão", 10000, () -> shadowOf(c2).getLastRequestedPermission() != null);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		c2.onRequestPermissionsResult(0, shadowOf(c2).getLastRequestedPermission().requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		espera("configurações de localização", 10000, () -> shadowOf(c2).peekNextStartedActivityForResult() != null);
		Intent config = shadowOf(c2).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, config.getAction());
		shadowOf(lm).setLocationEnabled(true);
		// Returning from settings with location on must start tracking; the near fix then shows
		// the near info text.
		shadowOf(c2).receiveResult(config, Activity.RESULT_OK, null);
		local(LAT + 0.002, LNG + 0.001);
		espera("segue o aparelho", 10000, () -> info(c2).equals(c2.getString(R.string.chegadas_info_near)));

		// intent sem a unidade: a tela não se monta, e fecha sem erro
		Robolectric.buildActivity(ChegadaActivity.class, new Intent(app, ChegadaActivity.class).putExtra("chegada", 1L)).setup().destroy();
	}
}
