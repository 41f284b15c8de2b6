// The start of ConnectLab here: installs the phone's stand-ins, starts the lab's server stand-in
// on 127.0.0.1, points connectlab.servidor at it, opens MainActivity under Robolectric and prints
// what its screen shows. Run it with: mvn test -Dtest=Aparelho
package br.com.peltezo.connectlab.aparelho;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.peltezo.connectlab.MainActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Aparelho {
  private static Laboratorio servidor;

  /** Os substitutos do aparelho e o servidor, que sobe uma vez; devolve o servidor. */
  public static Laboratorio prepara() throws IOException {
    File apk = new File("target/ConnectLab.apk");
    Chaveiro.instala();
    Pacotes.instala(RuntimeEnvironment.getApplication(), apk);
    if (servidor == null) servidor = new Laboratorio(new File("stubs/aparelho/laboratorio.json"), apk);
    System.setProperty("connectlab.servidor", servidor.endereco());
    return servidor;
  }

  /** O que a tela mostra: o texto (ou a dica) de cada vista de texto visível, uma por linha. */
  public static String mostra(View v) {
    if (v.getVisibility() != View.VISIBLE) return "";
    StringBuilder s = new StringBuilder();
    if (v instanceof TextView) {
      CharSequence texto = mostrado((TextView) v);
      if (texto != null && texto.length() > 0)
        s.append('[').append(v.getClass().getSimpleName()).append("] ").append(texto).append('\n');
    }
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        s.append(mostra(((ViewGroup) v).getChildAt(i)));
    return s.toString();
  }

  /** O que uma vista de texto mostra: o texto, ou a dica se ele estiver vazio. */
  public static CharSequence mostrado(TextView t) {
    return t.getText().length() > 0 ? t.getText() : t.getHint();
  }

  @Test public void abre() throws Exception {
    prepara();
    MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println(mostra(tela.getWindow().getDecorView()));
  }
}
