package br.com.peltezo.connectlab;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test public void abreComOManifestoDoApp() throws Exception {
    ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = tela.get();
    assertEquals("br.com.peltezo.connectlab", a.getPackageName());
    assertTrue(MainActivity.emPrimeiroPlanoGlobal);
    PackageManager pm = a.getPackageManager();
    assertEquals(26, pm.getPackageInfo(a.getPackageName(), 0).versionCode);
    assertEquals("android.permission.BIND_JOB_SERVICE",
      pm.getServiceInfo(new ComponentName(a, Alertas.class), 0).permission);
    assertNotNull(pm.getServiceInfo(new ComponentName(a, Plantao.class), 0));
    assertNotNull(pm.getReceiverInfo(new ComponentName(a, Plantao.AoLigar.class), 0));
    assertNotNull(pm.resolveContentProvider("br.com.peltezo.connectlab.arquivos", 0));
    tela.pause();
    assertFalse(MainActivity.emPrimeiroPlanoGlobal);
  }
}
