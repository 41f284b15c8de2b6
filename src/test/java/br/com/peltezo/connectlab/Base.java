package br.com.peltezo.connectlab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.peltezo.connectlab.aparelho.Aparelho;
import br.com.peltezo.connectlab.aparelho.Laboratorio;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** O aparelho e o servidor de pé para cada teste, e o que os testes fazem na tela. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
  Laboratorio servidor;
  Application app;

  @Before public void prepara() throws Exception {
    servidor = Aparelho.prepara();
    app = RuntimeEnvironment.getApplication();
  }

  /** Roda a fila da thread principal até a condição valer: a rede corre em outras threads. */
  static void espera(BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(ok.getAsBoolean());
  }

  static String tela(Activity a) { return Aparelho.mostra(a.getWindow().getDecorView()); }

  /** A vista que mostra este texto, lido como em Aparelho.mostra. */
  static TextView vista(View v, String texto) {
    if (v instanceof TextView) {
      CharSequence mostrado = Aparelho.mostrado((TextView) v);
      if (mostrado != null && texto.contentEquals(mostrado)) return (TextView) v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      TextView t = vista(((ViewGroup) v).getChildAt(i), texto);
      if (t != null) return t;
    }
    return null;
  }

  /** Abre a MainActivity e preenche o formulário de entrada. */
  static MainActivity entra(String usuario, String senha) {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    View raiz = a.getWindow().getDecorView();
    vista(raiz, "Usuário").setText(usuario);
    vista(raiz, "Senha").setText(senha);
    vista(raiz, "Entrar").performClick();
    return a;
  }

  /** Uma sessão aberta direto no Cofre, sem a tela. */
  void sessao(String usuario, String senha) throws Exception {
    Cofre k = new Cofre(app);
    k.grava("tok", new JSONObject(Alertas.posta("/api/mob/login",
      new JSONObject().put("usuario", usuario).put("senha", senha))).getString("tok"));
    k.grava("p_sessao", "dentro");
  }
}
