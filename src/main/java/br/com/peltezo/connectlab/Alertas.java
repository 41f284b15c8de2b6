/*
 * Polls the lab server for alarms in the background and turns each one the server flags into a
 * system notification. agenda registers one persisted periodic job, and each run of onStartJob
 * calls consulta on a worker thread. consulta reads the session token from Cofre and POSTs it
 * through posta. For every id in the reply's notificar list, it looks up the matching entry in
 * itens and hands its text to notifica. notifica ensures the four channels exist via criaCanais
 * and picks one from the server-sent sound and vibration preferences.
 */
package br.com.peltezo.connectlab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ALERTAS EM 2º PLANO. Um JobService agendado consulta /api/mob/alarmes e
 * mostra uma notificação nativa para cada alarme que o servidor manda notificar,
 * mesmo com o app fechado.
 */
public class Alertas extends JobService {

  /**
   * Fixed id of the single scheduled job; agenda uses it both to detect an existing schedule and
   * to create one.
   */
  static final int JOB_ID = 7201;
  // Canais por combinação de (som+vibração).
  static final String[] CANAIS = {
    "alarme_som_vibra", "alarme_som", "alarme_vibra", "alarme_silencioso"
  };

  /** Cria os quatro perfis. Depois de criado, Android e usuário passam a mandar. */
  static void criaCanais(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    // Android vibration pattern in milliseconds, alternating wait and vibrate, starting with no
    // delay.
    long[] pad = {0, 600, 250, 600, 250, 900};
    String[][] dados = {
      {CANAIS[0], "Alarmes (som e vibração)"},
      {CANAIS[1], "Alarmes (som)"},
      {CANAIS[2], "Alarmes (vibração)"},
      {CANAIS[3], "Alarmes (silencioso)"}
    };
    // The index decides behaviour in CANAIS order: 0 has sound and vibration, 1 sound only, 2
    // vibration only, and 3 has neither plus default rather than high importance.
    for (int i = 0; i < dados.length; i++) {
      NotificationChannel ch = new NotificationChannel(dados[i][0], dados[i][1],
        i == 3 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Alarmes registrados pelos equipamentos do laboratório");
      if (i == 0 || i == 1) ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), attrs);
      else ch.setSound(null, null);
      ch.enableVibration(i == 0 || i == 2);
      if (i == 0 || i == 2) ch.setVibrationPattern(pad);
      ch.enableLights(true);
      // This runs on every notifica call, but recreating an existing channel id only refreshes its
      // name and description, so sound or vibration settings the user changed are kept.
      nm.createNotificationChannel(ch);
    }
  }

  /** A preferência do usuário (som, vibração) decide o canal. */
  static void notifica(Context c, int id, String titulo, String texto, boolean som, boolean vibrar) {
    criaCanais(c);
    // Example: som=false, vibrar=true fails the first two tests and selects CANAIS[2], the
    // vibration-only channel.
    String canal = som && vibrar ? CANAIS[0] : som ? CANAIS[1] : vibrar ? CANAIS[2] : CANAIS[3];
    Intent abre = new Intent(c, MainActivity.class)
      .setAction("br.com.peltezo.connectlab.ALARMES")
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT means every alarm notification shares one
    // PendingIntent; tapping any of them opens MainActivity with the ALARMES action, reusing an
    // instance already on top instead of stacking a new one.
    PendingIntent pi = PendingIntent.getActivity(c, 0, abre,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // setOnlyAlertOnce makes a re-post under the same notification id update silently, so a later
    // poll that notifies the same alarm again does not ring again.
    Notification.Builder b = new Notification.Builder(c, canal)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentTitle(titulo)
      .setContentText(texto)
      .setStyle(new Notification.BigTextStyle().bigText(texto))
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setCategory(Notification.CATEGORY_ALARM)
      .setOnlyAlertOnce(true);
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // Offsets the server id into a range starting at 10000: id 123 becomes 10123, and id 60123
      // wraps to the same 10123 and replaces that notification.
      nm.notify(10000 + (id % 50000), b.build());
    } catch (Exception e) {}
  }

  /** O servidor do laboratório; a propriedade connectlab.servidor aponta o app para outro. */
  static String servidor() {
    // The built-in host is used unless the JVM system property is set before the call.
    return System.getProperty("connectlab.servidor", "https://laboratorio.example");
  }

  /** POST de um JSON ao servidor. @return o corpo da resposta, ou null se não vier 200. */
  static String posta(String caminho, JSONObject corpo) throws Exception {
    HttpURLConnection cx = (HttpURLConnection)
      new URL(servidor() + caminho).openConnection();
    // 15 s to connect and 20 s to read; timeouts and I/O errors are thrown to the caller, which
    // for consulta means a null result.
    cx.setConnectTimeout(15000); cx.setReadTimeout(20000); cx.setRequestMethod("POST");
    cx.setDoOutput(true); cx.setRequestProperty("Content-Type", "application/json");
    try (OutputStream o = cx.getOutputStream()) {
      o.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
    }
    // Any status other than 200 yields null without reading the body.
    if (cx.getResponseCode() != 200) return null;
    ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
    try (InputStream i = cx.getInputStream()) {
      while ((n = i.read(buf)) > 0) bo.write(buf, 0, n);
    }
    return bo.toString("UTF-8");
  }

  /**
   * Uma consulta completa (servidor + notificações).
   * @return JSON da resposta ou null se deslogado ou em falha.
   */
  static String consulta(Context c) {
    try {
      String tok = new Cofre(c).le("tok");
      // Cofre.le returns an empty string for a missing or unreadable value, so a missing token or
      // a session marked as signed out skips the network call.
      if (tok.isEmpty() || "fora".equals(new Cofre(c).le("p_sessao"))) return null;
      String resp = posta("/api/mob/alarmes", new JSONObject().put("tok", tok));
      if (resp == null) return null;
      JSONObject r = new JSONObject(resp);
      JSONArray noti = r.optJSONArray("notificar");
      JSONArray itens = r.optJSONArray("itens");
      JSONObject prefs = r.optJSONObject("prefs");
      // With no prefs object both flags default to true; with one, a missing key also counts as
      // true.
      boolean som = prefs == null || prefs.optBoolean("som", true);
      boolean vibra = prefs == null || prefs.optBoolean("vibrar", true);
      if (noti != null && itens != null) {
        // For each id in notificar, every entry in itens with that id is notified; an id with no
        // matching entry produces nothing.
        for (int k = 0; k < noti.length(); k++) {
          int id = noti.optInt(k);
          for (int j = 0; j < itens.length(); j++) {
            JSONObject it = itens.optJSONObject(j);
            if (it == null || it.optInt("id") != id) continue;
            String texto = it.optString("texto");
            // Example: texto Temperatura alta, valor 42 and quando 10:05 give Temperatura alta ·
            // valor 42 · 10:05; an empty valor drops the middle part.
            if (texto.isEmpty()) texto = it.optString("nome", "Alarme");
            notifica(c, id, "Alarme · " + it.optString("eq"),
              texto + (it.optString("valor").isEmpty() ? "" : " · valor " + it.optString("valor"))
                + " · " + it.optString("quando"), som, vibra);
          }
        }
      }
      // The raw reply is returned even when nothing was notified; any parse or network exception
      // ends the call with null.
      return resp;
    } catch (Exception e) { return null; }
  }

  /** Agenda o JobService único (a cada ~15 min, período mínimo permitido). */
  static void agenda(Context c) {
    try {
      JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // Returning when the job is already pending keeps the existing schedule instead of
      // restarting its timer on every call.
      if (js.getPendingJob(JOB_ID) != null) return; // já agendado
      // 15 × 60 × 1000 = 900000 ms; the job needs some network connection and, being persisted,
      // survives reboots.
      js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, Alertas.class))
        .setPeriodic(15 * 60 * 1000L)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true)
        .build());
    } catch (Exception e) {}
  }

  @Override public boolean onStartJob(JobParameters p) {
    // onStartJob is called on the main thread, where network calls are not allowed, so the work
    // moves to a worker, and returning true tells the scheduler the job runs on until jobFinished.
    new Thread(() -> {
      consulta(getApplicationContext());
      // false asks for no retry; the periodic schedule still triggers the next run.
      jobFinished(p, false);
    }, "alertas").start();
    return true;
  }
  /**
   * Returning true asks the scheduler to run the job again if the system stops it early.
   */
  @Override public boolean onStopJob(JobParameters p) { return true; }
}
