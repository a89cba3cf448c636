/*
 * Checks that a freshly started MainActivity, with the service running and no verified phone,
 * first opens VerificaNumeroActivity for a result and that the service then connects to the server
 * within 20 seconds.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import evnedor.android.AppTestBase;
import evnedor.android.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestBase {

	@Test
	public void semTelefoneAbreVerificacaoEConectaServico() throws Exception {
		MessageService service = iniciaServico();
		MainActivity main = inicia(MainActivity.class, new Intent(app, MainActivity.class));

		// The first activity started for a result must be the number check; with no phone
		// registered in this test, no other screen comes first.
		Intent aberta = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VerificaNumeroActivity.class.getName(), aberta.getComponent().getClassName());
		espera("conexão com o servidor", 20000, service::isConnected);
	}
}
