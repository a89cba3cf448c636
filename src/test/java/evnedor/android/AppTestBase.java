package evnedor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import evnedor.android.service.MessageService;
import evnedor.backend.BackendServer;
import evnedor.core.enums.UsuarioTipo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base dos testes dos jobs: o stand-in do servidor (stubs/backend) no loopback, e o que o Android
 * faria por si (criar e ligar o MessageService, entregar os startService, rodar o looper principal)
 * feito aqui pelo teste, não por código novo do app.
 */
@Config(sdk = 35)
public abstract class AppTestBase {

	/** Um servidor por sandbox do Robolectric; as propriedades de AppVersion apontam para ele. */
	protected static BackendServer backend;

	protected Application app;
	protected ServiceController<MessageService> servico;
	private final List<ActivityController<?>> atividades = new ArrayList<>();

	@Before
	public void iniciaBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (backend == null) {
			backend = new BackendServer();
			backend.start(0);
		}
		// Propriedades da JVM inteira: refeitas a cada teste, pois uma classe de teste com outra
		// @Config roda noutra sandbox, com o seu próprio stand-in.
		for (String versao : new String[] { "debug", "beta", "rc", "production" }) {
			System.setProperty("evnedor." + versao + ".ws", "ws://127.0.0.1:" + backend.getPort() + "/ws");
			System.setProperty("evnedor." + versao + ".web", backend.getBaseUrl());
		}
		System.setProperty("evnedor.drive.url", backend.getBaseUrl());
		System.setProperty("evnedor.vimeo.url", backend.getBaseUrl() + "vimeo/");
	}

	@After
	public void encerra() {
		for (ActivityController<?> a : atividades)
			try {
				a.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a atividade já terminou
			}
		if (servico != null)
			servico.destroy();
	}

	protected SharedPreferences preferencias() {
		return app.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
	}

	/** Grava telefone e token emitidos pelo stand-in, como o job de verificação faria. */
	protected long cadastra(String telefone, UsuarioTipo tipo) {
		String token = backend.emiteTokenAcesso(telefone);
		long usuario = backend.getUsuarioId(telefone);
		preferencias().edit().putString("phone_number", telefone).putString("access_token", token)
				.putLong("usuario_id", usuario).putInt("usuario_tipo", tipo.getValue()).commit();
		return usuario;
	}

	/** Cria o serviço e o deixa pronto para o bind das atividades. */
	protected MessageService iniciaServico() {
		servico = Robolectric.buildService(MessageService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
				servico.get().onBind(new Intent(app, MessageService.class)));
		servico.startCommand(0, 1);
		return servico.get();
	}

	protected <T extends Activity> T inicia(Class<T> classe, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
		atividades.add(c);
		return c.get();
	}

	/** Roda o looper principal e entrega ao serviço os startService pedidos, até a condição valer. */
	protected void espera(String oque, long ms, BooleanSupplier condicao) throws InterruptedException {
		long fim = System.currentTimeMillis() + ms;
		while (true) {
			Intent pedido;
			while ((pedido = shadowOf(app).getNextStartedService()) != null)
				if (servico != null && MessageService.class.getName().equals(pedido.getComponent().getClassName()))
					servico.withIntent(pedido).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.getAsBoolean())
				return;
			assertTrue("Esperando: " + oque, System.currentTimeMillis() < fim);
			Thread.sleep(50);
		}
	}
}
