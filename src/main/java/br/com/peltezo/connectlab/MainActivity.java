/*
 * Builds the whole screen in code and switches between a login form and the alarm list, keeping
 * the session's token and a "dentro"/"fora" flag in a Cofre. Network calls run on the shared
 * single-thread executor, and their results come back to the views through runOnUiThread. The
 * tique runnable on the main Handler polls the alarms every 30 s, but only while the activity is
 * resumed and a session exists; onPause and the login screen remove it. A successful login stores
 * the token and then shows the alarms screen, which schedules the Alertas job, starts Plantao and
 * asks the server whether a newer version exists, so it can offer an update button.
 */
package br.com.peltezo.connectlab;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A tela do ConnectLab: entrada no servidor do laboratório e os alarmes dos equipamentos. */
public class MainActivity extends Activity {

  /** Verdadeiro enquanto esta tela está em primeiro plano: o Plantão deixa a consulta para ela. */
  static volatile boolean emPrimeiroPlanoGlobal = false;

  /** A rede fora da thread principal; do app, para que o fim de uma tela não recuse o que ela pediu. */
  private static final ExecutorService exec = Executors.newSingleThreadExecutor();
  /**
   * Main-looper handler that carries the tique chain; removeCallbacks(tique) on this same handler
   * is the only thing that stops it.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  private Cofre cofre;
  private LinearLayout tela;
  private TextView aviso, lista;

  /** A consulta dos alarmes, fora da thread principal, a cada 30 s com a tela à frente. */
  private final Runnable tique = new Runnable() {
    @Override public void run() {
      // The request runs on exec so a slow server never blocks the UI thread; a null result leaves
      // the list as it was.
      exec.execute(() -> {
        String r = Alertas.consulta(getApplicationContext());
        if (r != null) runOnUiThread(() -> mostraItens(r));
      });
      // The runnable reposts itself whatever the request returns, so one post keeps polling every
      // 30 s until it is removed.
      h.postDelayed(this, 30000L);
    }
  };

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    cofre = new Cofre(this);
    tela = new LinearLayout(this);
    tela.setOrientation(LinearLayout.VERTICAL);
    tela.setPadding(32, 32, 32, 32);
    ScrollView rolagem = new ScrollView(this);
    rolagem.addView(tela);
    setContentView(rolagem);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    // sessao picks the first screen, so a stored token whose p_sessao is "fora" still opens the
    // login form.
    if (sessao()) mostraAlarmes();
    else mostraLogin();
  }

  @Override protected void onResume() {
    super.onResume();
    emPrimeiroPlanoGlobal = true;
    consultaACada30s();
  }

  @Override protected void onPause() {
    // The flag is cleared before the callbacks are removed, so a consultaACada30s call that races
    // with the pause sees the activity as not in front.
    emPrimeiroPlanoGlobal = false;
    h.removeCallbacks(tique);
    super.onPause();
  }

  private boolean sessao() {
    // Both the token and the flag must allow it: an absent p_sessao counts as inside, and only the
    // exact value "fora" blocks.
    return !cofre.le("tok").isEmpty() && !"fora".equals(cofre.le("p_sessao"));
  }

  private void consultaACada30s() {
    // Removing first keeps a single chain when this runs twice, once from onResume and once from
    // mostraAlarmes; two chains would double the polling rate.
    h.removeCallbacks(tique);
    if (emPrimeiroPlanoGlobal && sessao()) h.post(tique);
  }

  /** POST ao servidor com os pares campo, valor; uma falha dá um objeto vazio. */
  private static JSONObject pede(String caminho, String... campos) {
    try {
      JSONObject corpo = new JSONObject();
      // Fields come as consecutive name/value pairs. For example, pede("/x", "usuario", "ana",
      // "senha", "s") sends {"usuario":"ana","senha":"s"}. An odd count throws, and the catch
      // turns that into an empty object.
      for (int i = 0; i < campos.length; i += 2) corpo.put(campos[i], campos[i + 1]);
      String r = Alertas.posta(caminho, corpo);
      // An empty object makes optString give "" and optInt give 0, which the callers read as a
      // refused login or as no update.
      return r == null ? new JSONObject() : new JSONObject(r);
    } catch (Exception e) { return new JSONObject(); }
  }

  private TextView texto(String s) {
    TextView t = new TextView(this);
    t.setText(s);
    tela.addView(t);
    return t;
  }

  private Button botao(String s, View.OnClickListener clique) {
    Button b = new Button(this);
    b.setText(s);
    b.setOnClickListener(clique);
    tela.addView(b);
    return b;
  }

  private void mostraLogin() {
    h.removeCallbacks(tique);
    tela.removeAllViews();
    EditText usuario = new EditText(this), senha = new EditText(this);
    usuario.setHint("Usuário");
    senha.setHint("Senha");
    senha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    tela.addView(usuario);
    tela.addView(senha);
    // Only the user name is trimmed; the password is sent exactly as typed.
    botao("Entrar", v -> entra(usuario.getText().toString().trim(), senha.getText().toString()));
    aviso = texto("");
  }

  private void entra(String usuario, String senha) {
    if (usuario.isEmpty() || senha.isEmpty()) {
      aviso.setText("Preencha o usuário e a senha.");
      return;
    }
    aviso.setText("Entrando…");
    exec.execute(() -> {
      String tok = pede("/api/mob/login", "usuario", usuario, "senha", senha).optString("tok");
      if (!tok.isEmpty()) {
        // The token is written on the worker thread before the UI switches, so the sessao() check
        // inside mostraAlarmes already sees the session.
        cofre.grava("tok", tok);
        cofre.grava("p_sessao", "dentro");
      }
      runOnUiThread(() -> {
        if (tok.isEmpty()) {
          aviso.setText("O servidor não aceitou a entrada.");
          return;
        }
        mostraAlarmes();
      });
    });
  }

  /** A tela de uma sessão aberta; agenda o job e sobe o Plantão, se estiver ligado. */
  private void mostraAlarmes() {
    Alertas.agenda(this);
    Plantao.inicia(this);
    tela.removeAllViews();
    Switch plantao = new Switch(this);
    plantao.setText("Plantão (alarmes com o app fechado)");
    plantao.setChecked(Plantao.ligado(this));
    plantao.setOnCheckedChangeListener((v, ligado) -> Plantao.define(this, ligado));
    tela.addView(plantao);
    botao("Sair", v -> sai());
    // The hidden button is created here so that, when it is shown later, it sits under Sair and
    // above the notice.
    Button atualizar = botao("", null);
    atualizar.setVisibility(View.GONE);
    aviso = texto("");
    lista = texto("Consultando os alarmes…");
    consultaACada30s();
    exec.execute(() -> {
      JSONObject v = pede("/api/mob/versao", "tok", cofre.le("tok"));
      // On any failure code is 0, which never exceeds the build's version code, so the button
      // stays hidden.
      int code = v.optInt("code");
      if (code > BuildConfig.VERSION_CODE && Atualiza.ATIVA) runOnUiThread(() -> {
        // For example, a server code of 27 against a build of 26 shows "Atualizar para a versão
        // 27".
        atualizar.setText("Atualizar para a versão " + code);
        atualizar.setOnClickListener(b -> atualiza(v.optString("path"), v.optString("sha"), code));
        atualizar.setVisibility(View.VISIBLE);
      });
    });
  }

  /** Baixa e confere a versão nova; o botão fica, para outra tentativa ou para depois da permissão. */
  private void atualiza(String path, String sha, int code) {
    aviso.setText("Baixando a atualização…");
    Atualiza.baixa(this, exec, Alertas.servidor(), BuildConfig.VERSION_CODE, path, sha, code,
      caminho -> runOnUiThread(() -> {
        // An empty path means the download or the check failed; any other path clears the notice
        // before the installer is opened.
        aviso.setText(caminho.isEmpty() ? "Não foi possível baixar a atualização." : "");
        try {
          if (!caminho.isEmpty()) Atualiza.instala(this, caminho);
        } catch (Exception e) { aviso.setText("Não foi possível abrir o instalador."); }
      }));
  }

  private void mostraItens(String resposta) {
    StringBuilder s = new StringBuilder();
    JSONArray itens;
    // A response that does not parse leaves the old list on screen, while a missing "itens" array
    // shows "Nenhum alarme.".
    try { itens = new JSONObject(resposta).optJSONArray("itens"); } catch (JSONException e) { return; }
    for (int i = 0; itens != null && i < itens.length(); i++) {
      JSONObject it = itens.optJSONObject(i);
      if (it == null) continue;
      String texto = it.optString("texto");
      s.append(it.optString("eq")).append(": ")
        .append(texto.isEmpty() ? it.optString("nome") : texto);
      if (!it.optString("valor").isEmpty()) s.append(" (").append(it.optString("valor")).append(')');
      s.append(" · ").append(it.optString("quando")).append('\n');
    }
    // trim drops the final newline that the loop appended after the last item.
    lista.setText(s.length() == 0 ? "Nenhum alarme." : s.toString().trim());
  }

  private void sai() {
    Plantao.para(this);
    cofre.apagaTudo();
    // The flag is written after apagaTudo so that it survives the wipe, which leaves sessao()
    // false.
    cofre.grava("p_sessao", "fora");
    mostraLogin();
  }
}
