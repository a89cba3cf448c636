package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import evnedor.android.AppTestBase;
import evnedor.android.R;
import evnedor.android.service.MessageService;
import evnedor.android.utils.Country;
import evnedor.android.widget.PhoneEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VerificaNumeroActivityTest extends AppTestBase {

	private MainActivity main;

	private VerificaNumeroActivity abreVerificacao() {
		iniciaServico();
		main = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VerificaNumeroActivity.class.getName(), pedido.getComponent().getClassName());
		return inicia(VerificaNumeroActivity.class, pedido);
	}

	@Test
	public void numeroDigitadoConfirmaELoga() throws Exception {
		long t0 = System.currentTimeMillis();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("br");
		VerificaNumeroActivity v = abreVerificacao();
		Spinner pais = v.findViewById(R.id.spPais);
		System.out.println("T criou " + (System.currentTimeMillis() - t0));
		espera("lista de países", 20000, () -> pais.getAdapter() != null);
		System.out.println("T paises " + (System.currentTimeMillis() - t0));
		assertEquals("55", ((Country) pais.getSelectedItem()).getCodigo());
		PhoneEditText phone = v.findViewById(R.id.edPhone);
		phone.setText("11987650099");
		System.out.println("TEXTO " + phone.getText() + " " + phone.isValid());
		v.findViewById(R.id.btSolicitarConf).performClick();
		EditText codigo = v.findViewById(R.id.edCodigo);
		espera("campo do código", 20000, () -> codigo.getVisibility() == View.VISIBLE);
		System.out.println("T codigo " + (System.currentTimeMillis() - t0));
		codigo.setText(backend.getUltimoCodigo("5511987650099"));
		v.findViewById(R.id.btValidar).performClick();
		espera("RESULT_OK", 20000, () -> shadowOf(v).getResultCode() == Activity.RESULT_OK);
		assertTrue(v.isFinishing());
		System.out.println("T fim " + (System.currentTimeMillis() - t0));
	}
}
