/*
 * Covers the alarms delivered while the screen is closed. It runs the Alertas job and checks one
 * notification per alarm, on the channel taken from the user's preferences. It starts Plantao with
 * the foreground flag off and expects it to query the server, and it checks that a boot broadcast
 * always schedules the job but restarts Plantao only if it was switched on.
 */
package br.com.peltezo.connectlab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Os alarmes com o app fechado: o job do Alertas, o Plantão e a volta depois de religar. */
public class SegundoPlanoTest extends Base {

  private List<Notification> rodaOJob() throws Exception {
    Alertas job = Robolectric.setupService(Alertas.class);
    // true means the job goes on working in the background, so the test waits until jobFinished is
    // called.
    assertTrue(job.onStartJob(null));
    espera(() -> shadowOf(job).getIsJobFinished());
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test public void oJobNotificaCadaAlarmeNoCanalDasPreferencias() throws Exception {
    sessao("ana", "ana-2026");
    List<Notification> n = rodaOJob();
    // Each alarm in the data file is new for this token, so each one is notified.
    assertEquals(3, n.size());
    for (Notification x : n) assertEquals("alarme_som_vibra", x.getChannelId());
    assertTrue(n.stream().anyMatch(x -> "Porta aberta · valor 6 min · 2026-12-18 08:05"
      .equals(x.extras.getString(Notification.EXTRA_TEXT))));
    // bruno quer só vibração: outro canal
    sessao("bruno", "bruno-2026");
    for (Notification x : rodaOJob()) assertEquals("alarme_vibra", x.getChannelId());
  }

  @Test public void oPlantaoConsultaComATelaFechada() throws Exception {
    sessao("ana", "ana-2026");
    // The flag is cleared so that Plantao does not leave the polling to the screen.
    MainActivity.emPrimeiroPlanoGlobal = false;
    Plantao.define(app, true);
    assertEquals(Plantao.class.getName(),
      shadowOf(app).getNextStartedService().getComponent().getClassName());
    int antes = servidor.pedidos("/api/mob/alarmes");
    ServiceController<Plantao> s = Robolectric.buildService(Plantao.class).create().startCommand(0, 1);
    try {
      assertEquals("ConnectLab de plantão", shadowOf(s.get()).getLastForegroundNotification()
        .extras.getString(Notification.EXTRA_TITLE));
      espera(() -> servidor.pedidos("/api/mob/alarmes") > antes);
    } finally { s.destroy(); }
  }

  @Test public void aoLigarAgendaEReligaOPlantaoSoSeEstavaLigado() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    espera(() -> app.getSystemService(JobScheduler.class).getPendingJob(Alertas.JOB_ID) != null);
    // With Plantao off, boot schedules the job but starts no service.
    assertNull(shadowOf(app).getNextStartedService());
    Plantao.define(app, true);
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    espera(() -> shadowOf(app).peekNextStartedService() != null);
    assertEquals(Plantao.class.getName(),
      shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
