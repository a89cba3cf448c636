package evnedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evnedor.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inicia o app como o Android faria (atividade launcher do manifesto, MainActivity) contra o servidor
 * das propriedades evnedor.*.ws/web (por padrão o stand-in em 127.0.0.1:18080) e imprime o que a tela
 * mostra. Fica fora dos testes normais: mvn test -Dtest=AppLauncher (ver README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTestBase {

	@Override
	public void iniciaBackend() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void inicia() throws Exception {
		iniciaServico();
		Activity tela = inicia(MainActivity.class, new Intent(app, MainActivity.class));
		Intent aberta = shadowOf(tela).getNextStartedActivity();
		if (aberta != null)
			tela = inicia(Class.forName(aberta.getComponent().getClassName()).asSubclass(Activity.class), aberta);
		espera("conexão com " + System.getProperty("evnedor.production.ws", "ws://127.0.0.1:18080/ws"), 30000, servico.get()::isConnected);
		System.out.println("Tela: " + tela.getClass().getSimpleName());
		imprime(tela.getWindow().getDecorView());
		System.out.println("Conectado ao servidor: " + servico.get().isConnected());
	}

	private static void imprime(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0 || t.getHint() != null)
				System.out.println("  [" + v.getClass().getSimpleName() + "] " + t.getText() + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprime(((ViewGroup) v).getChildAt(i));
	}
}
