/*
 * Drives MainActivity and ConfirmPostActivity through posting text, photos, albums, videos and
 * form attachments, opening a stored file, rejecting bad picks and upgrading an old database. The
 * checks read the results from three places: the post_clip commands the backend records, the
 * scripts the app evaluates in the WebView (captured by the Scripts shadow), and the local
 * DatabaseHandler. Each test calls logado first, which clears the database and FileProvider
 * singletons and drains pending activity starts. Only after that do the test's own clicks and
 * results line up with getNextStartedActivityForResult. Page callbacks are made through pagina, so
 * they run on a thread other than the main one.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.utils.DigestUtils;
import evnedor.core.enums.ClipAlbumStatus;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;
import evnedor.core.enums.UsuarioTipo;

import androidx.core.content.FileProvider;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Postar texto, fotos, álbuns e vídeos; anexar arquivo num formulário; abrir um arquivo guardado. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostagemTest.Scripts.class)
public class PostagemTest extends AppTestBase {

	/** Todos os scripts avaliados na página (o ShadowWebView guarda só o último). */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		/**
		 * Static because the shadow is created per WebView while the tests read it afterwards.
		 * Copy-on-write so a test can iterate it while WebView calls on other threads keep
		 * appending.
		 */
		static final List<String> lista = new CopyOnWriteArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// Recorded before delegating, so the parent shadow still keeps its own last-script
			// value as usual.
			lista.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	/** O provedor de documentos do aparelho, de onde vêm os arquivos escolhidos. */
	public static class Galeria extends ContentProvider {
		/**
		 * Content URI mapped to a pair of absolute file path and MIME type, filled by arquivo; a
		 * URI missing from the map stands for a file that no longer exists.
		 */
		static final Map<Uri, String[]> arquivos = new HashMap<>();

		@Override
		public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) {
			// An unknown URI yields a null cursor; regrasDaEscolha uses this to reach the
			// read-failure alert.
			String[] a = arquivos.get(uri);
			if (a == null)
				return null;
			// Size and display name are read from the file on disk each time, so a file deleted
			// later reports length 0.
			Map<String, Object> valores = Map.of("mime_type", a[1], "_size", new File(a[0]).length(), "_display_name", new File(a[0]).getName());
			MatrixCursor c = new MatrixCursor(colunas);
			Object[] linha = new Object[colunas.length];
			// Each requested column gets its value from the map, and any column outside the three
			// known keys gets null; the row always has exactly as many cells as the projection.
			for (int i = 0; i < colunas.length; i++)
				linha[i] = valores.get(colunas[i]);
			c.addRow(linha);
			return c;
		}

		// o resto não é usado
		@Override public String getType(Uri uri) { return null; }
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private MainActivity main;
	private String telefone;

	/**
	 * Sets up a registered phone user with storage and camera permissions, the fake document
	 * provider, the running service and a started MainActivity. It leaves the activity queue and
	 * script list empty, so each test sees only what it triggers.
	 */
	private void logado(String telefone) throws Exception {
		this.telefone = telefone;
		// processo novo: sem o banco e os caminhos do FileProvider (singletons) de um teste anterior
		Field banco = DatabaseHandler.class.getDeclaredField("instance");
		banco.setAccessible(true);
		// Setting the static to null makes the next getInstance open a new database instead of
		// reusing one bound to an earlier test's context.
		banco.set(null, null);
		Field caminhos = FileProvider.class.getDeclaredField("sCache");
		caminhos.setAccessible(true);
		((Map<?, ?>) caminhos.get(null)).clear();
		cadastra(telefone, UsuarioTipo.PHONE);
		Robolectric.setupContentProvider(Galeria.class, "evnedor.teste.galeria");
		// Granting storage and camera permissions up front keeps the picker buttons from stopping
		// at a permission request.
		shadowOf(app).grantPermissions(CompatibilityUtils.getStorageAndCameraPermission(app));
		iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		// Drains every start-for-result queued during launch, so the next poll in a test returns
		// the picker or confirmation it caused.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			; // o pedido de permissão do calendário
		// Scripts evaluated while the page loaded are dropped, so later checks such as the exact
		// list in anexaPdfEAbreArquivo only see this test's calls.
		Scripts.lista.clear();
	}

	/** A página chama o handler na thread dela. */
	private static void pagina(Runnable chamada) throws InterruptedException {
		// join blocks until the call has returned, so the test continues only after the handler
		// has run on a non-main thread, as it would from the page.
		Thread t = new Thread(chamada);
		t.start();
		t.join();
	}

	/** O seletor que a atividade abriu devolve esse resultado. */
	private static void escolhe(Activity a, Intent resultado) {
		// Takes the most recent start-for-result and feeds it back with RESULT_OK and the given
		// data, like a picker returning a choice; it fails if nothing was started.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, resultado);
	}

	private List<JsonObject> posts() {
		List<JsonObject> r = new ArrayList<>();
		// Filtering on the phone keeps out post_clip commands from other tests' users; the clip
		// objects come back in the order the backend recorded them.
		for (JsonObject p : backend.getComandosRecebidos("post_clip"))
			if (p.get("phone").getAsString().equals(telefone))
				r.add(p.getAsJsonObject("clip"));
		return r;
	}

	@Test
	public void mensagemDeTexto() throws Exception {
		logado("+5511990008001");
		// Loading the chat page gives the WebView a document for the later updateChat() call.
		main.<WebView>findViewById(R.id.webView).loadUrl(backend.getBaseUrl() + "mobile/chat.xhtml?grupo=7");
		EditText ed = main.findViewById(R.id.edMessage);
		assertEquals(View.GONE, ed.getVisibility());
		// Argument order, traced through the assertion below: group 7, student 2001, the feed
		// type, guardian id 1001 and grouping 3 end up as grupo, aluno, responsavel_id and
		// agrupamento in the posted clip.
		pagina(() -> main.doHabilitarEnviarMensagemChat(true, 7, 2001, FeedType.GRUPO_MENSAGENS.ordinal(), 1001, 3));
		espera("barra de mensagem", 5000, () -> ed.getVisibility() == View.VISIBLE);

		ed.setText("   "); // texto vazio não posta nada
		main.findViewById(R.id.btEnviar).performClick();
		ed.setText("Bom dia, professora");
		main.findViewById(R.id.btEnviar).performClick();
		// The field is cleared as soon as the send is accepted, before the upload finishes.
		assertEquals("", ed.getText().toString());
		espera("post_clip e aviso à página", 20000, () -> posts().size() == 1 && Scripts.lista.contains("updateChat();"));
		JsonObject clip = posts().get(0);
		// origem carries the install id, and id_origem 1 marks this as the first clip sent from
		// this install.
		assertEquals(EvneDorUtils.getInstallId(preferencias()), clip.get("origem").getAsString());
		assertEquals("Bom dia, professora", clip.get("mensagem").getAsString());
		assertEquals(List.of(1, (int) ClipType.TEXTO.getValue(), ClipStatus.POSTADO.ordinal(), FeedType.GRUPO_MENSAGENS.ordinal(), 7, 2001, 1001, 3),
				campos(clip, "id_origem", "tipo", "status", "feed_type", "grupo", "aluno", "responsavel_id", "agrupamento"));
		assertTrue(clip.get("responsavel").getAsBoolean() && clip.getAsJsonArray("files").size() == 0);
		// After a successful post, no clip is left in the send queue.
		assertTrue(DatabaseHandler.getInstance(app).listClipsAEnviar().isEmpty());

		// From here the backend refuses posts with this reason; the finally block restores normal
		// behaviour even if the wait times out.
		backend.recusaPostagens("Grupo encerrado");
		try {
			ed.setText("Alguém aí?");
			main.findViewById(R.id.btEnviar).performClick();
			// Clip 2 is the second message; the refusal is stored locally as ERRO_UPLOAD together
			// with the backend's reason.
			espera("recusa", 20000, () -> DatabaseHandler.getInstance(app).getClipEnviado(2).getStatus() == ClipStatus.ERRO_UPLOAD);
		} finally {
			backend.recusaPostagens(null);
		}
		assertEquals("Grupo encerrado", DatabaseHandler.getInstance(app).getClipEnviado(2).getMotivo());
		// Two posts in total, the accepted one and the refused one, which shows the
		// whitespace-only text was never posted.
		assertEquals(2, posts().size()); // o texto vazio não foi
	}

	@Test
	public void albumDeDuasImagensPeloDrive() throws Exception {
		logado("+5511990008002");
		// Enables posting to the feed: group 40 and category 5 show up as grupo and categoria in
		// the final clip.
		pagina(() -> main.doHabilitarEnviarMensagemFeed(40, 2001, FeedType.CLIPS.ordinal(), "1A", 5, 0));
		// With a camera feature present, the button opens a chooser that wraps the gallery pick
		// and offers capture intents as initial intents.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app).grantPermissions(CompatibilityUtils.getStorageAndCameraPermission(app));
		main.findViewById(R.id.btCamera).performClick();
		Intent escolha = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		assertTrue(((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Parcelable[] camera = escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// One string comparison checks both the order and the actions: photo capture first, then
		// video capture.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) camera[0]).getAction() + ((Intent) camera[1]).getAction());

		// Two distinct PNGs, 40 and 50 pixels wide, come back as a multi-item ClipData, like a
		// multiple selection.
		shadowOf(main).receiveResult(escolha, Activity.RESULT_OK, selecao(imagem("a.png", 40), imagem("b.png", 50)));
		ConfirmPostActivity confirma = confirmacao();
		FlexboxLayout miniaturas = confirma.findViewById(R.id.vThumbs);
		// Selects the second thumbnail (b.png); btRemover then drops it, leaving only a.png.
		miniaturas.getChildAt(1).performClick(); // tira b
		confirma.findViewById(R.id.btRemover).performClick();
		espera("remoção", 10000, () -> miniaturas.getChildCount() == 1);
		// btAdd opens another picker on the confirmation screen, and its single result adds c.png
		// after a.png.
		confirma.findViewById(R.id.btAdd).performClick(); // põe c
		escolhe(confirma, new Intent().setData(imagem("c.png", 60)));
		espera("miniaturas", 10000, () -> miniaturas.getChildCount() == 2);
		((EditText) confirma.findViewById(R.id.edLegenda)).setText("Passeio");
		confirma.findViewById(R.id.btEnviar).performClick();
		// Sending finishes the confirmation screen at once; the upload goes on in the background.
		assertTrue(confirma.isFinishing());

		// Two post_clip commands per album: the first registers it as AGUARDANDO_UPLOAD, and the
		// second, after the files are on Drive, carries POSTADO and the file list.
		espera("upload e post_clip", 30000, () -> posts().size() == 2);
		assertEquals(ClipStatus.AGUARDANDO_UPLOAD.ordinal(), posts().get(0).get("status").getAsInt());
		JsonObject clip = posts().get(1);
		assertEquals("Passeio", clip.get("mensagem").getAsString());
		assertEquals(List.of((int) ClipType.GDOC_ALBUM.getValue(), ClipStatus.POSTADO.ordinal(), 40, 5), campos(clip, "tipo", "status", "grupo", "categoria"));
		JsonArray arquivos = clip.getAsJsonArray("files");
		assertEquals(2, arquivos.size());
		for (int i = 0; i < 2; i++) {
			JsonObject f = arquivos.get(i).getAsJsonObject();
			assertEquals(i == 0 ? "a.png" : "c.png", f.get("name").getAsString());
			assertEquals(List.of(ClipAlbumStatus.FINALIZADO.ordinal(), 1), campos(f, "status", "storage"));
			String id = f.get("gdoc_id").getAsString();
			// The hash sent for each file must be the MD5 of the bytes actually stored under its
			// gdoc_id.
			assertEquals(f.get("hash").getAsString(), DigestUtils.md5Hex(backend.getArquivoDrive(id)));
			// permissão de leitura para quem tem o link
			assertEquals(200, ((HttpURLConnection) new URL(backend.getBaseUrl() + "drive/view/" + id).openConnection()).getResponseCode());
		}
		// The progress call names the clip as installId_1, matching id_origem 1 of the first clip
		// from this install.
		assertTrue(Scripts.lista.contains("onUploadProgress('" + EvneDorUtils.getInstallId(preferencias()) + "_1', 100);"));
	}

	@Test
	public void videoPeloVimeoEAnexoDeFormulario() throws Exception {
		logado("+5511990008003");
		pagina(() -> main.doHabilitarEnviarMensagemChat(false, 9, 0, FeedType.GRUPO_MENSAGENS.ordinal(), 0, 0));
		// A fixed seed makes the 300000 bytes the same on every run, so the Vimeo content can be
		// compared byte for byte.
		byte[] conteudo = new byte[300000];
		new Random(8).nextBytes(conteudo);
		Uri video = arquivo("festa.mp4", "video/mp4", conteudo);

		main.findViewById(R.id.btCamera).performClick();
		escolhe(main, new Intent().setData(video));
		confirmacao().findViewById(R.id.btEnviar).performClick();
		// The second post_clip reports both the clip and its file as awaiting processing, because
		// the video still has to be converted after upload.
		espera("vídeo enviado, em conversão", 30000, () -> posts().size() == 2);
		JsonObject arquivo = posts().get(1).getAsJsonArray("files").get(0).getAsJsonObject();
		assertEquals(List.of(ClipStatus.AGUARDANDO_PROCESSAMENTO.ordinal(), ClipAlbumStatus.AGUARDANDO_PROCESSAMENTO.ordinal(), 2),
				List.of(posts().get(1).get("status").getAsInt(), arquivo.get("status").getAsInt(), arquivo.get("storage").getAsInt()));
		assertArrayEquals(conteudo, backend.getVideoVimeo(arquivo.get("gdoc_id").getAsString()));
		espera("conversão", 45000, () -> posts().size() == 3); // o UploadManager volta a olhar a cada 30 s
		assertEquals(ClipStatus.POSTADO.ordinal(), posts().get(2).get("status").getAsInt());
		assertTrue(Scripts.lista.contains("onUploadProgress('" + EvneDorUtils.getInstallId(preferencias()) + "_1', 100);"));

		// anexo de formulário: um vídeo novo vai ao Vimeo e é registrado (set_video); o mesmo de novo não sobe
		pagina(main::doSelecionarArquivo);
		Intent escolha = shadowOf(main).getNextStartedActivityForResult().intent;
		// Packed into one string: a GET_CONTENT action, no EXTRA_ALLOW_MULTIPLE at all, and
		// exactly images, videos and PDFs as allowed types.
		assertEquals(Intent.ACTION_GET_CONTENT + " false [image/*, video/*, application/pdf]", escolha.getAction() + " "
				+ escolha.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE) + " " + Arrays.toString(escolha.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
		shadowOf(main).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(video));
		espera("setArquivoSelecionado", 30000, () -> selecionados().size() == 1);
		JsonObject anexo = selecionados().get(0);
		assertEquals("VIMEO_VIDEO", anexo.get("tipo").getAsString());
		// storageSpace equals the file length in bytes, 300000 here.
		assertEquals(conteudo.length, anexo.get("storageSpace").getAsInt());
		assertArrayEquals(conteudo, backend.getVideoVimeo(anexo.get("fileId").getAsString()));
		espera("set_video", 10000, () -> !backend.getComandosRecebidos("set_video").isEmpty());
		JsonObject registro = backend.getComandosRecebidos("set_video").get(0);
		// The set_video registration must carry the same id, hash and private id that were handed
		// to the page.
		assertEquals(List.of(anexo.get("fileId"), anexo.get("hash"), anexo.get("vimeoPrivateId")),
				List.of(registro.get("gdoc_id"), registro.get("hash"), registro.get("vimeo_private_id")));
		pagina(main::doSelecionarArquivo);
		escolhe(main, new Intent().setData(video));
		espera("setArquivoSelecionado", 30000, () -> selecionados().size() == 2);
		// The second pick of the same video yields an identical field set, so the earlier Vimeo
		// upload is reused.
		assertEquals(anexo, selecionados().get(1)); // o mesmo vídeo do Vimeo, sem novo upload
	}

	@Test
	public void anexaPdfEAbreArquivo() throws Exception {
		logado("+5511990008004");
		// A small byte array that starts with a PDF header; its MIME type comes from the provider
		// as application/pdf.
		byte[] pdf = "%PDF-1.4 boletim".getBytes("UTF-8");
		pagina(main::doSelecionarArquivo);
		Uri boletim = arquivo("boletim.pdf", "application/pdf", pdf);
		// o provedor entrega o arquivo por um pipe: nada disponível antes da leitura
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(boletim, () -> new ByteArrayInputStream(pdf) {
			@Override public synchronized int available() { return 0; }
		});
		escolhe(main, new Intent().setData(boletim));
		espera("setArquivoSelecionado", 30000, () -> selecionados().size() == 1);
		JsonObject anexo = selecionados().get(0);
		assertEquals("GDOC_PDF", anexo.get("tipo").getAsString());
		String id = anexo.get("fileId").getAsString();
		// The Drive copy must match the original bytes, even though the stream never reported
		// anything available.
		assertArrayEquals(pdf, backend.getArquivoDrive(id));

		Scripts.lista.clear();
		// Drains the gallery pick left in the queue, so the next start seen is the viewer.
		while (shadowOf(main).getNextStartedActivity() != null)
			; // a galeria
		// Opens the attachment using the storage, id and hash the page was given; the last
		// argument is passed as 1.
		pagina(() -> main.doViewFile(anexo.get("storage").getAsLong(), id, anexo.get("hash").getAsString(), 1));
		espera("visualizador", 20000, () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent ver = shadowOf(main).getNextStartedActivity();
		// The viewer gets the downloaded file through the app's FileProvider authority, with the
		// PDF MIME type.
		assertEquals(Intent.ACTION_VIEW + " application/pdf evnedor.android.escolamodelo.provider", ver.getAction() + " " + ver.getType() + " " + ver.getData().getAuthority());
		// The shared file lives in the Temp folder under the app directory, named by the URI's
		// last path segment.
		File baixado = new File(new File(EvneDorUtils.getEvneDorDir(app), "Temp"), ver.getData().getLastPathSegment());
		assertArrayEquals(pdf, Files.readAllBytes(baixado.toPath()));
		espera("fim do download", 5000, () -> Scripts.lista.contains("onDownloadFinish('" + id + "');"));
		// The list was cleared before the download, so it must hold exactly these four calls in
		// this order: connecting, start, 100 % progress and finish.
		assertEquals(List.of("onDownloadConnecting('" + id + "');", "onDownloadStart('" + id + "', false);",
				"onDownloadProgress('" + id + "', false, 100);", "onDownloadFinish('" + id + "');"), Scripts.lista);

		// An id the backend does not know makes the download fail and show the failed-download
		// alert.
		pagina(() -> main.doViewFile(1, "naoexiste", null, 1));
		espera("falha", 20000, () -> alerta(R.string.falha_baixando_arquivo));
	}

	@Test
	public void regrasDaEscolha() throws Exception {
		logado("+5511990008005");
		pagina(() -> main.doHabilitarEnviarMensagemChat(false, 9, 0, FeedType.GRUPO_MENSAGENS.ordinal(), 0, 0));
		// Twenty-one images, 20 to 40 pixels wide, so each one is distinct.
		Uri[] muitas = new Uri[21];
		for (int i = 0; i < muitas.length; i++)
			muitas[i] = imagem("m" + i + ".png", 20 + i);
		// Each case pairs a picker result with the alert it must cause: too many files, an empty
		// video, an unsupported text file, and a URI the provider cannot resolve.
		Object[][] casos = {
				{ selecao(muitas), R.string.numero_maximo_arquivos_excedidos },
				{ new Intent().setData(arquivo("vazio.mp4", "video/mp4", new byte[0])), R.string.arquivo_em_branco },
				{ new Intent().setData(arquivo("nota.txt", "text/plain", "oi".getBytes())), R.string.tipo_arquivo_nao_suportado },
				{ new Intent().setData(Uri.parse("content://evnedor.teste.galeria/sumiu.png")), R.string.falha_lendo_arquivo } };
		for (Object[] caso : casos) {
			main.findViewById(R.id.btCamera).performClick();
			Intent escolha = shadowOf(main).getNextStartedActivityForResult().intent;
			// No camera feature is set in this test, so the button goes straight to GET_CONTENT
			// with multiple selection.
			assertEquals(Intent.ACTION_GET_CONTENT, escolha.getAction()); // sem câmera, a galeria direto
			assertTrue(escolha.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
			shadowOf(main).receiveResult(escolha, Activity.RESULT_OK, (Intent) caso[0]);
			espera("alerta " + caso[1], 10000, () -> alerta((Integer) caso[1]));
			// A rejected pick must not start the confirmation screen, and the queue has to be
			// empty before the next case clicks again.
			assertNull(shadowOf(main).getNextStartedActivityForResult()); // nada vai à confirmação
		}
	}

	@Test
	public void fotoDaCamera() throws Exception {
		logado("+5511990008007");
		pagina(() -> main.doHabilitarEnviarMensagemChat(false, 9, 0, FeedType.GRUPO_MENSAGENS.ordinal(), 0, 0));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app).grantPermissions(CompatibilityUtils.getStorageAndCameraPermission(app));
		main.findViewById(R.id.btCamera).performClick();
		Intent escolha = shadowOf(main).getNextStartedActivityForResult().intent;
		// o app da câmera grava a foto onde o pedido manda e responde sem dados
		Uri saida = ((Intent) escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = app.getContentResolver().openOutputStream(saida)) {
			ImageIO.write(new BufferedImage(70, 70, BufferedImage.TYPE_INT_RGB), "png", out);
		}
		// Robolectric decodes bitmaps from these size hints rather than from the real pixels.
		ShadowBitmapFactory.provideWidthAndHeightHints(saida, 70, 70);
		// A null result is what a camera app returns when it wrote to EXTRA_OUTPUT, so the
		// activity has to find the photo at that URI.
		shadowOf(main).receiveResult(escolha, Activity.RESULT_OK, null);
		ConfirmPostActivity confirma = confirmacao(); // com a miniatura da foto
		ClipAlbum foto = (ClipAlbum) ((List<?>) confirma.getIntent().getSerializableExtra("files")).get(0);
		assertEquals(ClipAlbumType.IMAGEM, foto.getType());
		assertTrue(foto.getName().startsWith("camera") && new File(foto.getArquivo()).length() > 0);
		// Only the app's copy is kept; no file starting with "camera" may stay in the app
		// directory.
		assertEquals(0, EvneDorUtils.getEvneDorDir(app).listFiles((d, n) -> n.startsWith("camera")).length); // a foto original foi apagada
	}

	@Test
	public void falhaPermanenteDeUploadNotifica() throws Exception {
		logado("+5511990008006");
		pagina(() -> main.doHabilitarEnviarMensagemChat(false, 9, 0, FeedType.GRUPO_MENSAGENS.ordinal(), 0, 0));
		main.findViewById(R.id.btCamera).performClick();
		escolhe(main, new Intent().setData(imagem("d.png", 30)));
		ConfirmPostActivity confirma = confirmacao();
		// Deleting the POST_ copies the app made after the pick makes the later upload fail when
		// it reads the file, which is the permanent failure under test.
		for (File f : EvneDorUtils.getEvneDorDir(app).listFiles((d, n) -> n.startsWith("POST_")))
			assertTrue(f.delete()); // a cópia some antes do upload
		confirma.findViewById(R.id.btEnviar).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for both the error post and exactly one notification.
		espera("post com erro e aviso", 30000, () -> posts().size() == 2 && shadowOf(nm).size() == 1);
		assertEquals(ClipStatus.ERRO_UPLOAD.ordinal(), posts().get(1).get("status").getAsInt());
		// The same failed-read message goes both to the backend as motivo and into the
		// notification text.
		assertEquals(app.getString(R.string.falha_lendo_arquivo), posts().get(1).get("motivo").getAsString());
		Notification aviso = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.falha_upload), aviso.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.falha_lendo_arquivo), aviso.extras.getString(Notification.EXTRA_TEXT));
	}

	/** Banco da versão 11: a atualização refaz ClipsEnviados e cria VideoController sem repetir colunas. */
	@Test
	public void bancoDeVersaoAntigaAtualiza() throws Exception {
		// Resets the singleton so getInstance opens the file prepared below instead of a database
		// already open in this process.
		Field banco = DatabaseHandler.class.getDeclaredField("instance");
		banco.setAccessible(true);
		banco.set(null, null);
		// Creates a database with this name holding two bare tables at version 11, so opening it
		// through DatabaseHandler runs the upgrade path.
		try (SQLiteDatabase antigo = app.openOrCreateDatabase("EvneDor", Context.MODE_PRIVATE, null)) {
			antigo.execSQL("CREATE TABLE ClipsEnviados (Id INTEGER PRIMARY KEY)");
			antigo.execSQL("CREATE TABLE ConfirmPhoneNumberTester (Id INTEGER PRIMARY KEY)");
			antigo.setVersion(11);
		}
		// Reaching the final version without an exception shows the upgrade steps ran over the old
		// tables.
		assertEquals(23, DatabaseHandler.getInstance(app).getWritableDatabase().getVersion());
	}

	private static List<Integer> campos(JsonObject o, String... nomes) {
		List<Integer> r = new ArrayList<>();
		// Each field must exist and be numeric; a missing name throws a NullPointerException, and
		// a value that is not a number throws, rather than adding a placeholder.
		for (String n : nomes)
			r.add(o.get(n).getAsInt());
		return r;
	}

	private boolean alerta(int mensagem) {
		// True only when an alert exists and its message equals the resource text; the check is
		// repeated on each poll by espera.
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(mensagem).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Os campos de cada setArquivoSelecionado dado à página. */
	private List<JsonObject> selecionados() {
		List<JsonObject> r = new ArrayList<>();
		for (String s : Scripts.lista)
			if (s.startsWith("setArquivoSelecionado(")) {
				JsonObject campos = new JsonObject();
				// 22 is the length of "setArquivoSelecionado(", so the substring is the JSON array
				// between the parentheses; each element's name becomes a key holding its value.
				for (JsonElement e : JsonParser.parseString(s.substring(22, s.lastIndexOf(')'))).getAsJsonArray())
					campos.add(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("value"));
				r.add(campos);
			}
		return r;
	}

	private ConfirmPostActivity confirmacao() throws Exception {
		// Waits for the started activity and checks that it is ConfirmPostActivity before building
		// that activity from the same intent.
		espera("ConfirmPostActivity", 10000, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ConfirmPostActivity.class.getName(), intent.getComponent().getClassName());
		// o quadro que o Android tiraria de cada vídeo para a miniatura
		List<?> arquivos = (List<?>) intent.getSerializableExtra("files");
		// Each video in the files extra gets a 64x48, 2000 ms entry and a frame one second in
		// (1000000 µs), so the thumbnail can be built under Robolectric.
		for (Object o : arquivos)
			if (((ClipAlbum) o).getType() == ClipAlbumType.VIDEO) {
				String v = ((ClipAlbum) o).getArquivo();
				ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
				ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
				ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
				ShadowMediaMetadataRetriever.addFrame(v, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			}
		ConfirmPostActivity c = inicia(ConfirmPostActivity.class, intent);
		FlexboxLayout miniaturas = c.findViewById(R.id.vThumbs);
		// The screen is ready once every file has a thumbnail and the send button is enabled;
		// tests click only after this.
		espera("miniaturas", 10000, () -> c.findViewById(R.id.btEnviar).isEnabled() && miniaturas.getChildCount() == arquivos.size());
		return c;
	}

	private Uri arquivo(String nome, String tipo, byte[] conteudo) throws IOException {
		// Writes the bytes to the cache directory under the given name, which then becomes the
		// display name the provider reports.
		File f = new File(app.getCacheDir(), nome);
		Files.write(f.toPath(), conteudo);
		Uri uri = Uri.parse("content://evnedor.teste.galeria/" + nome);
		Galeria.arquivos.put(uri, new String[] { f.getAbsolutePath(), tipo });
		// Each open gets a new FileInputStream, so the same URI can be read more than once, as the
		// repeated video pick does.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(f);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return uri;
	}

	/** Uma foto PNG quadrada; o Robolectric a decodifica com esse lado (fotos distintas, JPEGs distintos). */
	private Uri imagem(String nome, int lado) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black square image; only the side length makes pictures differ, which is why tests
		// pass a different size per name.
		ImageIO.write(new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB), "png", out);
		Uri uri = arquivo(nome, "image/png", out.toByteArray());
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, lado, lado);
		return uri;
	}

	private static Intent selecao(Uri... uris) {
		// Needs at least one URI: the first creates the ClipData without a label and the rest are
		// added as items in order.
		ClipData dados = ClipData.newRawUri(null, uris[0]);
		for (int i = 1; i < uris.length; i++)
			dados.addItem(new ClipData.Item(uris[i]));
		Intent i = new Intent();
		i.setClipData(dados);
		return i;
	}
}
