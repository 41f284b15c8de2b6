package br.com.peltezo.connectlab;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/** A tela do ConnectLab: entrada no servidor do laboratório e os alarmes dos equipamentos. */
public class MainActivity extends Activity {

  /** Verdadeiro enquanto esta tela está em primeiro plano: o Plantão deixa a consulta para ela. */
  static volatile boolean emPrimeiroPlanoGlobal = false;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    Cofre k = new Cofre(this);
    if (!k.le("tok").isEmpty() && !"fora".equals(k.le("p_sessao"))) {
      Alertas.agenda(this);
      Plantao.inicia(this);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    emPrimeiroPlanoGlobal = true;
  }

  @Override protected void onPause() {
    emPrimeiroPlanoGlobal = false;
    super.onPause();
  }
}
