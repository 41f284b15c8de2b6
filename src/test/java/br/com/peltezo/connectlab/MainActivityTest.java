/*
 * Exercises MainActivity under Robolectric against the Laboratorio server. It covers the
 * manifest's components and the foreground flag, a login that stores an encrypted token and lists
 * the alarms, polling every 30 s, the notices for an empty field and for a wrong password, and a
 * logout that stops Plantao and the polling.
 */
package br.com.peltezo.connectlab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends Base {

  @Test public void abreComOManifestoDoApp() throws Exception {
    ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = tela.get();
    assertEquals("br.com.peltezo.connectlab", a.getPackageName());
    // setup() runs through onResume, which is why the flag is already true here.
    assertTrue(MainActivity.emPrimeiroPlanoGlobal);
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(a).getLastRequestedPermission().requestedPermissions);
    PackageManager pm = a.getPackageManager();
    // The installed code is 26, one below the version the server offers in AtualizaTest.
    assertEquals(26, pm.getPackageInfo(a.getPackageName(), 0).versionCode);
    assertEquals("android.permission.BIND_JOB_SERVICE",
      pm.getServiceInfo(new ComponentName(a, Alertas.class), 0).permission);
    assertNotNull(pm.getServiceInfo(new ComponentName(a, Plantao.class), 0));
    assertNotNull(pm.getReceiverInfo(new ComponentName(a, Plantao.AoLigar.class), 0));
    assertNotNull(pm.resolveContentProvider("br.com.peltezo.connectlab.arquivos", 0));
    tela.pause();
    assertFalse(MainActivity.emPrimeiroPlanoGlobal);
  }

  @Test public void entraGuardaOTokenCifradoEListaOsAlarmes() throws Exception {
    MainActivity a = entra("ana", "ana-2026");
    // espera is needed because the login and the alarm request run on the executor, not on the
    // main looper.
    espera(() -> tela(a).contains("Freezer -80 °C (sala 3): Temperatura acima do limite (-61,5 °C)"));
    assertTrue(tela(a).contains("Incubadora de CO2: Porta aberta (6 min)"));
    assertTrue(tela(a).contains("Geladeira de reagentes: Equipamento sem energia elétrica · "));
    String tok = new Cofre(a).le("tok");
    assertFalse(tok.isEmpty());
    assertFalse(app.getSharedPreferences("cofre", 0).getString("tok", "").contains(tok));
    assertEquals("dentro", new Cofre(a).le("p_sessao"));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(Alertas.JOB_ID));
    // com a tela à frente, ela mesma consulta a cada 30 s
    int antes = servidor.pedidos("/api/mob/alarmes");
    // Advancing the main looper's clock by 30 s runs the delayed repost of tique, which must reach
    // the server again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    espera(() -> servidor.pedidos("/api/mob/alarmes") > antes);
  }

  @Test public void campoVazioAvisaENaoEnvia() throws Exception {
    int antes = servidor.pedidos("/api/mob/login");
    MainActivity a = entra("ana", "");
    assertTrue(tela(a).contains("Preencha o usuário e a senha."));
    // The wait gives any stray request time to arrive before the counts are compared.
    Thread.sleep(100);
    assertEquals(antes, servidor.pedidos("/api/mob/login"));
  }

  @Test public void senhaErradaAvisa() throws Exception {
    MainActivity a = entra("ana", "errada");
    espera(() -> tela(a).contains("O servidor não aceitou a entrada."));
    assertEquals("", new Cofre(a).le("tok"));
  }

  @Test public void sairVoltaAoFormularioEParaAsConsultas() throws Exception {
    MainActivity a = entra("ana", "ana-2026");
    espera(() -> vista(a.getWindow().getDecorView(), "Sair") != null);
    vista(a.getWindow().getDecorView(), "Sair").performClick();
    assertTrue(tela(a).contains("Entrar"));
    assertEquals("", new Cofre(a).le("tok"));
    assertEquals("fora", new Cofre(a).le("p_sessao"));
    assertEquals(Plantao.class.getName(),
      shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Lets in-flight requests land before the baseline is taken.
    Thread.sleep(200);
    int antes = servidor.pedidos("/api/mob/alarmes");
    // Sixty seconds would cover two ticks if any polling chain were left; consulta itself must
    // also give null once the session is gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertNull(Alertas.consulta(a));
    assertEquals(antes, servidor.pedidos("/api/mob/alarmes"));
  }
}
