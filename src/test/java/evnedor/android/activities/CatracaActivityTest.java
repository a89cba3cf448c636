/*
 * Robolectric tests for the turnstile screen. The first test goes from login to card readings: it
 * syncs students and photos from the backend, shows entry and exit, and sends frequency records.
 * The second test drives the database directly to check how the direction depends on the day.
 * Readings always go through the le helper, which types a card number and sends ENTER. Progress is
 * observed through the status helper, which reads the Registros table while holding the handler's
 * lock.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.MessageType;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CatracaActivityTest extends AppTestBase {

	/** Catraca logada: alunos e fotos sincronizados, leituras mostradas e enviadas ao servidor. */
	@Test
	public void leiturasMostramAlunoEEnviamFrequencia() throws Exception {
		// A turnstile account must be stored before MainActivity starts, because MainActivity
		// chooses the next screen from the saved user type.
		cadastra("5511987650002", UsuarioTipo.APP_CATRACA);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		// The service has to exist before any activity binds to it, so this call comes first.
		iniciaServico();
		MainActivity main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		// MainActivity does not show a screen of its own for this account; it forwards to
		// CatracaActivity, and the forwarded intent is the one launched here.
		Intent aberta = shadowOf(main).getNextStartedActivity();
		assertEquals(CatracaActivity.class.getName(), aberta.getComponent().getClassName());
		CatracaActivity catraca = inicia(CatracaActivity.class, aberta);
		DatabaseHandler db = DatabaseHandler.getInstance(app);

		// Waits until three students with photos are listed locally and two photo files are in the
		// cache dir; only then can the first reading show a photo.
		espera("alunos e fotos", 60000, () -> db.listFotosAlunos().size() == 3
				&& new File(app.getCacheDir(), "5001.jpg").exists() && new File(app.getCacheDir(), "5003.jpg").exists());
		// Exactly one REQUEST_ALUNOS proves the sync ran once and did not repeat while the test
		// was waiting.
		assertEquals(1, backend.getMensagensRecebidas(MessageType.REQUEST_ALUNOS).size());

		TextView nome = catraca.findViewById(R.id.tvNomeAluno);
		le(catraca, "0001234501");
		espera("entrada", 20000, () -> nome.getVisibility() == View.VISIBLE);
		assertEquals("Entrada de Ana Silva", nome.getText().toString());
		// The colour tells the direction apart: green for entry here, yellow for exit below, red
		// for an unknown card.
		assertEquals(Color.parseColor("#5FCF80"), nome.getCurrentTextColor());
		// Index 1 of the compound drawables is the top drawable, where the student's photo goes.
		Drawable foto = nome.getCompoundDrawables()[1];
		assertTrue(foto != null && shadowOf(foto).getCreatedFromResId() != R.drawable.avatar_circle);
		espera("registro no servidor", 20000, () -> backend.getComandosRecebidos("registro_frequencia").size() == 1);
		JsonObject r = backend.getComandosRecebidos("registro_frequencia").get(0);
		assertEquals(2001, r.get("aluno").getAsLong());
		assertEquals(ClipEntradaSaida.ENTRADA.ordinal(), r.get("sentido").getAsInt());
		// The record's timestamp must be within two minutes of now, which allows for slow waits.
		assertTrue(Math.abs(System.currentTimeMillis() - r.get("data").getAsLong()) < 120000);
		// One digit per record, in Id order; "1" means the first record was marked as sent once
		// the server got it.
		espera("registro marcado como enviado", 20000, () -> status(db).equals("1"));

		// a mesma carteirinha logo em seguida é ignorada (senão a próxima de Ana seria outra ENTRADA)
		le(catraca, "0001234501");
		// A repeated card is dropped before any record is made, so the field is empty and still
		// enabled right away.
		EditText ed = catraca.findViewById(R.id.edCarteirinha);
		assertTrue(ed.isEnabled() && ed.getText().length() == 0);

		// "999" matches no student, so the screen shows red text, the not-found string and no top
		// drawable.
		le(catraca, "999");
		espera("carteirinha desconhecida", 20000, () -> nome.getCurrentTextColor() == Color.RED);
		assertEquals(app.getString(R.string.carteirinha_nao_encontrada), nome.getText().toString());
		assertNull(nome.getCompoundDrawables()[1]);
		espera("nome escondido", 20000, () -> nome.getVisibility() == View.INVISIBLE);

		le(catraca, "0001234501");
		espera("saída", 20000, () -> nome.getVisibility() == View.VISIBLE);
		assertEquals("Saída de Ana Silva", nome.getText().toString());
		assertEquals(Color.parseColor("#ffcd39"), nome.getCurrentTextColor());
		// "11" means both the entry and the exit records were sent, in order.
		espera("saída enviada", 20000, () -> status(db).equals("11"));
		assertEquals(2, backend.getComandosRecebidos("registro_frequencia").size());
		assertEquals(ClipEntradaSaida.SAIDA.ordinal(), backend.getComandosRecebidos("registro_frequencia").get(1).get("sentido").getAsInt());

		// a notificação permanente do modo catraca num canal que aparece
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notification 0 is the turnstile mode's permanent one; its channel must have an
		// importance above NONE or it would not appear.
		assertTrue(nm.getNotificationChannel(shadowOf(nm).getNotification(0).getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);

		// foto fora do cache e lenta para chegar: o nome fica os 5 s depois de aparecer
		espera("nome escondido", 20000, () -> nome.getVisibility() == View.INVISIBLE);
		// With the file gone and images delayed 6 s, the photo arrives after the name has
		// appeared. The 5 s display timer must count from that point.
		assertTrue(new File(app.getCacheDir(), "5001.jpg").delete());
		backend.atrasaImagens(6000);
		try {
			le(catraca, "0001234501");
			espera("entrada com a foto", 30000, () -> nome.getVisibility() == View.VISIBLE);
		} finally {
			// backend is static for the sandbox, so the delay is reset even if the wait fails;
			// otherwise later tests would get slow images.
			backend.atrasaImagens(0);
		}
		// The wait condition only becomes true after 2.5 s, and the looper keeps running until
		// then, so the hide timer can fire if it was started too early.
		long fim = System.currentTimeMillis() + 2500;
		espera("2,5 s", 5000, () -> System.currentTimeMillis() > fim);
		assertEquals(View.VISIBLE, nome.getVisibility());
	}

	/** Sentido alterna no mesmo dia e volta a ENTRADA num dia novo; aluno sem foto mostra o avatar padrão. */
	@Test
	public void sentidoPorDiaEAvatarPadrao() throws Exception {
		DatabaseHandler db = DatabaseHandler.getInstance(app);
		// The student is inserted without the network, with card "777" and photo 0, so the default
		// avatar is expected.
		db.sincAlunos(Collections.singletonList(new Aluno(7, "Davi Costa", "777", 0)));
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		iniciaServico();
		CatracaActivity catraca = inicia(CatracaActivity.class, new Intent(app, CatracaActivity.class));
		TextView nome = catraca.findViewById(R.id.tvNomeAluno);

		le(catraca, "777");
		espera("entrada", 20000, () -> nome.getVisibility() == View.VISIBLE);
		assertEquals("Entrada de Davi Costa", nome.getText().toString());
		assertEquals(R.drawable.avatar_circle, shadowOf(nome.getCompoundDrawables()[1]).getCreatedFromResId());

		// Same day: the UI reading was ENTRADA, so direct inserts go SAIDA, then ENTRADA.
		assertEquals(ClipEntradaSaida.SAIDA, db.insertRegistro("777").getRegistro().getSentido());
		assertEquals(ClipEntradaSaida.ENTRADA, db.insertRegistro("777").getRegistro().getSentido());
		// The handler's methods synchronize on it, so raw SQL takes the same lock to avoid racing
		// the activity's threads.
		synchronized (db) {
			try (SQLiteDatabase sql = db.getWritableDatabase()) {
				// Moving every record back 86400000 ms (one day) makes them belong to yesterday,
				// so the next reading starts again at ENTRADA.
				sql.execSQL("update Registros set Data = Data - 86400000 where Aluno = 7");
			}
		}
		assertEquals(ClipEntradaSaida.ENTRADA, db.insertRegistro("777").getRegistro().getSentido());
		// An unknown card creates no record and returns null.
		assertNull(db.insertRegistro("778"));
	}

	/** Status dos registros de Ana Silva, na ordem (o DatabaseHandler é um só por sandbox; seus métodos sincronizam nele). */
	private static String status(DatabaseHandler db) {
		// For records 1 then 0 the result is "10".
		StringBuilder s = new StringBuilder();
		synchronized (db) {
			try (SQLiteDatabase sql = db.getReadableDatabase();
					Cursor c = sql.rawQuery("select Status from Registros where Aluno = 2001 order by Id", null)) {
				while (c.moveToNext())
					s.append(c.getInt(0));
			}
		}
		return s.toString();
	}

	private static void le(CatracaActivity catraca, String carteirinha) {
		EditText ed = catraca.findViewById(R.id.edCarteirinha);
		ed.setText(carteirinha);
		// ENTER key-down is what submits the card; a real reader types the number and then ENTER.
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}
}
