// Stand-in for the phone's package manager where Robolectric lacks it: the signer certificates of an
// APK's JAR signature, which Robolectric's getPackageArchiveInfo cannot read, and the installed app's
// signer. Given to Robolectric in robolectric.properties.
package br.com.peltezo.connectlab.aparelho;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class Pacotes extends ShadowApplicationPackageManager {

  /** Nome e versão como o Robolectric os lê, e os assinantes lidos do arquivo. */
  @Implementation @Override
  protected PackageInfo getPackageArchiveInfo(String caminho, int flags) {
    PackageInfo p = super.getPackageArchiveInfo(caminho, 0);
    if (p != null) assina(p, assinantes(new File(caminho)));
    return p;
  }

  /** Os certificados da assinatura JAR do APK; nenhum se não estiver assinado. */
  static Signature[] assinantes(File apk) {
    try (JarFile jar = new JarFile(apk, true)) {
      JarEntry e = jar.getJarEntry("AndroidManifest.xml");
      try (InputStream in = jar.getInputStream(e)) { in.readAllBytes(); }
      Certificate[] c = e.getCertificates();
      Signature[] s = new Signature[c == null ? 0 : c.length];
      for (int i = 0; i < s.length; i++) s[i] = new Signature(c[i].getEncoded());
      return s;
    } catch (Exception e) { return new Signature[0]; }
  }

  public static void assina(PackageInfo p, Signature[] assinantes) {
    p.signatures = assinantes;
    p.signingInfo = new SigningInfo();
    shadowOf(p.signingInfo).setSignatures(assinantes);
  }

  /** O app instalado passa a ter por assinante quem assinou este APK. */
  public static void instala(Context c, File apk) {
    assina(shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()),
      assinantes(apk));
  }
}
