// Stand-in for the lab's server, on 127.0.0.1: the ConnectLab API that the app calls. It reads its
// users and alarms from a JSON data file at each request, so that alarms can be added while it
// runs; the tokens and the alarms already sent to each token live in memory.
package br.com.peltezo.connectlab.aparelho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Laboratorio {
  private final File dados;
  private final HttpServer http;
  /** token → usuário. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** token → ids dos alarmes já mandados notificar. */
  private final Map<String, Set<Integer>> enviados = new ConcurrentHashMap<>();
  /** Quantos pedidos cada caminho recebeu. */
  private final Map<String, Integer> pedidos = new ConcurrentHashMap<>();

  public Laboratorio(File dados) throws IOException {
    this.dados = dados;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::atende);
    http.start();
  }

  public String endereco() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public int pedidos(String caminho) { return pedidos.getOrDefault(caminho, 0); }

  private void atende(HttpExchange x) throws IOException {
    String caminho = x.getRequestURI().getPath();
    pedidos.merge(caminho, 1, Integer::sum);
    JSONObject r;
    try {
      r = responde(caminho, new JSONObject(
        new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    } catch (Exception e) { r = null; }
    byte[] corpo = (r == null ? "{}" : r.toString()).getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(r == null ? 403 : 200, corpo.length);
    try (OutputStream o = x.getResponseBody()) { o.write(corpo); }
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
    return null;
  }
}
