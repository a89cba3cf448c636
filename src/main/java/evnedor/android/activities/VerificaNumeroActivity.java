/*
 * Runs phone number verification on one screen that switches between two layouts: a "send SMS"
 * start layout, and a phone-entry layout followed by a code-entry layout. Clicks check
 * connectivity on worker threads, then send command broadcasts whose "cmd" extra picks the
 * operation. Replies arrive in CheckPhoneNumberBroadcastReceiver as a step plus a result code.
 * Depending on the step, the screen sends an SMS through the messaging app and waits, fills in and
 * validates a code, or closes with RESULT_OK. simPresent picks which layout backToStart restores,
 * validarLock serializes code validation, and the inherited progressLock/progress pair coordinates
 * the progress dialog across threads.
 */
package evnedor.android.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import evnedor.android.R;
import evnedor.android.adapter.CountryAdapter;
import evnedor.android.core.Constants;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.service.SmsRetrieverBroadcastReceiver;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.Country;
import evnedor.android.widget.PhoneEditText;
import evnedor.commons.utils.StringUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class VerificaNumeroActivity extends EvneDorActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private static final String TAG = "VerificaNumeroActivity";

	/**
	 * Milliseconds, so two minutes, that startWait waits for confirmation before falling back to
	 * the phone-entry layout.
	 */
	private static final long SMS_TIMEOUT = 120000;

	private CheckPhoneNumberBroadcastReceiver checkPhoneNumberReceiver;
	private SmsRetrieverBroadcastReceiver smsReceiver;

	private CountryAdapter adapter;

	private EditText edLegenda;
	private PhoneEditText edPhone;
	private Spinner spPais;
	private EditText edCodigo;
	private Button btEnviarSms;
	private Button btSolicitarConf;
	private Button btValidar;

	/**
	 * Held around every call to validarCodigo, from a click or from the receiver, so filling
	 * edCodigo and validating it run as one unit and cannot interleave.
	 */
	private final Object validarLock = new Object();

	/**
	 * Cleared when the device lacks telephony or the SIM is absent or unknown, and never set back
	 * to true here. It chooses the legend in solicitarConfirmacao and whether backToStart can
	 * offer the send-SMS layout.
	 */
	private boolean simPresent = true;

	private static final int PERMISSION_REQUEST_PHONE = 1;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.verifica_numero);

		edLegenda = findViewById(R.id.edLegenda);
		edPhone   = findViewById(R.id.edPhone);
		spPais    = findViewById(R.id.spPais);
		edCodigo  = findViewById(R.id.edCodigo);
		
		btEnviarSms     = findViewById(R.id.btEnviarSms);
		btSolicitarConf = findViewById(R.id.btSolicitarConf);
		btValidar       = findViewById(R.id.btValidar);

		btEnviarSms.setOnClickListener(this);
		btSolicitarConf.setOnClickListener(this);
		btValidar.setOnClickListener(this);

		spPais.setOnItemSelectedListener(this);

		checkPhoneNumberReceiver = new CheckPhoneNumberBroadcastReceiver();

		// Registered as not exported, so this receiver only gets this app's own broadcasts for the
		// check-phone-number action.
		ContextCompat.registerReceiver(this, checkPhoneNumberReceiver, new IntentFilter(EvneDorUtils.getBroadcastCheckPhoneNumber(this)), ContextCompat.RECEIVER_NOT_EXPORTED);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Only telephony devices get the SMS Retriever receiver, which is why onDestroy
		// null-checks smsReceiver. Other devices go straight to phone entry with simPresent false.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			smsReceiver = new SmsRetrieverBroadcastReceiver();

			// Exported, but restricted by SmsRetriever.SEND_PERMISSION, so only a sender holding
			// that permission can deliver SMS_RETRIEVED_ACTION.
			ContextCompat.registerReceiver(this, smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);

			// If this returns false, the SIM check instead runs from onRequestPermissionsResult,
			// under the same request code, once READ_PHONE_STATE is granted.
			if (CompatibilityUtils.checkPermissions(this, PERMISSIONS_CALENDAR_PHONE, PERMISSION_REQUEST_PHONE)) {
				checkSimPresent();
			}
		}
		else {
			simPresent = false;
			solicitarConfirmacao(false);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		onPaisChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
		onPaisChanged();
	}

	/**
	 * Hands the selected Country to the phone field. Through onNothingSelected it may pass null,
	 * since nothing is selected.
	 */
	private void onPaisChanged() {
		edPhone.setCountry((Country)spPais.getSelectedItem());
	}

	private void checkSimPresent() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// An unknown SIM state is treated like an absent one. A null TelephonyManager leaves
		// simPresent true.
		if (telephonyManager != null && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)) {
			simPresent = false;
			solicitarConfirmacao(false);
		}
	}

	@Override
	protected void onDestroy() {
		// This receiver is registered unconditionally in onCreate, so it is unregistered
		// unconditionally too.
		unregisterReceiver(checkPhoneNumberReceiver);

		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back only leaves when both stored phone_number and access_token are non-blank; otherwise
		// the press is swallowed, because super is never called.
		if (StringUtils.isNotBlank(preferences.getString("phone_number", null)) && StringUtils.isNotBlank(preferences.getString("access_token", null))) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Starts MessageService on every click, before dispatching to the handler.
		MessageService.startService(this);
		
		if (v == btEnviarSms) {
			enviarSmsClick();
		}
		else if (v == btSolicitarConf) {
			solicitarConfirmacaoClick();
		}
		else if (v == btValidar) {
			synchronized (validarLock) {
				validarCodigo();
			}
		}
	}

	/**
	 * Trims the input, rejects it if empty, strips non-digits, and accepts only 6 or 9 digits. For
	 * example, "123-456" becomes "123456" and passes, while "12345" fails. A valid code is
	 * broadcast from a worker thread after the connection check.
	 */
	private void validarCodigo() {
		String codigo = edCodigo.getText().toString().trim();
		
		if (codigo.length() == 0) {
			showDialog(getString(R.string.informe_codigo_confirmacao));
			return;
		}
		
		codigo = StringUtils.filtraNumeros(codigo);
		
		// Emptiness is tested before filtering, so input with no digits, such as "abc", filters to
		// "" and is reported as invalid rather than missing.
		if (codigo.length() != 6 && codigo.length() != 9) {
			showDialog(getString(R.string.codigo_invalido));
			return;
		}
		
		// Re-enabled here when there is no connection, and when step 5 shows the code field again.
		setEnabled(btValidar, false);

		createProgress(getString(R.string.conectando));
		
		final String codigoForm = codigo;

		new Thread(() -> {
			try {
				if (verificaConexao()) {
					broadcastValidaCodigo(codigoForm);
				}
				else {
					// Re-enables the button so the user can retry after a failed connection check.
					setEnabled(btValidar, true);
				}
			}
			catch (Throwable thr) {
				thr.printStackTrace();
				
				dismissProgressOnThread();
				
				showDialog(thr.getMessage());
			}
		}).start();
	}

	/**
	 * Builds the full number by prefixing the selected country's code to the typed digits. If
	 * getCodigo returns "55" and the field holds "(11) 91234-5678", the result is "5511912345678".
	 */
	private void solicitarConfirmacaoClick() {
		if (!edPhone.isValid()) {
			showDialog(getString(R.string.celular_invalido));
			return;
		}

		String phone = StringUtils.filtraNumeros(edPhone.getText());

		if (phone.length() == 0) {
			showDialog(getString(R.string.celular_requerido));
			return;
		}

		Country country = (Country)spPais.getSelectedItem();

		phone = country.getCodigo() + phone;

		final String finalPhone = phone;

		setEnabled(btSolicitarConf, false);

		createProgress(getString(R.string.conectando));

		new Thread(() -> {
			try {
				if (verificaConexao()) {
					tryStartSmsRetriever(finalPhone);
				}
				else {
					setEnabled(btSolicitarConf, true);
				}
			}
			catch (Throwable thr) {
				thr.printStackTrace();

				// On an unexpected error the layout is reset before the progress dialog is removed
				// and the message is shown.
				backToStart();
				dismissProgressOnThread();
				
				showDialog(thr.getMessage());
			}
		}).start();
	}

	/**
	 * Starts the SMS Retriever before asking for verification. Success sends APP_HASH with the
	 * phone; failure is logged and sends a null hash, so the request goes out either way.
	 */
	private void tryStartSmsRetriever(final String phone) {
		SmsRetrieverClient client = SmsRetriever.getClient(this);

		Task<Void> task = client.startSmsRetriever();

		task.addOnSuccessListener(aVoid -> broadcastVerificaNumero(phone, APP_HASH));

		task.addOnFailureListener(e -> {
			Timber.tag(TAG).e(e, "SmsRetrieverClient.onFailure");
			broadcastVerificaNumero(phone, null);
		});
	}

	/**
	 * Posts to the UI thread so worker threads may toggle buttons.
	 */
	private void setEnabled(final Button button, final boolean enabled) {
		runOnUiThread(() -> button.setEnabled(enabled));
	}

	/**
	 * Sends the verification command with both phone and app hash null, unlike the phone-entry
	 * path, which supplies the number.
	 */
	private void enviarSmsClick() {
		createProgress(getString(R.string.conectando));
		
		new Thread(() -> {
			try {
				if(verificaConexao()) {
					broadcastVerificaNumero(null, null);
				}
			}
			catch (Throwable thr) {
				thr.printStackTrace();
				
				dismissProgressOnThread();
				
				showDialog(thr.getMessage());
			}
		}).start();
	}

	private void broadcastValidaCodigo(String codigo) {
		Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));

		intent.putExtra("cmd", Constants.COMMAND_VALIDA_CODIGO);
		intent.putExtra("codigo", codigo);

		sendBroadcast(intent);
	}

	/**
	 * Both extras may be null: enviarSmsClick passes null for both, and a retriever failure passes
	 * a null hash.
	 */
	private void broadcastVerificaNumero(String phone, String appHash) {
		Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));

		intent.putExtra("cmd", Constants.COMMAND_VERIFICA_NUMERO);
		intent.putExtra("phone", phone);
		intent.putExtra("app_hash", appHash);

		sendBroadcast(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_PHONE) {
			try {
				// Walks the paired permission and result arrays. Only a granted READ_PHONE_STATE
				// triggers the SIM check, and an empty result array does nothing.
				for (int i = 0; i < grantResults.length; i++) {
					if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						checkSimPresent();
					}
				}
			}
			catch (Throwable thr) {
				thr.printStackTrace();
			}
		}
	}

	/**
	 * Reached only from the end step of the receiver, which reports success to the caller.
	 */
	private void close() {
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Replaces the current progress dialog with a waiting one, then polls every 100 ms for up to
	 * SMS_TIMEOUT. The bar shows elapsed time over the timeout: 60000 ms elapsed gives 50. The
	 * loop exits early when the dialog is cleared elsewhere or canceled.
	 */
	private void startWait() {
		try {
			synchronized (progressLock) {
				progress.dismiss();
				progress = null;
			}
			
			createProgress(getString(R.string.aguardando_confirmacao), false, false);
			
			new Thread(() -> {
				try {
					boolean progressShown;
					
					long start = System.currentTimeMillis();
					
					while (System.currentTimeMillis() - start < SMS_TIMEOUT) {
						synchronized (progressLock) {
							if (progress == null || progressCanceled) {
								break;
							}
						}
						
						Thread.sleep(100);
						
						setProgressValue((int)((System.currentTimeMillis() - start) / (float)SMS_TIMEOUT * 100.0F));
					}
					
					// A timeout or a cancel leaves progress set, which leads to the phone-entry
					// fallback. A dialog already cleared, for example by the end step, means the
					// flow moved on, so there is no fallback.
					progressShown = progress != null;
					
					dismissProgressOnThread();
					
					if (progressShown) {
						solicitarConfirmacao(false);
					}
				}
				catch (Throwable thr) {
					thr.printStackTrace();
					
					dismissProgressOnThread();
				}
			}).start();
		}
		catch (Throwable thr) {
			thr.printStackTrace();
			
			dismissProgressOnThread();
		}
	}
	
	/**
	 * Switches to the phone-entry layout. sendSmsUnavailable only changes the legend when a SIM is
	 * present; without one the no-SIM text is always shown. The country list is loaded on first
	 * use.
	 */
	private void solicitarConfirmacao(final boolean sendSmsUnavailable) {
		runOnUiThread(() -> {
			if (simPresent) {
				edLegenda.setText(sendSmsUnavailable ? R.string.aviso_conf_phone_send_sms_unavailable : R.string.aviso_conf_phone);
			}
			else {
				edLegenda.setText(R.string.aviso_conf_phone_sem_sim);
			}

			btEnviarSms.setVisibility(View.GONE);
			btSolicitarConf.setVisibility(View.VISIBLE);
			edPhone.setVisibility(View.VISIBLE);
			spPais.setVisibility(View.VISIBLE);

			setEnabled(btSolicitarConf, true);

			edPhone.requestFocus();

			updateCountryList();
		});
	}
	
	/**
	 * With a SIM, restores the initial send-SMS layout; without one, that path cannot work, so it
	 * shows phone entry instead.
	 */
	private void backToStart() {
		if (simPresent) {
			runOnUiThread(() -> {
				btSolicitarConf.setVisibility(View.GONE);
				edPhone.setVisibility(View.GONE);
				spPais.setVisibility(View.GONE);
				edCodigo.setVisibility(View.GONE);
				btValidar.setVisibility(View.GONE);
				edLegenda.setText(R.string.aviso_sms);
				btEnviarSms.setVisibility(View.VISIBLE);
			});
		}
		else {
			solicitarConfirmacao(false);
		}
	}
	
	/**
	 * Opens the messaging app addressed to every given number, joined by ';'; for numbers a and b
	 * the URI is "smsto:a;b". After launching, it starts the timed wait.
	 */
	private void sendSms(String body, String[] sms) {
		try {
			StringBuilder smsTo = new StringBuilder();
			
			// With no destination there is nothing to send, so the user is moved to phone entry
			// with the send-unavailable legend.
			if (sms == null || sms.length == 0) {
				dismissProgressOnThread();
				solicitarConfirmacao(true);
				return;
			}
			
			smsTo.append("smsto:");
			
			for (int i = 0; i < sms.length; i++) {
				if (i > 0) {
					smsTo.append(';');
				}
				smsTo.append(sms[i]);
			}

			// Abre o aplicativo de SMS
	        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo.toString()));
	        sendIntent.putExtra("sms_body", body);
	        sendIntent.putExtra("exit_on_sent", true);
	        startActivity(sendIntent);
	        
	        startWait();
		}
		catch (Throwable thr) {
			// For example, an ActivityNotFoundException when no app handles ACTION_SENDTO lands
			// here and falls back to phone entry.
			thr.printStackTrace();
			
			dismissProgressOnThread();
			solicitarConfirmacao(true);
		}
	}
	
	/**
	 * Fetches countries only once; after the adapter is set, later calls do nothing. The list
	 * loads on a worker thread and is bound on the UI thread, preselecting the device's country.
	 * On failure, canceling the dialog returns to the start layout.
	 */
	private void updateCountryList() {
		if (adapter == null) {
			createProgress(getString(R.string.conectando));

			new Thread(() -> {
				try {
					final List<Country> countries = getAvailableCountries(this);

					runOnUiThread(() -> {
						spPais.setAdapter(adapter = new CountryAdapter(this, countries));

						spPais.setSelection(adapter.getPosition(AndroidUtils.getCountryCode(this)));

						onPaisChanged();

						dismissProgress();
					});
				} catch (Throwable thr) {
					Timber.tag(TAG).e(thr, "falha buscando lista de paises");

					dismissProgressOnThread();

					showDialog(getString(R.string.falha_conexao_tente_novamente), backToStartCancelListener);
				}
			}).start();
		}
	}

	/**
	 * A response without "countries" yields an empty list. Each entry must carry all seven fields,
	 * or Gson access throws to the caller. The flag arrives as hex and is converted to bytes.
	 */
	static List<Country> getAvailableCountries(Context context) throws Throwable {
		JsonArray availableCountryList = EvneDorClient.getInstance().getAvailableCountries(context, Locale.getDefault()).getAsJsonArray("countries");

		List<Country> returnCountryList = new ArrayList<>();

		if (availableCountryList != null) {
			JsonObject tempCountry;
			Country country;

			for (int i = 0; i < availableCountryList.size(); i++) {
				tempCountry = availableCountryList.get(i).getAsJsonObject();

				country = new Country(
						tempCountry.get("name").getAsString(),
						tempCountry.get("ddi").getAsString(),
						tempCountry.get("iso").getAsString(),
						StringUtils.hexToBin(tempCountry.get("flag").getAsString()),
						tempCountry.get("min_formatted_length").getAsInt(),
						tempCountry.get("max_formatted_length").getAsInt(),
						tempCountry.get("max_length").getAsInt()
				);

				returnCountryList.add(country);
			}
		}

		return returnCountryList;
	}

	/**
	 * Reads step, result and message from each reply. On SUCCESS it acts by step; on ERROR it
	 * resets the layout and shows the message. Any other result, including a missing extra read as
	 * -1, just resets silently. It runs on the main thread, so it touches views directly.
	 */
	class CheckPhoneNumberBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int step  = intent.getIntExtra("step", 0);
			OperationResult result = OperationResult.get(intent.getByteExtra("result", (byte)-1));
			String message = intent.getStringExtra("message");

			if (result == OperationResult.SUCCESS) {
				// For this step, message is the SMS body and smsServers holds the destination
				// numbers.
				if (step == Constants.CHECK_PHONE_NUMBER_STEP_SEND_SMS) {
					synchronized (progressLock) {
						if (progress != null) {
							progress.setMessage(getString(R.string.enviando_sms));
						}
					}

					sendSms(message, intent.getStringArrayExtra("smsServers"));
				}
				else if (step == Constants.CHECK_PHONE_NUMBER_STEP_SMS_RECEIVED) {
					// The message is the received code; it is filled in and validated under the
					// same lock as clicks.
					synchronized (validarLock) {
						edCodigo.setText(message);
						validarCodigo();
					}
				}
				else if (step == Constants.CHECK_PHONE_NUMBER_STEP_SEND_SMS_INVERSE) {
					edPhone.setVisibility(View.GONE);
					spPais.setVisibility(View.GONE);
					btSolicitarConf.setVisibility(View.GONE);
					edCodigo.setVisibility(View.VISIBLE);
					btValidar.setVisibility(View.VISIBLE);
					setEnabled(btValidar, true);
					
					dismissProgressOnThread();
					
					edCodigo.requestFocus();

					// A message carrying the token header is validated automatically; any other
					// message becomes the legend for manual entry.
					if (StringUtils.startsWith(message, Constants.CHECK_PHONE_TOKEN_HEADER)) {
						// Skips the header "EvneDor TOKEN: ", so token holds only what follows
						// the prefix.
						final String token = message.substring(Constants.CHECK_PHONE_TOKEN_HEADER.length());

						edLegenda.setText(R.string.encaminhamos_codigo_por_sms);

						synchronized (validarLock) {
							edCodigo.setText(token);
							validarCodigo();
						}
					}
					else {
						edLegenda.setText(message);
					}
				}
				else if (step == Constants.CHECK_PHONE_NUMBER_STEP_END) {
					// Dismissing progress here also ends startWait's loop without the phone-entry
					// fallback.
					MessageService.restartService(VerificaNumeroActivity.this);

					dismissProgressOnThread();
					
					close();
				}
			}
			else if (result == OperationResult.ERROR) {
				backToStart();
				dismissProgressOnThread();

				// Errors on either SMS step may carry a store link. When present, the dialog's
				// listener opens it.
				if (step == Constants.CHECK_PHONE_NUMBER_STEP_SEND_SMS_INVERSE || step == Constants.CHECK_PHONE_NUMBER_STEP_SEND_SMS) {
					final String storeLink = intent.getStringExtra("storeLink");

					if (StringUtils.isNotBlank(storeLink)) {
						showDialog(message, true, (di) -> openLink(Uri.parse(storeLink), null, null));
					}
					else {
						showDialogCentralized(message);
					}
				}
				else {
					showDialog(message);
				}
			}
			else {
				backToStart();
				dismissProgressOnThread();
			}
		}
	}

	/**
	 * Used by the country-list failure dialog, so canceling it returns to the start layout.
	 */
	private final DialogInterface.OnCancelListener backToStartCancelListener = dialog -> backToStart();

	/**
	 * Sent with the verification request only when the SMS Retriever started successfully.
	 */
	private final static String APP_HASH = "1kxNrqHVPsR";

	/**
	 * Requested together in onCreate; only READ_PHONE_STATE is acted on in
	 * onRequestPermissionsResult.
	 */
	private final static String[] PERMISSIONS_CALENDAR_PHONE = {
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.READ_PHONE_STATE
	};
}
