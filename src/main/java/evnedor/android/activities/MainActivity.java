/*
 * Hosts the app's main WebView, logs it in to the active web server with the stored phone number
 * and access token, and bridges the page and native features in both directions. The page calls
 * the @JavascriptInterface methods through the "handler" object to set the posting context, view
 * files, pick and upload files, and join calls. Native code answers by evaluating page functions
 * such as onUploadFileProgress or updateChat. Receivers registered in onCreate and unregistered in
 * onDestroy turn clip state changes, upload progress and login commands into page refreshes.
 * Fields set before a permission request or picker are read again when the result arrives, so they
 * are saved with the instance state.
 */
package evnedor.android.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.core.StoredFile;
import evnedor.android.core.UploadFileProgressListener;
import evnedor.android.core.ViewFileException;
import evnedor.android.core.ViewFileProgressListener;
import evnedor.android.core.WebServerInfo;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.android.utils.WebViewUtils;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.UsuarioTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vimeo.enums.TranscodeStatus;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

import timber.log.Timber;

/**
 * Serves as the cancel listener for dialogs (cancelling exits the app), the click listener for the
 * camera and send buttons, and the upload progress listener whose callbacks are forwarded to the
 * page.
 */
public class MainActivity extends EvneDorActivity implements DialogInterface.OnCancelListener, View.OnClickListener, UploadFileProgressListener {
	
	private static final String TAG = "MainActivity";
	
	/**
	 * Each flag in this array is set on the Jitsi options, true only when the page's
	 * comma-separated feature list contains it; flags absent from the array keep the SDK defaults.
	 */
	private static final String[] FEATURES = new String[] {
		"pip.enabled",
		"invite.enabled",
		"recording.enabled",
		"live-streaming.enabled",
		"meeting-password.enabled",
		"remote-mute.enabled",
		"kick.enabled",
		"filmstrip.enabled",
		"tile-view.enabled",
		"raise-hand-evnedor.enabled",
		"raise-hand.enabled",
		"close-captions.enabled",
		"video-share.enabled",
		"audio.enabled",
		"video.enabled",
	};

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult; onActivityResult
	 * has no branch for CHEGADA or JITSI_MEET, so their results change nothing here.
	 */
	private static final int REQUEST_VERIFICA_NUMERO = 0;
	private static final int REQUEST_FILE_SELECTION = 1;
	private static final int REQUEST_CONFIRM_POST = 2;
	private static final int REQUEST_WEBVIEW_FILE_CHOOSER = 3;

	/**
	 * Permission request codes; the storage codes tell onRequestPermissionsResult which picker or
	 * viewer to resume once access is granted.
	 */
	private static final int PERMISSION_REQUEST_STORAGE = 4;
	private static final int PERMISSION_REQUEST_CALENDAR = 5;
	private static final int PERMISSION_REQUEST_STORAGE_VIEW_FILE = 6;
	private static final int PERMISSION_REQUEST_STORAGE_WEBVIEW = 7;

	private static final int TERCEIRO = 8;
	private static final int CHEGADA = 9;
	private static final int JITSI_MEET = 10;
	
	/**
	 * Shared by every instance; generateRequestCode hands out its current value and then
	 * increments it, so the first code returned is 1.
	 */
	private static int nextRequestCode = 1;

	/**
	 * Guards the splash and progress dialogs and firstShow, which startWait and stopWait change in
	 * runnables posted to the UI thread.
	 */
	private final Object lock = new Object();
	private final Object processingClickLock = new Object();
	/**
	 * JavaScript snippets queued by onClipRecebido and drained by EvaluateJavascriptQueueRunnable
	 * on the executor thread, hence the concurrent queue.
	 */
	private final Queue<String> updateQueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Runs the delayed queue drain on one thread, so drains never overlap; it is shut down in
	 * onDestroy.
	 */
	private final ScheduledExecutorService clipRecebidoExecutor = Executors.newSingleThreadScheduledExecutor();

	private WebView web;
	private Button btCamera;
	private Button btEnviar;
	private EditText edMensagem;
	
	/**
	 * Set by onPageStarted; a second start before onPageFinished marks the load as redirecting,
	 * and onPageFinished clears both.
	 */
	private boolean loading;
	private boolean redirecting;
	
	private ProgressDialog progress;
	/**
	 * Set by load errors or the error page title; while it or redirecting is set, onPageFinished
	 * keeps the wait dialog visible.
	 */
	private boolean inError;
	/**
	 * True until the first stopWait dismisses the splash; picks the full-screen splash or the
	 * smaller progress dialog in startWait.
	 */
	private boolean firstShow;
	/**
	 * Mirrors whether FLAG_KEEP_SCREEN_ON is set on the window, so the flag is only added or
	 * cleared on a change of page type.
	 */
	private boolean keepScreenOn = false;

	/**
	 * Last finished URL on a known server; the back target from external pages and the reload
	 * target after a host lookup failure or status 0.
	 */
	private String lastUrl;
	/**
	 * Server chosen by the last doLogin; page events report connection success or failure to it.
	 */
	private WebServerInfo.WebServer lastWebServer;
	/**
	 * Updated in onPause and onResume; onPageFinished reads it to avoid starting the message
	 * service from the background on Android O and later.
	 */
	private boolean isInForeground;

	private Dialog firstProgress;
	private ZoomManager zoomManager;
	private boolean processingClick = false;

	/**
	 * Posting context supplied by the page through doHabilitarEnviarMensagemChat or
	 * doHabilitarEnviarMensagemFeed, and passed on to ConfirmPostActivity or to text clips.
	 */
	private boolean responsavel;
	private long grupo;
	private long aluno;
	private FeedType feedType;
	private String turmas;
	private long responsavelId;
	private long categoria;
	private long agrupamento;
	/**
	 * Temporary file the camera writes into, created by showSelectFile only when a camera is
	 * supported and deleted once the picker result has been handled.
	 */
	private File tmpPhotoFile;
	/**
	 * Set by showSelectImageVideo and showSelectImageVideoPdf before the picker opens and read
	 * when the result is processed.
	 */
	private boolean allowPdf;
	private boolean allowMultiple;
    /**
     * File to view, stored by openFile(String, ...) so the no-argument openFile can still find it
     * after an asynchronous permission request.
     */
    private String id;
    private String hash;
    private int version;
    private String preferredApps;
    private long storage;
	private List<EvneDorBroadcastReceiver> receivers;
	/**
	 * Pending delayed drain of updateQueue; onClipRecebido cancels and replaces it so a burst of
	 * received clips collapses into one drain.
	 */
	private ScheduledFuture<?> lastClipRecebido;
	/**
	 * Kept apart from the list so onPageFinished can clear its per-clip progress cache.
	 */
	private UploadProgressBroadcast uploadProgressReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvneDorUtils.onAppCreate(this);
		// Runs before any page loads, so the page never sees the clips this removes.
		DatabaseHandler.getInstance(this).clearOldClips();

		setContentView(R.layout.main);
		web = (WebView) findViewById(R.id.webView);
		btCamera = (Button) findViewById(R.id.btCamera);
		btEnviar = (Button) findViewById(R.id.btEnviar);
		edMensagem = (EditText) findViewById(R.id.edMessage);
		
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		// Exposes this activity's @JavascriptInterface methods to the page as window.handler.
		web.addJavascriptInterface(this, "handler");
		web.setWebViewClient(new EvneDorWebViewClient());
		web.setWebChromeClient(new EvneDorWebChromeClient());
		web.setBackgroundColor(Color.WHITE);
		applyLayerType();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		}
		
		// A stored "clear_cache" flag of true wipes the WebView cache, including files on disk,
		// before the first load.
		if (preferences.getBoolean("clear_cache", false)) {
			web.clearCache(true);
		}
		
		btCamera.setOnClickListener(this);
		btEnviar.setOnClickListener(this);

		// The composer stays hidden until the page enables posting through one of the doHabilitar
		// methods.
		setEnviarMensagemVisibility(View.GONE);

		inError = false;
		loading = false;
		redirecting = false;
		firstShow = true;
		
		zoomManager = new ZoomManager(this);
		Bundle extras = getIntent().getExtras();
		// Without both a phone number and an access token the login URL cannot be built, so the
		// verification activity runs first and its result later starts login.
		if (StringUtils.isBlank(preferences.getString("phone_number", null))
			|| StringUtils.isBlank(preferences.getString("access_token", null))
		) {
			doVerificaNumero();
		} else {
			checkPermissions();
			// Extras naming an event and a guardian open straight into that event's feed after
			// login.
			if (extras != null && extras.containsKey("evento") && extras.containsKey("responsavel")) {
				doLoginEvento(extras.getLong("evento"), extras.getLong("responsavel"));
			} else {
				doLogin(null);
			}
		}
		
		// Each receiver supplies its own filter; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts sent from within this app.
		receivers = new ArrayList<>(4);
		receivers.add(new ClipStateChangeBroadCast());
		receivers.add(new LoginBroadcast());
		receivers.add(uploadProgressReceiver = new UploadProgressBroadcast());
		for (EvneDorBroadcastReceiver receiver : receivers) {
			ContextCompat.registerReceiver(this, receiver, receiver.getIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * Reads the "layer_type" preference; "software" or "hardware", compared case-insensitively,
	 * sets that layer type, and any other value or a missing one keeps the default.
	 */
	private void applyLayerType() {
		String layerType = preferences.getString("layer_type", null);
		if (layerType != null) {
			if (layerType.equalsIgnoreCase("software")) {
				Timber.tag(TAG).e("Ativando aceleração de software");
				web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} else if (layerType.equalsIgnoreCase("hardware")) {
				Timber.tag(TAG).e("Ativando aceleração de hardware");
				web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				Timber.tag(TAG).e("Layer não configurado");
			}
		} else {
			Timber.tag(TAG).e("Layer não configurado");
		}
	}

	/**
	 * When the calendar permissions are already held, startup continues at once; otherwise
	 * onRequestPermissionsResult continues it with PERMISSION_REQUEST_CALENDAR, and that branch
	 * proceeds whether or not access was granted.
	 */
	private void checkPermissions() {
		String permissions[] = new String[] { 
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CALENDAR,
		};
		if (CompatibilityUtils.checkPermissions(this, permissions, PERMISSION_REQUEST_CALENDAR)) {
			doStartAfterPermissionResult();
		}
	}

	/**
	 * The two user type checks are independent, so a stored type matching both starts both
	 * activities, SMS server first.
	 */
	private void doStartAfterPermissionResult() {
		boolean usuarioTipoSMSServer = UsuarioTipo.SMS_SERVER.match(preferences.getInt("usuario_tipo", 0));
		boolean usuarioTipoAppCatraca = UsuarioTipo.APP_CATRACA.match(preferences.getInt("usuario_tipo", 0));
		if (usuarioTipoSMSServer) {
			showSmsServer();
		} 
		if (usuarioTipoAppCatraca) {
			showAppCatraca();
		}
	}

	@Override
	protected void onDestroy() {
		// Mirrors the registration in onCreate; shutdownNow also cancels a drain of updateQueue
		// that has not started yet.
		for (EvneDorBroadcastReceiver receiver : receivers){
			unregisterReceiver(receiver);
		}
		clipRecebidoExecutor.shutdownNow();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("evento") && extras.containsKey("responsavel")) {
				doLoginEvento(extras.getLong("evento"), extras.getLong("responsavel"));
			} else if (extras.containsKey("clip")) {
				doLogin(null);
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.isInForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.isInForeground = true;
	}

	/**
	 * Inicia atividade para inserir o número de telefone
	 */
	private void doVerificaNumero() {
		Intent intent = new Intent(MainActivity.this, VerificaNumeroActivity.class);
		startActivityForResult(intent, REQUEST_VERIFICA_NUMERO);
	}
	
	/**
	 * Inicia atividade para lidar com SMSs enviados pelo servidor
	 */
	private void showSmsServer() {
		Intent intent = new Intent(this, SmsServerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	/**
	 * Inicia atividade para lidar com acesso à catraca
	 */
	private void showAppCatraca() {
		Intent intent = new Intent(this, CatracaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	/**
	 * Sai do programa
	 */
	private void sair() {
		MainActivity.this.finish();
	}

	/**
	 * Quando detecta que o botão voltar foi pressionado, tenta voltar para a página anterior
	 */
	@Override
	public void onBackPressed() {
		String url = web.getUrl();
		if (url != null) {
			if (isExternalPage(url)) {
				if (lastUrl != null) {
					web.loadUrl(lastUrl);
				} else {
					sair();
				}
			} else if (!StringUtils.isBlank(url) && url.contains("/index.xhtml") 
				|| url.endsWith("/perfil.xhtml")
				|| url.endsWith("/update.xhtml")
			) {
				sair();	
			} else {
				WebViewUtils.evaluateJavascript(web, "doBack();");
			}
		} else {
			sair();
		}
	}

	/**
	 * Verifica se a página não é o servidor eschola
	 * @param url a URL da página
	 * @return verdadeiro se URL é externa
	 */
	private boolean isExternalPage(String url) {
		for (WebServerInfo.WebServer server : webServerInfo.getServers()) {
			String address = server.getAddress();
			if (url.startsWith(address) && !url.startsWith(address + "boletoItau.xhtml") && !url.startsWith(address + "ticket")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Quando usuário cancela atividades e diálogos
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		sair();
	}

	/**
	 * Resultados de atividades
	 * @param request código de requisição
	 * @param result código de resultado
	 * @param data intent com dados
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == REQUEST_VERIFICA_NUMERO) {
			if (result == Activity.RESULT_OK) {
				checkPermissions();
				doLogin(null);
			} else {
				sair();
			}
		} else if (request == REQUEST_FILE_SELECTION) {
			if (result == Activity.RESULT_OK) {
				// Resolving and copying the picked files can block, so it runs off the UI thread.
				doUploadFileOnThread(data);
			} else {
				// A cancelled picker leaves the camera temp file unused, so it is removed here.
				FileUtils.delete(tmpPhotoFile);
			}
		} else if (request == REQUEST_WEBVIEW_FILE_CHOOSER) {
			if (result == Activity.RESULT_OK) {
				doWebViewUploadFile(data);
			} else {
				FileUtils.delete(tmpPhotoFile);
			}
		} else if (request == TERCEIRO) {
			if (result == Activity.RESULT_OK) {
				WebViewUtils.evaluateJavascript(web, "updateTerceiros();");
			}
		} else if (request == REQUEST_CONFIRM_POST) {
			if (result == Activity.RESULT_CANCELED) {
				// ConfirmPostActivity hands back the caption on cancel so the user's text is
				// restored, and clears it after a successful post.
				edMensagem.setText(data.getStringExtra("legenda"));
			} else if (result == Activity.RESULT_OK) {
				edMensagem.setText("");
			}
		}
	}
	
	/**
	 * Runs the page-requested upload on a new thread; any failure is shown as an error, and the
	 * camera temp file is deleted afterwards, or marked for deletion on exit when the delete
	 * fails.
	 */
	private void doWebViewUploadFile(final Intent data) {
		new Thread() {
			@Override
			public void run() {
				try {
					execUploadFile(data);
				} catch(Throwable t) {
					showError(t);
				} finally {
					if (tmpPhotoFile != null && tmpPhotoFile.exists()) {
						if (!tmpPhotoFile.delete()) {
							tmpPhotoFile.deleteOnExit();
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Proceeds only when exactly one supported file was selected; the finally block makes sure the
	 * page's upload indicator is closed even when the upload throws.
	 */
	private void execUploadFile(final Intent data) throws Throwable {
		ArrayList<ClipAlbum> list = new ArrayList<ClipAlbum>();
		ClipType type = getSelectedFile(list, data, allowPdf, tmpPhotoFile);
		if (type != null && list.size() == 1) {
			onUploadFileStart(getString(R.string.anexando_arquivo));
			try {
				execUploadFile(type, list.get(0));
			} finally {
				onUploadFileFinish();
			}
		}
	}

	/**
	 * Hashes the file with MD5, uploads it by type, and hands the result to the page's
	 * setArquivoSelecionado as an array of name/value pairs. A video whose hash is already known
	 * reuses the stored entry; only a new upload records a video controller and wakes the database
	 * thread. In the array storage and storageSpace are unquoted numbers and the rest are quoted
	 * strings; storageSpace is the local file length in bytes.
	 */
	private void execUploadFile(ClipType type, ClipAlbum clipAlbum) throws Throwable {
		File arquivo = new File(clipAlbum.getArquivo());
		String hash = DigestUtils.md5Hex(arquivo);
		boolean storageSpaceChanged = false;
		StoredFile storedFile;

		switch (type) {
			case GDOC_IMAGEM:
				storedFile = service.getService().storage.uploadFile(this, arquivo, hash, "image/*", this);
				break;
			case GDOC_PDF:
				storedFile = service.getService().storage.uploadFile(this, arquivo, hash, "application/pdf", this);
				break;
			case VIMEO_VIDEO:
				storedFile = service.getService().getVideoId(hash, ClipType.VIMEO_VIDEO);
				if (storedFile == null) {
					storedFile = service.getService().storage.uploadVimeoVideo(this, arquivo, hash, this);
					storageSpaceChanged = true;
				} else {
					storedFile.setHash(hash);
				}
				waitForProcessamento(storedFile);
				if (storageSpaceChanged) {
					DatabaseHandler.getInstance(this).insertVideoController(storedFile);
					EvneDorUtils.broadcastWakeUpDatabaseThread(this);
				}
				break;
			default:
				throw new RuntimeException(getString(R.string.tipo_arquivo_nao_suportado));
		}
		
		String json = "[\n";
		json += "  {\"name\":\"storage\", \"value\":" + storedFile.getStorage() + "}, \n" +
				"  {\"name\":\"fileId\", \"value\":\"" + storedFile.getGDocId() + "\"}, \n" + 
				"  {\"name\":\"hash\", \"value\":\"" + storedFile.getHash() + "\"}, \n" + 
				"  {\"name\":\"tipo\", \"value\":\"" + type.name() + "\"}, \n" + 
				"  {\"name\":\"vimeoPrivateId\", \"value\":\"" + storedFile.getVimeoPrivateId() + "\"}, \n" +
				"  {\"name\":\"storageSpace\", \"value\":" + arquivo.length() + "} \n";
		json += "]\n";
		WebViewUtils.evaluateJavascriptOnThread(this, web, "setArquivoSelecionado(" + json + ");");
	}

	/**
	 * Polls the video every 5 seconds until transcoding completes. A missing video or an ERROR
	 * status fails at once; IN_PROGRESS or not playable fails once the configured minutes have
	 * passed since the first poll, so a limit of 10 minutes allows about 120 polls. Any other
	 * status sleeps and polls again without consulting the time limit.
	 */
	private void waitForProcessamento(StoredFile storedFile) throws Throwable {
		onUploadFileStart(getString(R.string.processando_video));
		Date start = new Date();
		VideoResponse videoResponse;
		for (;;) {
			videoResponse = service.getService().storage.getVimeoVideo(this, storedFile.getStorage(), storedFile.getGDocId());
			if (videoResponse == null) {
				throw new RuntimeException(getString(R.string.video_nao_encontrado));
			} else if (videoResponse.getTranscode().getStatus() == TranscodeStatus.ERROR) {
				throw new RuntimeException("Conversão falhou");
			} else if (videoResponse.getTranscode().getStatus() == TranscodeStatus.IN_PROGRESS || !videoResponse.isPlayable()) {
				if (DateUtils.expired(start, Calendar.MINUTE, service.getService().storage.getStorageConfig().getMaxTranscodeMinutes())) {
					throw new RuntimeException("Conversão falhou");
				}
				Thread.sleep(5000);
			} else if (videoResponse.getTranscode().getStatus() == TranscodeStatus.COMPLETE) {
				break;
			} else {
				Thread.sleep(5000);
			}
		}
	}

	/**
	 * The title is inserted between single quotes in the JavaScript call.
	 */
	private void onUploadFileStart(String titulo) {
		WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileStart('" + titulo + "');");
	}
	
	@Override
	public void onUploadFileProgress(int progress) {
		WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileProgress(" + Math.min(99, progress) + ");");
	}
	
	private void onUploadFileFinish() {
		WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileFinish();");
	}

	private void doUploadFileOnThread(final Intent data) {
		new Thread() {
			@Override
			public void run() {
				doUpload(data);
			}
		}.start();
	}

	/**
	 * Multi-select results carry ClipData and go through getSelectedFiles; single results,
	 * including a camera photo in tmpPhotoFile, go through getSelectedFile. The wait dialog covers
	 * only that resolution step. With at least one file, ConfirmPostActivity gets the posting
	 * context, the files and the current caption; its result comes back as REQUEST_CONFIRM_POST.
	 * The outer finally deletes the temp file on every path, including the early return.
	 */
	private void doUpload(Intent data) {
		try {
			ArrayList<ClipAlbum> list = new ArrayList<ClipAlbum>();
			createProgressOnThread(getString(R.string.aguarde), true, false);
			try {
				ClipType type = data != null && data.getClipData() != null ? getSelectedFiles(list, data.getClipData(), allowPdf) : getSelectedFile(list, data, allowPdf, tmpPhotoFile);
				if (type == null || list.size() <= 0) {
					return;
				}
			} finally {
				dismissProgressOnThread();
			}
			
			Intent confirmPost = new Intent(this, ConfirmPostActivity.class);
			confirmPost.putExtra("grupo", grupo);
			confirmPost.putExtra("aluno", aluno);
			confirmPost.putExtra("feedType", feedType);
			confirmPost.putExtra("responsavel", responsavel);
			confirmPost.putExtra("responsavel_id", responsavelId);
			confirmPost.putExtra("turmas", turmas);
			confirmPost.putExtra("categoria", categoria);
			confirmPost.putExtra("agrupamento", agrupamento);
			confirmPost.putExtra("files", list);
			confirmPost.putExtra("allow_multiple", allowMultiple);
			confirmPost.putExtra("legenda", edMensagem.getText().toString());
			startActivityForResult(confirmPost, REQUEST_CONFIRM_POST);
		} catch(Throwable t) {
			showError(t);
		} finally {
			FileUtils.delete(tmpPhotoFile);
		}
	}

	/**
	 * The redirect is a path relative to the server; doLogin URL-encodes it before appending.
	 */
	private void doLoginEvento(long evento, long responsavel) {
		doLogin("mobile/feed.xhtml?dest=EVENTOS&evento=" + evento + "&responsavel=" + responsavel + "&gotoresponsavel=1");
	}

	/**
	 * Asks for a server list update, then loads the login page of the active server with the
	 * credentials and device details. A '+' in the phone becomes %2B, so "+123" is sent as
	 * "%2B123" and is not read as a space. Nothing loads when either credential is blank.
	 */
	private void doLogin(String redirect) {
		EvneDorClient.getInstance().requestWebServersUpdate(this);
		String phone = preferences.getString("phone_number", null);
		String access_token = preferences.getString("access_token", null);
		if (StringUtils.isNotBlank(phone) && StringUtils.isNotBlank(access_token)) {
			startWait();
			lastWebServer = webServerInfo.getActiveWebServer();
			web.loadUrl(lastWebServer.getAddress()
					+ "login?os=ANDROID"
					+ "&phone=" + phone.replaceAll("\\+", "%2B")
					+ "&access_token=" + access_token
					+ "&version=" + CompatibilityUtils.getAppVersionCode(this)
					+ "&escola=" + BuildConfig.APP_ESCOLA
					+ "&skin=" + BuildConfig.APP_SKIN.ordinal()
					+ "&timezone=" + TimeZone.getDefault().getID()
					+ "&locale=" + Locale.getDefault().toString()
					+ (redirect != null ? "&redirect=" + StringUtils.encodeUrlParam(redirect) : "")
			);
		}
	}

	/**
	 * Hides the page and shows the full-screen splash on first load or a cancellable progress
	 * dialog afterwards; each dialog is created only if it is not already showing, so repeated
	 * calls do not stack them. Cancelling the progress dialog exits the app.
	 */
	private void startWait() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					web.setVisibility(View.INVISIBLE);
					synchronized(lock) {
						if (firstShow) {
							if (firstProgress == null) {
								firstProgress = new Dialog(MainActivity.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
								firstProgress.setContentView(R.layout.splash);
								firstProgress.show();
							}
						} else {
							if (progress == null) {
								progress = showDialog(MainActivity.this, getString(R.string.conectando_evnedor), getString(R.string.aguarde), new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface di) {
										MainActivity.this.sair();
									}
								});
							}
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Dismissing the splash also clears firstShow, so every later wait uses the smaller progress
	 * dialog.
	 */
	private void stopWait() {
		runOnUiThread(new Runnable() {
			public void run() {
				web.setVisibility(View.VISIBLE);
				synchronized(lock) {
					if (progress != null) {
						try {
							progress.dismiss();
						} catch (Throwable t) {
							t.printStackTrace();
						}
						progress = null;
					}
					if (firstProgress != null) {
						try {
							firstProgress.dismiss();
						} catch (Throwable t) {
							t.printStackTrace();
						}
						firstProgress = null;
						firstShow = false;
					}
				}
			}
		});
	}

	/**
	 * Shows the wait dialog, then logs in again after a one-second pause on a background thread.
	 */
	private void goToMainPage() {
		startWait();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					doLoginOnUiThread();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same one-second delay, but reloads the last internal URL, falling back to login when none
	 * has been recorded.
	 */
	private void goToLastPage() {
		startWait();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					if (StringUtils.isBlank(lastUrl)) {
						doLoginOnUiThread();
					} else {
						goToLastPageInUiThread();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void goToLastPageInUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				startWait();
				web.loadUrl(lastUrl);
			}
		});
	}

	private void doLoginOnUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				doLogin(null);
			}
		});
	}

	/**
	 * With both keys removed, the next onCreate goes to number verification instead of logging in.
	 */
	private void resetAccessKey() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("access_token");
		editor.remove("phone_number");
		editor.apply();
	}

	/**
	 * Called by the page. 403 or 400 discards the credentials, restarts the message service and
	 * asks for the number again; 0 retries the last page; any other code goes back to the main
	 * page through login.
	 */
	@JavascriptInterface
	public void onStatusCode(int statusCode) {
		Timber.e("onStatusCode %s", statusCode);
		if (statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			resetAccessKey();
			MessageService.restartService(this);
			doVerificaNumero();
		} else if (statusCode == 0) {
			goToLastPage();
		} else {
			goToMainPage();
		}
	}
	
	@JavascriptInterface
	public void doUpdateNovos(int count) {
	}

	/**
	 * Chat context: turmas and categoria are cleared, since they only apply to feed posts.
	 */
	@JavascriptInterface
	public void doHabilitarEnviarMensagemChat(boolean responsavel, long grupo, long alunoId, int tipo, long responsavelId, long agrupamento) {
		this.responsavel = responsavel;
		this.grupo = grupo;
		this.aluno = alunoId;
		this.feedType = FeedType.get(tipo);
		this.turmas = null;
		this.responsavelId = responsavelId;
		this.categoria = 0;
		this.agrupamento = agrupamento;
		setEnviarMensagemVisibility(View.VISIBLE);
	}

	/**
	 * Feed context: responsavel and responsavelId are cleared, since they only apply to chats.
	 */
	@JavascriptInterface
	public void doHabilitarEnviarMensagemFeed(long grupo, long alunoId, int tipo, String alunoTurmas, long categoria, long agrupamento) {
		this.responsavel = false;
		this.grupo = grupo;
		this.aluno = alunoId;
		this.feedType = FeedType.get(tipo);
		this.turmas = alunoTurmas;
		this.responsavelId = 0;
		this.categoria = categoria;
		this.agrupamento = agrupamento;
		setEnviarMensagemVisibility(View.VISIBLE);
	}

	@JavascriptInterface
	public void doDesabilitarPostagem() {
		setEnviarMensagemVisibility(View.GONE);
	}
	
	/**
	 * A RESULT_OK from this activity makes onActivityResult call the page's updateTerceiros().
	 */
	@JavascriptInterface
	public void doNovoTerceiro(String params, String bgColor, String fgColor) {
		try {
			Intent intent = new Intent(this, TerceiroActivity.class);
			intent.putExtra("params", params);
			intent.putExtra("bgColor", bgColor);
			intent.putExtra("fgColor", fgColor);
			startActivityForResult(intent, TERCEIRO);
		} catch (Throwable t) {
			showError(t);
		}
	}
	
	@JavascriptInterface
	public void doEditarTerceiro(String params, String autorizacao, String bgColor, String fgColor) {
		try {
			Intent intent = new Intent(this, TerceiroActivity.class);
			intent.putExtra("params", params);
			intent.putExtra("autorizacao", autorizacao);
			intent.putExtra("bgColor", bgColor);
			intent.putExtra("fgColor", fgColor);
			startActivityForResult(intent, TERCEIRO);
		} catch (Throwable t) {
			showError(t);
		}
	}
	
	/**
	 * Requires the location hardware feature, otherwise shows a dialog; in both cases the page is
	 * then sent back with doBack() on the UI thread.
	 */
	@JavascriptInterface
	public void doEstouChegando(long chegada, int distancia, String unidade, String bgColor, String fgColor) {
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
				Intent intent = new Intent(this, ChegadaActivity.class);
				intent.putExtra("chegada", chegada);
				intent.putExtra("distancia", distancia);
				intent.putExtra("unidade", unidade);
				intent.putExtra("bgColor", bgColor);
				intent.putExtra("fgColor", fgColor);
				startActivityForResult(intent, CHEGADA);
			} else {
				showDialog(getString(R.string.gps_requerido));
			}
			runOnUiThread(new Runnable() {
				public void run() {
					WebViewUtils.evaluateJavascript(web, "doBack();");
				}
			});
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * Overload for page code that does not pass preferred apps.
	 */
	@JavascriptInterface
	public void doViewFile(long storage, String id, String hash, int version) {
		openFile(id, hash, version, storage, null);
	}
	
	@JavascriptInterface
	public void doViewFile(long storage, String id, String hash, int version, String preferredApps) {
		openFile(id, hash, version, storage, preferredApps);
	}
	
	/**
	 * Opens the single-file picker that also accepts PDFs; its result goes to
	 * REQUEST_WEBVIEW_FILE_CHOOSER and then to the page through setArquivoSelecionado.
	 */
	@JavascriptInterface
	public void doSelecionarArquivo() {
		try {
			showSelectImageVideoPdf(PERMISSION_REQUEST_STORAGE_WEBVIEW);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void doOpenExternalLink(String url) {
		try {
			openLink(Uri.parse(url), null, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * The type and packages strings are passed unchanged to openLink.
	 */
	@JavascriptInterface
	public void doOpenExternalLink(String url, String type, String packages) {
		try {
			openLink(Uri.parse(url), type, packages);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void doCopyText(String label, String text) {
		try {
			CompatibilityUtils.setClipboardText(this, label, text);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void doShareText(String text) {
		try {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Joins with audio and video muted and no welcome page. A non-blank avatar that is not a valid
	 * URL throws and is shown as an error. The JWT is only set when non-blank. The room name extra
	 * is the text after the last '/' of the room.
	 */
	@JavascriptInterface
	public void doEnterJitsiMeet(String room, String subject, String userName, String email, String avatar, String features, String responsavelImagem, String jwt, String clipId) {
		try {
			JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
			userInfo.setDisplayName(userName);
			userInfo.setEmail(email);
			if (StringUtils.isNotBlank(avatar)) {
				userInfo.setAvatar(new URL(avatar));
			}
			JitsiMeetConferenceOptions.Builder options = new JitsiMeetConferenceOptions
				.Builder()
				.setRoom(room)
				.setSubject(subject)
				.setUserInfo(userInfo)
				.setVideoMuted(true)
				.setAudioMuted(true)
				.setWelcomePageEnabled(false);
			List<String> enabledFeatures = Arrays.asList(StringUtils.split(features,','));
			for (String f : FEATURES) {
				options.setFeatureFlag(f, enabledFeatures.contains(f));
			}
			if (StringUtils.isNotBlank(jwt)) {
				options.setToken(jwt);
			}
			Intent intent = new Intent(this, JitsiMeetActivity.class);
			intent.setAction("org.jitsi.meet.CONFERENCE");
			intent.putExtra("JitsiMeetConferenceOptions", options.build());
			intent.putExtra("roomName", extraiRoomName(room));
			intent.putExtra("responsavel", responsavelImagem);
			intent.putExtra("clipId", clipId);
			startActivityForResult(intent, JITSI_MEET);
		} catch(Throwable t) {
			showError(t);
		}
	}

	/**
	 * JavaScript bridge calls arrive on a WebView background thread, so the Zoom call is posted to
	 * the UI thread.
	 */
	@JavascriptInterface
	public void doEnterZoomMeeting(String sdkToken, String meetingId, String meetingPassword, String userName, String registrantToken) {
		runOnUiThread(new Runnable() {
			public void run() {
				zoomManager.joinMeeting(sdkToken, meetingId, meetingPassword, userName, registrantToken);
			}
		});
	}

	@JavascriptInterface
	public void doStartZoomMeeting(String sdkToken, String meetingId, String meetingPassword, String userName, String zoomAccessToken) {
		runOnUiThread(new Runnable() {
			public void run() {
				zoomManager.startMeeting(sdkToken, meetingId, meetingPassword, userName, zoomAccessToken);
			}
		});
	}

	/**
	 * With no '/', lastIndexOf gives -1 and the substring starts at 0, returning the whole room;
	 * "a/b/room" gives "room".
	 */
	@SuppressWarnings("deprecation")
	private String extraiRoomName(String room) {
		return StringUtils.substring(room, StringUtils.lastIndexOf(room, "/") + 1);
	}

	/**
	 * Baixando arquivo e abrindo em aplicativo externo
	 */
	private void openFile(String id, String hash, int version, long storage, String preferredApps) {
		this.id = id;
		this.hash = hash;
		this.version = version;
		this.storage = storage;
		this.preferredApps = preferredApps;
		String[] permissions = CompatibilityUtils.getStorageAndCameraPermission(this);
		if (CompatibilityUtils.checkPermissions(this, permissions, PERMISSION_REQUEST_STORAGE_VIEW_FILE)) {
			openFile();
		}
	}

	/**
	 * Reports one file's download to the page under its id, suppressing progress updates whose
	 * percentage has not changed.
	 */
	private final class OpenFileProgressListener implements ViewFileProgressListener {

		private final String id;
		private long length;
		private int lastPercent;

		OpenFileProgressListener(String id) {
			this.id = id;
			this.length = 0;
			this.lastPercent = 0;
		}

		@Override
		public void onDownloadConnecting() {
			this.length = 0;
			this.lastPercent = 0;
			runOnUiThread(new Runnable() {
				public void run() {
					WebViewUtils.evaluateJavascript(web, "onDownloadConnecting('" + id + "');");
				}
			});
		}

		@Override
		public void onDownloadStart(long length) {
			this.length = length;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						WebViewUtils.evaluateJavascript(web, "onDownloadStart('" + id + "', " + (OpenFileProgressListener.this.length <= 0) + ");");
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onDownloadProgress(long read) {
			int percent = 0;
			if (this.length > 0) {
				percent = (int) (read * 100L / this.length);
			}
			if (percent != this.lastPercent || length == 0) {
				this.lastPercent = percent;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							WebViewUtils.evaluateJavascript(web, "onDownloadProgress('" + id + "', " + (length <= 0) + ", " + lastPercent + ");");
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Downloads on a new thread from a snapshot of the stored request; a blank id downloads
	 * nothing but still reaches the finish call. Specific connection and file errors are checked
	 * before RuntimeException and Throwable, so each gets its own message, and only unexpected
	 * throwables are recorded in Crashlytics. The finally block reads the activity's id field,
	 * because the local copy is out of scope there.
	 */
	private void openFile() {
		new Thread() {
			@Override
			public void run() {
				try {
					String id = MainActivity.this.id; 
					String hash = MainActivity.this.hash; 
					int version = MainActivity.this.version;
					String packages = preferredApps;
					long storage = MainActivity.this.storage;
					if (StringUtils.isNotBlank(id)) {
						service.getService().storage.viewFile(MainActivity.this, storage, id, hash, version, packages, new OpenFileProgressListener(id));
					}
				} catch (ViewFileException ex) {
					ex.printStackTrace();
					showDialog(ex.getMessage());
				} catch (UnknownHostException ex) {
					ex.printStackTrace();
					showDialog(getString(R.string.falha_conexao_tente_novamente));
				} catch (SocketTimeoutException ex) {
					ex.printStackTrace();
					showDialog(getString(R.string.falha_conexao_tente_novamente));
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					showDialog(getString(R.string.falha_gravando_arquivo));
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					showDialog(getString(R.string.falha_baixando_arquivo));
				} catch (Throwable ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
					showDialog(getString(R.string.falha_baixando_arquivo));
				} finally {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								WebViewUtils.evaluateJavascript(web, "onDownloadFinish('" + id + "');");
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Used by the composer's camera button: no PDFs, several files allowed, and the result goes to
	 * ConfirmPostActivity.
	 */
	private void showSelectImageVideo(int requestCode) throws IOException {
		this.allowPdf = false;
		this.allowMultiple = true;
		showSelectFile(requestCode, REQUEST_FILE_SELECTION);
	}
	
	private void showSelectImageVideoPdf(int requestCode) throws IOException {
		this.allowPdf = true;
		this.allowMultiple = false;
		showSelectFile(requestCode, REQUEST_WEBVIEW_FILE_CHOOSER);
		
	}
	/**
	 * requestCode is the permission code, so after a grant onRequestPermissionsResult reopens the
	 * same picker. With a camera, the chooser adds a photo capture that writes into a new temp
	 * file in the app directory, plus a video capture; without one, the plain picker opens and no
	 * temp file is created.
	 */
	private void showSelectFile(int requestCode, int activityRequestCode) throws IOException {
		String[] permissions = CompatibilityUtils.getStorageAndCameraPermission(this);
		if (CompatibilityUtils.checkPermissions(this, permissions, requestCode)) {
			String title = this.getString(allowPdf ? R.string.selecione_foto_video_pdf : R.string.selecione_foto_video);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			if (allowMultiple) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			AndroidUtils.addExtraMimeTypes(intent, allowPdf);
			if (!CompatibilityUtils.supportCamera(this)) {
				startActivityForResult(intent, activityRequestCode);
			} else {
				Intent choose = Intent.createChooser(intent, title);
				tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));
				List<Intent> extraIntents = new ArrayList<Intent>();
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
				extraIntents.add(takePhotoIntent);
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				extraIntents.add(takeVideoIntent);
				choose.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
				startActivityForResult(choose, activityRequestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			boolean permission = true;
			for (int grantResult : grantResults) {
				permission &= grantResult == PackageManager.PERMISSION_GRANTED;
			}

			if (requestCode == PERMISSION_REQUEST_STORAGE) {
				if (permission) {
					showSelectImageVideo(requestCode);
				} else {
					dismissProgressOnThread();
					showDialog(getString(R.string.acesso_armazenamento_camera, AndroidUtils.getApplicationName(this)));
				}
			} else if (requestCode == PERMISSION_REQUEST_STORAGE_WEBVIEW) {
				if (permission) {
					showSelectImageVideoPdf(requestCode);
				} else {
					showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
				}
			} else if (requestCode == PERMISSION_REQUEST_STORAGE_VIEW_FILE) {
				if (permission) {
					openFile();
				} else {
					showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
				}
			} else if (requestCode == PERMISSION_REQUEST_CALENDAR) {
				doStartAfterPermissionResult();
			}
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * Debounces page refreshes for received clips. A drain that has not started is cancelled
	 * without interrupting one already running. The refresh is chosen by the current page:
	 * message-group clips update the group list or that group's chat, and other clips update the
	 * listed pages. The index, authorization, confirmation and new-clip or new-third-party pages
	 * get only updateCount. A drain is scheduled one second later, so three clips within a second
	 * on the feed run updateFeed and updateCount once each.
	 */
	private void onClipRecebido(long clipId) {
		try {
			if(lastClipRecebido != null && !lastClipRecebido.isDone())
				lastClipRecebido.cancel(false);
		}catch (Throwable th) {
			Timber.e(th, "Falha em MainActivity.onClipRecebido");
		}
		lastClipRecebido = null;
		String url = web.getUrl();
		if(url != null) {
			if (!url.endsWith("index.xhtml")
				&& !url.contains("autorizacao.xhtml")
				&& !url.endsWith("confirmacao.xhtml")
				&& !url.contains("novoClip.xhtml")
				&& !url.contains("novoTerceiro.xhtml")
			) {
				ClipRecebido clip = DatabaseHandler.getInstance(this).getClipRecebido(clipId);
				if (clip != null && clip.getGrupoTipo() == GrupoTipo.MENSAGENS) {
					if (url.contains("grupos.xhtml")) {
						updateQueue.add("updateGrupos();");
					} else if (url.contains("chat.xhtml?grupo=" + clip.getGrupo())) {
						updateQueue.add("updateChat();");
					}
				} else {
					if (url.contains("alunos.xhtml")){
						updateQueue.add("updateAlunos();");
					} else if (url.contains("turmas.xhtml")) {
						updateQueue.add("updateTurmas();");
					} else if (url.endsWith("diario.xhtml")) {
						updateQueue.add("updateCountDiario();");
					} else if (url.endsWith("calendario.xhtml")) {
						updateQueue.add("updateEventos();");
					} else if (url.contains("feed.xhtml")) {
						updateQueue.add("updateFeed();");
					} else if (url.contains("entradaSaida.xhtml")) {
						updateQueue.add("updateCountEntradaSaida();");
					} else if (url.contains("catraca.xhtml")) {
						updateQueue.add("updateCatraca();");
					} else if (url.contains("categorias.xhtml")) {
						updateQueue.add("updateCategorias();");
					}
				}
			}
		}
		updateQueue.add("updateCount();");
		lastClipRecebido = clipRecebidoExecutor.schedule(new EvaluateJavascriptQueueRunnable(), 1, TimeUnit.SECONDS);
	}

	/**
	 * Lets the executor thread post a snippet to the UI thread, where the WebView must be used.
	 */
	private void evaluateJavascriptOnThread(final String code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebViewUtils.evaluateJavascript(web, code);
			}
		});
	}

	private void onClipEnviado(long clipId) {
		updateClipEnviado(clipId);
	}
	
	/**
	 * Refreshes the group list, the chat of the clip's group, or the collaborator clip and diary
	 * pages; other pages are left as they are.
	 */
	private void updateClipEnviado(long clipId) {
		if (web.getUrl() != null) {
			ClipEnviado clip = DatabaseHandler.getInstance(this).getClipEnviado(clipId);
			if (clip != null) {
				if (web.getUrl().contains("grupos.xhtml")) {
					WebViewUtils.evaluateJavascript(web, "updateGrupos();");
				} else if (web.getUrl().contains("chat.xhtml?grupo=" + clip.getGrupo())) {
					WebViewUtils.evaluateJavascript(web, "updateChat();");
				} else if (web.getUrl().contains("colabClips.xhtml") || web.getUrl().contains("colabDiario.xhtml")) {
					WebViewUtils.evaluateJavascript(web, "updateFeed();");
				}
			}
		}
	}

	/**
	 * Only the agenda feed reflects a seen-state change, so no other page is refreshed.
	 */
	private void onVistoChange() {
		String url = web.getUrl();
		if (url != null) {
			if (url.contains("feed.xhtml?dest=agenda")) {
				WebViewUtils.evaluateJavascript(web, "updateFeed();");
			}
		}
	}

	/**
	 * The receiver passes the group id in the "id" extra; only that group's open chat is
	 * refreshed.
	 */
	private void onAnswerChange(long grupo) {
		String url = web.getUrl();
		if (url != null) {
			if (url.contains("chat.xhtml?grupo=" + grupo)) {
				WebViewUtils.evaluateJavascript(web, "updateChat();");
			}
		}
	}

	public static int generateRequestCode(){
		return nextRequestCode++;
	}
	
	/**
	 * Quando o botão é pressionado
	 */
	@Override
	public void onClick(View v) {
		synchronized (processingClickLock) {
			if (processingClick) {
				return;
			}
			processingClick = true;
		}
		
		try {
			if (v == btCamera) {
				showSelectImageVideo(PERMISSION_REQUEST_STORAGE);
			} else if (v == btEnviar) {
				doEnviarMensagem();
			}
		} catch (Throwable t) {
			showError(t);
		} finally {
			synchronized (processingClickLock) {
				processingClick = false;
			}
		}
	}

	/**
	 * Blank captions are ignored. The text clip is stored as POSTADO with the current posting
	 * context, and the post broadcast carries its id read after the insert; the box is cleared
	 * only when these steps succeed.
	 */
	private void doEnviarMensagem() {
		String legenda = edMensagem.getText().toString();
		if (StringUtils.isNotBlank(legenda)) {
			try {
				ClipEnviado clipEnviado = new ClipEnviado(
					ClipType.TEXTO,
					legenda,
					new Date(),
					responsavel,
					grupo,
					aluno,
					feedType,
					null,
					null,
					ClipStatus.POSTADO,
					turmas,
					0,
					responsavelId,
					categoria,
					agrupamento,
					null,
					null,
					0
				);
				DatabaseHandler.getInstance(this).insertClipEnviado(clipEnviado, null);
				broadcastPostClip(clipEnviado.getId());
				edMensagem.setText("");
			} catch (Throwable t) {
				showError(t);
			}
		}
	}

	/**
	 * The three composer views always change together; the change is posted to the UI thread
	 * because JavaScript bridge calls and page callbacks also use it.
	 */
	private void setEnviarMensagemVisibility(final int visibility) {
		runOnUiThread(new Runnable() {
			public void run() {
				btCamera.setVisibility(visibility);
				btEnviar.setVisibility(visibility);
				edMensagem.setVisibility(visibility);
			}
		});
	}

	/**
	 * When no installed app handles the link, a dialog is shown instead.
	 */
	private void openPlayStore(Uri uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			showDialog(getString(R.string.play_store_nao_encontrado));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpPhotoFile != null) {
			outState.putString("tmpPhotoFile", tmpPhotoFile.getAbsolutePath());
		}
		outState.putLong("grupo", grupo);
		outState.putLong("aluno", aluno);
		if (feedType != null) {
			outState.putInt("feedType", feedType.ordinal());
		}
		outState.putBoolean("responsavel", responsavel);
		outState.putString("turmas", turmas);
		outState.putString("id", id);
		outState.putString("hash", hash);
		outState.putInt("version", version);
		outState.putLong("storage", storage);
		outState.putBoolean("allowPdf", allowPdf);
		outState.putBoolean("allowMultiple", allowMultiple);
		outState.putLong("categoria", categoria);
		outState.putLong("agrupamento", agrupamento);
		outState.putLong("responsavelId", responsavelId);
		outState.putString("preferredApps", preferredApps);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String tmpPhotoPath = savedInstanceState.getString("tmpPhotoFile");
		if (tmpPhotoPath != null) {
			this.tmpPhotoFile = new File(tmpPhotoPath);
		}
		this.grupo = savedInstanceState.getLong("grupo");
		this.aluno = savedInstanceState.getLong("aluno");
		if (savedInstanceState.containsKey("feedType")) {
			this.feedType = FeedType.get(savedInstanceState.getInt("feedType"));
		}
		this.responsavel = savedInstanceState.getBoolean("responsavel");
		this.turmas = savedInstanceState.getString("turmas");
		this.id = savedInstanceState.getString("id");
		this.hash = savedInstanceState.getString("hash");
		this.version = savedInstanceState.getInt("version");
		this.storage = savedInstanceState.getLong("storage");
		this.allowPdf = savedInstanceState.getBoolean("allowPdf");
		this.allowMultiple = savedInstanceState.getBoolean("allowMultiple");
		this.categoria = savedInstanceState.getLong("categoria");
		this.agrupamento = savedInstanceState.getLong("agrupamento");
		this.responsavelId = savedInstanceState.getLong("responsavelId");
		this.preferredApps = savedInstanceState.getString("preferredApps");
	}
	
	/**
	 * Drains the queue until it is empty, evaluating each distinct snippet once per drain;
	 * snippets added during the drain are picked up too. A queue of updateFeed, updateCount,
	 * updateFeed, updateCount leads to two evaluations.
	 */
	class EvaluateJavascriptQueueRunnable implements Runnable {

		public void run() {
			try {
				Set<String> called = new HashSet<String>();
				for (;;) {
					String code = updateQueue.poll();
					if (code == null) {
						break;
					}
					if (!called.contains(code)) {
						evaluateJavascriptOnThread(code);
						called.add(code);
					}
				}
			} catch (Throwable th) {
				Timber.e(th, "Falha em EvaluateJavascriptQueueRunnable");
			}
		}
	}
	
	/**
	 * Sends page console output to the log and consumes it by returning true.
	 */
	class EvneDorWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage msg) {
			Timber.tag(TAG).w(
				msg.messageLevel() + " " + msg.message() + " -- from line"
				+ " " + msg.lineNumber() + " of "
				+ msg.sourceId()
			);
			return true;
		}

		/**
		 * A title matching this error page title, ignoring case, marks the load as failed, so
		 * onPageFinished will not hide the wait dialog.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (title != null) {
				if (title.equalsIgnoreCase("página da web não disponível")) {
					inError = true;
				}
			}
		}
	}

	/**
	 * WebViewClient que implementa mensagens do servidor EvneDor
	 */
	class EvneDorWebViewClient extends WebViewClient {
		
		/**
		 * Define que não serão recebidos novos URLs, serão carregados na própria janela
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Timber.tag(TAG).w("shouldOverrideUrlLoading %s", url);
			if (url.startsWith("https://play.google.com/store/apps/details?id")) {
				openPlayStore(Uri.parse(url));
			} else if (isExternalPage(url)) {
				openLink(Uri.parse(url), null, null);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Timber.tag(TAG).e("onReceivedError %d %s %s", errorCode, description, failingUrl);
			if (lastWebServer != null) {
				lastWebServer.fireConnectionError();
			}
			inError = true;
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
				goToLastPage();
			} else {
				goToMainPage();
			}
		}
		
		/**
		 * Quando termina carregar URL
		 * @param WebView wv a janela
		 * @param String url usado na página atual
		 */
		public void onPageFinished(WebView wv, String url) {
			Timber.tag(TAG).w("onPageFinished %s", url);
			if (lastWebServer != null) {
				lastWebServer.fireConnectionSuccessful();
			}
			try {
				// Starting the service from the background on Android O and later is skipped and
				// only logged.
				if (!isInForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Timber.tag(TAG).w("onPageFinished chamado em background");
				} else {
					MessageService.startService(MainActivity.this);
				}
			} catch(Throwable t) {
				Timber.e(t, "Falha ao iniciar serviço");
			}
			if (url.endsWith("/login.xhtml")) {
				doLoginOnUiThread();
			} else {
				if (!redirecting && !inError) {
					stopWait();
					broadcastEnviaClipsPendentes();
				}
			}
			if (!isExternalPage(url)) {
				lastUrl = url;
			}
			loading = false;
			redirecting = false;
			inError = false;
			if (uploadProgressReceiver != null) {
				uploadProgressReceiver.clearCache();
			}
		}
		
		/**
		 * Pages under mobile/colabChegadas.xhtml on any known server keep the screen on.
		 */
		private boolean isAlwaysOnPage(String url) {
			for (WebServerInfo.WebServer server : webServerInfo.getServers()) {
				if (url.startsWith(server.getAddress() + "mobile/colabChegadas.xhtml")) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Chamado antes da URL ser carregada na janela
		 * @param WebView wv a janela
		 * @param String url para carregar
		 * @param Bitmap favicon da URL
		 */
		public void onPageStarted(WebView wv, String url, Bitmap favicon) {
			Timber.tag(TAG).w("onPageStarted %s", url);
			if (isAlwaysOnPage(url)) {
				if (!keepScreenOn) {
					MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					keepScreenOn = true;
				}
			} else {
				if (keepScreenOn) {
					MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					keepScreenOn = false;
				}
			}
			setEnviarMensagemVisibility(View.GONE);
			if (loading) {
				redirecting = true;
			}
			loading = true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Timber.tag(TAG).e("SSL Error: %s", error);
			if (Constants.APP_VERSION == AppVersion.DEBUG) {
				handler.proceed(); // Ignore SSL certificate errors
			} else {
				if (lastWebServer != null) {
					lastWebServer.fireConnectionError();
				}
				handler.cancel();
			}
		}
		
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				FirebaseCrashlytics.getInstance().log("onRenderProcessGone, didCrash=" + detail.didCrash() + " rendererPriorityAtExit=" + detail.rendererPriorityAtExit());
			}
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException("RenderProcessGone"));
			return super.onRenderProcessGone(view, detail);
		}
	}
	
	/**
	 * Lets onCreate register every receiver the same way, each with the filter it supplies.
	 */
	@SuppressWarnings("unused")
	static abstract class EvneDorBroadcastReceiver extends BroadcastReceiver {
		
		abstract IntentFilter getIntentFilter();

	}
	
	/**
	 * Dispatches on the "change" extra; "id" defaults to 0 when missing, and unknown change codes
	 * are ignored.
	 */
	class ClipStateChangeBroadCast extends EvneDorBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra("id", 0);
			int change = intent.getIntExtra("change", 0);
			if (change == Constants.CLIP_STATE_CHANGE_ENVIADO) {
				onClipEnviado(id);
			} else if (change == Constants.CLIP_STATE_CHANGE_RECEBIDO) {
				onClipRecebido(id);
			} else if (change == Constants.CLIP_STATE_CHANGE_VISTO) {
				onVistoChange();
			} else if (change == Constants.CLIP_STATE_ANSWER_CHANGE) {
				onAnswerChange(id);
			} 
		}
		
		@Override
		IntentFilter getIntentFilter() {
			return new IntentFilter(EvneDorUtils.getBroadcastClipStateChange(MainActivity.this));
		}
	}
	
	/**
	 * Forwards upload progress to the page under the key install id plus "_" plus clip id,
	 * dropping repeats: clip 7 at 40 twice gives one call. The lock guards the per-clip cache
	 * between onReceive and clearCache.
	 */
	class UploadProgressBroadcast extends EvneDorBroadcastReceiver {

		final LongSparseArray<Integer> lasts = new LongSparseArray<Integer>();
		private final Object lock = new Object();

		@Override
		public void onReceive(Context context, Intent intent) {
			final long clipId = intent.getLongExtra("clipid", 0);
			boolean send = false;
			final int progress = intent.getIntExtra("progress", 0);
			synchronized (lock) {
				Integer last = lasts.get(clipId);
				if (last == null || last.intValue() != progress) {
					send = true;
				}
				if (send) {
					lasts.put(clipId, progress);
				}
			}
			if (send) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							WebViewUtils.evaluateJavascript(web, "onUploadProgress('" + EvneDorUtils.getInstallId(preferences) + "_" + clipId + "', " + progress + ");");
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}
		}

		void clearCache() {
			synchronized (lock) {
				lasts.clear();
			}
		}

		@Override
		IntentFilter getIntentFilter() {
			return new IntentFilter(EvneDorUtils.getBroadcastUploadProgress(MainActivity.this));
		}
	}

	/**
	 * A denied login restarts the message service and asks for the number again, without clearing
	 * the stored credentials as onStatusCode does; an update requirement logs in again on the UI
	 * thread. Any other command is ignored.
	 */
	class LoginBroadcast extends EvneDorBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", 0);
			switch(cmd) {
				case Constants.LOGIN_DENIED:
					MessageService.restartService(context);
					doVerificaNumero();
					break;
				case Constants.LOGIN_UPDATE_REQUIRED:
					doLoginOnUiThread();
					break;
			}
		}
		
		@Override
		IntentFilter getIntentFilter() {
			return new IntentFilter(EvneDorUtils.getBroadcastLogin(MainActivity.this));
		}
		
	}

}
