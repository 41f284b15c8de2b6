package br.com.peltezo.connectlab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * ATUALIZAÇÃO DENTRO DO APP — flavor SITE.
 * baixa o APK novo do servidor, confere por SHA-256 e assinatura e abre o
 * instalador do Android.
 */
final class Atualiza {
  static final boolean ATIVA = true;

  /** Recebe o caminho do APK conferido, ou vazio em caso de falha. */
  interface Resposta { void fim(String caminhoArquivo); }
  /** Recebe o JSON da verificação na loja. */
  interface RespostaLoja { void fim(String jsonResposta); }

  // Neste flavor a loja não está disponível.
  static void lojaVerifica(Activity a, RespostaLoja resp) {
    resp.fim("{\"disponivel\":false}");
  }
  static void lojaInicia(Activity a, int versao, Runnable volta) { volta.run(); }
  static void lojaRetoma(Activity a, int versao) {}

  /**
   * 150 MiB = 157,286,400 bytes.
   */
  static final long MAX_APK = 150L * 1024 * 1024;

  /** Baixa o APK listado pelo servidor e confere antes de oferecer a instalação. */
  static void baixa(Context c, ExecutorService exec, String base, int atual, String path,
                    String sha, int code, Resposta resp) {
    Context app = c.getApplicationContext();
    exec.execute(() -> {
      String caminho = ""; File destino = null, temp = null;
      try {
        // The version code must be above the installed one, so a reinstall or downgrade is
        // refused. The path and hash format are checked before anything is written to disk.
        if (code <= atual) throw new Exception("inválido");
        // o servidor fornece a rota e a conferência; o app só aceita a família
        // esperada, nunca um executável arbitrário.
        if (!path.equals("/arquivos/ConnectLab.apk")
            || !sha.matches("[0-9a-f]{64}"))
          throw new Exception("inválido");
        File dir = new File(app.getCacheDir(), "atualizacao");
        dir.mkdirs();
        // The file name carries the version code and the first 16 hex digits of the hash. The same
        // version with a different hash gets its own file, e.g. ConnectLab-27-<16 hex>.apk.
        destino = new File(dir, "ConnectLab-" + code + "-" + sha.substring(0, 16) + ".apk");
        // já baixado antes: reaproveita o arquivo, conferindo a assinatura de novo.
        if (!destino.exists()) {
          HttpURLConnection cx = (HttpURLConnection) new URL(base + path).openConnection();
          cx.setConnectTimeout(15000); cx.setReadTimeout(120000);
          try {
            if (cx.getResponseCode() != 200) throw new Exception("http");
            // An unknown length reads as -1 and passes here. The running total below still
            // enforces the limit.
            if (cx.getContentLengthLong() > MAX_APK) throw new Exception("grande");
            // The download goes to a unique temp file and is renamed only after the hash matches.
            // This way destino never holds a partial or unverified file.
            temp = new File(dir, "baixando-" + System.nanoTime() + ".tmp");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = cx.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
              byte[] buf = new byte[1 << 16]; long total = 0; int n;
              while ((n = in.read(buf)) > 0) {
                total += n; if (total > MAX_APK) throw new Exception("grande");
                out.write(buf, 0, n); md.update(buf, 0, n);
              }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            // The hex is built in lowercase, matching the [0-9a-f]{64} format required of sha.
            if (!hex.toString().equals(sha)) throw new Exception("sha");
            if (!temp.renameTo(destino)) throw new Exception("disco");
          } finally { cx.disconnect(); }
        }
        if (!mesmaAssinatura(app, destino, code)) {
          destino.delete(); throw new Exception("assinatura");
        }
        caminho = destino.getPath();
      } catch (Exception e) { caminho = ""; }
      finally { if (temp != null) temp.delete(); }
      // caminho holds the verified path, or "" on any failure. The callback runs on the executor
      // thread, not the UI thread.
      resp.fim(caminho);
    });
  }

  static boolean mesmaAssinatura(Context c, File apk, int codigoEsperado) {
    try {
      PackageManager pm = c.getPackageManager();
      String pacote = c.getPackageName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo novo = pm.getPackageArchiveInfo(apk.getPath(),
            PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo atual = pm.getPackageInfo(pacote,
            PackageManager.GET_SIGNING_CERTIFICATES);
        if (novo == null || !pacote.equals(novo.packageName)
            || novo.getLongVersionCode() != codigoEsperado
            || atual.signingInfo == null) return false;
        Signature[] a = novo.signingInfo != null
            ? novo.signingInfo.getApkContentsSigners() : novo.signatures;
        Signature[] b = atual.signingInfo.getApkContentsSigners();
        // An empty signer list is rejected, because two empty arrays would otherwise compare
        // equal. Arrays.equals also requires the same order and count.
        return a != null && a.length > 0 && Arrays.equals(a, b);
      }
      PackageInfo novo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
      PackageInfo atual = pm.getPackageInfo(pacote, PackageManager.GET_SIGNATURES);
      return novo != null && pacote.equals(novo.packageName)
        && novo.versionCode == codigoEsperado
        && novo.signatures != null && novo.signatures.length > 0
        && Arrays.equals(novo.signatures, atual.signatures);
    } catch (Exception e) { return false; }
  }

  static void instala(Activity a, String caminho) throws Exception {
    // Without the permission this only opens the settings screen and returns. The caller has to
    // call instala again afterwards.
    if (!a.getPackageManager().canRequestPackageInstalls()) {
      // Sem permissão para instalar: abre a tela de ajuste do Android.
      a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + a.getPackageName())));
      return;
    }
    // The authority must match the FileProvider registered as the package name plus ".arquivos".
    Uri uri = FileProvider.getUriForFile(a,
        a.getPackageName() + ".arquivos", new File(caminho));
    a.startActivity(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }
}
