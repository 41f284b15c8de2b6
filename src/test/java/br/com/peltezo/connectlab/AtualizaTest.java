/*
 * Drives the update flow against the Laboratorio server, both through the screen's button and
 * through Atualiza.baixa called directly. The button must first open the unknown-sources setting
 * for this package; once installs are allowed, it must fire a VIEW intent for a readable content
 * URI. baixa must return a non-empty path only when the path, hash, version code and signer all
 * match.
 */
package br.com.peltezo.connectlab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.TextView;

import br.com.peltezo.connectlab.aparelho.Pacotes;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** A atualização pelo site do laboratório. */
public class AtualizaTest extends Base {

  @Test public void oBotaoPedeAPermissaoDepoisAbreOInstalador() throws Exception {
    MainActivity a = entra("ana", "ana-2026");
    espera(() -> vista(a.getWindow().getDecorView(), "Atualizar para a versão 27") != null);
    TextView botao = vista(a.getWindow().getDecorView(), "Atualizar para a versão 27");
    shadowOf(a).clearNextStartedActivities(); // o pedido da permissão de notificar
    botao.performClick();
    espera(() -> shadowOf(a).peekNextStartedActivity() != null);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
    assertEquals("package:br.com.peltezo.connectlab", i.getDataString());

    // The same button is clicked again after the permission is granted, because it stays on screen
    // after the first attempt.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    botao.performClick();
    espera(() -> shadowOf(a).peekNextStartedActivity() != null);
    i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertTrue(i.getDataString().startsWith("content://br.com.peltezo.connectlab.arquivos/atualizacao/"));
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
      assertTrue(in.readAllBytes().length > 0);
    }
  }

  private String baixa(String path, String sha, int code) throws Exception {
    BlockingQueue<String> fim = new ArrayBlockingQueue<>(1);
    Atualiza.baixa(app, Executors.newSingleThreadExecutor(), Alertas.servidor(),
      BuildConfig.VERSION_CODE, path, sha, code, fim::add);
    // poll gives null after 20 s, which fails both kinds of assertion, so a timeout cannot pass as
    // a refusal ("").
    return fim.poll(20, TimeUnit.SECONDS);
  }

  @Test public void baixaRecusaOQueNaoConfere() throws Exception {
    sessao("ana", "ana-2026");
    JSONObject v = new JSONObject(Alertas.posta("/api/mob/versao",
      new JSONObject().put("tok", new Cofre(app).le("tok"))));
    String path = v.getString("path"), sha = v.getString("sha");
    assertNotEquals("", baixa(path, sha, 27));
    // Each following call changes one thing from the accepted call: the hash, then the path, then
    // the version code.
    assertEquals("", baixa(path, "0".repeat(64), 27));
    assertEquals("", baixa("/arquivos/Outro.apk", sha, 27));
    // A code equal to the installed version is refused, not just an older one.
    assertEquals("", baixa(path, sha, BuildConfig.VERSION_CODE));
    // Re-signing the installed app with an unrelated certificate makes the downloaded APK's signer
    // differ from it.
    Pacotes.assina(shadowOf(app.getPackageManager())
      .getInternalMutablePackageInfo(app.getPackageName()), new Signature[] {new Signature("0a0b")});
    assertEquals("", baixa(path, sha, 27));
  }
}
