// Stand-in for the lab's server, on 127.0.0.1: the ConnectLab API that the app calls. It reads its
// users, alarms and the newest version's code from a JSON data file at each request, so that alarms
// can be added while it runs; the tokens and the alarms already sent to each token live in memory.
// It serves the newer version's APK that the build makes, with its SHA-256.
package br.com.peltezo.connectlab.aparelho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Laboratorio {
  private static final String ARQUIVO = "/arquivos/ConnectLab.apk";
  private final File dados, apk;
  private final HttpServer http;
  /** token → usuário. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** token → ids dos alarmes já mandados notificar. */
  private final Map<String, Set<Integer>> enviados = new ConcurrentHashMap<>();
  /** Quantos pedidos cada caminho recebeu. */
  private final Map<String, Integer> pedidos = new ConcurrentHashMap<>();

  public Laboratorio(File dados, File apk) throws IOException {
    this.dados = dados;
    this.apk = apk;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::atende);
    http.start();
  }

  public String endereco() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public int pedidos(String caminho) { return pedidos.getOrDefault(caminho, 0); }

  private void atende(HttpExchange x) throws IOException {
    String caminho = x.getRequestURI().getPath();
    pedidos.merge(caminho, 1, Integer::sum);
    byte[] corpo;
    try {
      if (caminho.equals(ARQUIVO)) corpo = Files.readAllBytes(apk.toPath());
      else {
        JSONObject r = responde(caminho, new JSONObject(
          new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        corpo = r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) { corpo = null; }
    x.sendResponseHeaders(corpo == null ? 403 : 200, corpo == null ? -1 : corpo.length);
    try (OutputStream o = x.getResponseBody()) { if (corpo != null) o.write(corpo); }
  }

  /** @return a resposta, ou null para um pedido recusado. */
  private JSONObject responde(String caminho, JSONObject pedido) throws Exception {
    JSONObject d = new JSONObject(new String(Files.readAllBytes(dados.toPath()),
      StandardCharsets.UTF_8));
    JSONObject usuarios = d.getJSONObject("usuarios");
    if (caminho.equals("/api/mob/login")) {
      JSONObject u = usuarios.optJSONObject(pedido.optString("usuario"));
      if (u == null || !u.getString("senha").equals(pedido.optString("senha"))) return null;
      String tok = UUID.randomUUID().toString();
      tokens.put(tok, pedido.getString("usuario"));
      return new JSONObject().put("tok", tok);
    }
    String tok = pedido.optString("tok"), usuario = tokens.get(tok);
    if (usuario == null) return null;
    if (caminho.equals("/api/mob/alarmes")) {
      JSONArray itens = d.getJSONArray("alarmes"), notificar = new JSONArray();
      Set<Integer> ja = enviados.computeIfAbsent(tok, k -> ConcurrentHashMap.newKeySet());
      for (int i = 0; i < itens.length(); i++) {
        int id = itens.getJSONObject(i).getInt("id");
        if (ja.add(id)) notificar.put(id);
      }
      return new JSONObject().put("itens", itens).put("notificar", notificar)
        .put("prefs", usuarios.getJSONObject(usuario).getJSONObject("prefs"));
    }
    if (caminho.equals("/api/mob/versao"))
      return new JSONObject().put("code", d.getInt("versao")).put("path", ARQUIVO).put("sha",
        String.format("%064x", new BigInteger(1,
          MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))));
    return null;
  }
}
