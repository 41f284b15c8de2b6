// Stand-in for androidx.core's FileProvider (Maven Central does not serve androidx.core): the members
// that ConnectLab uses, written for this project. It shares the files under the roots that the
// provider's FILE_PROVIDER_PATHS xml lists as content:// URIs, read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Unlike androidx's FileProvider, only cache-path roots are read, and insert and update return
 * null and 0 where the library throws.
 */
public class FileProvider extends ContentProvider {

  /** The roots that the provider of this authority lists: name → folder. */
  private static Map<String, File> raizes(Context c, String autoridade) throws IOException {
    ProviderInfo info = c.getPackageManager()
      .resolveContentProvider(autoridade, PackageManager.GET_META_DATA);
    if (info == null) throw new IllegalArgumentException("Sem provedor para " + autoridade);
    Map<String, File> r = new LinkedHashMap<>();
    try (XmlResourceParser x = info.loadXmlMetaData(c.getPackageManager(),
        "android.support.FILE_PROVIDER_PATHS")) {
      if (x == null) throw new IllegalArgumentException("Sem FILE_PROVIDER_PATHS em " + autoridade);
      for (int t = x.next(); t != XmlPullParser.END_DOCUMENT; t = x.next()) {
        if (t != XmlPullParser.START_TAG) continue;
        String caminho = x.getAttributeValue(null, "path");
        if ("cache-path".equals(x.getName())) // the only kind of root that ConnectLab lists
          r.put(x.getAttributeValue(null, "name"),
            new File(c.getCacheDir(), caminho == null ? "" : caminho).getCanonicalFile());
      }
    } catch (org.xmlpull.v1.XmlPullParserException e) { throw new IOException(e); }
    return r;
  }

  public static Uri getUriForFile(Context c, String authority, File file) {
    try {
      String f = file.getCanonicalPath();
      for (Map.Entry<String, File> e : raizes(c, authority).entrySet()) {
        String raiz = e.getValue().getPath();
        if (f.startsWith(raiz + File.separator))
          return new Uri.Builder().scheme("content").authority(authority)
            .encodedPath(Uri.encode(e.getKey()) + "/"
              + Uri.encode(f.substring(raiz.length() + 1), "/")).build();
      }
    } catch (IOException e) { throw new IllegalArgumentException(e); }
    throw new IllegalArgumentException("Fora das pastas compartilhadas: " + file);
  }

  /**
   * The mode is ignored here; the library also opens files for writing.
   */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String[] p = uri.getEncodedPath().substring(1).split("/", 2);
    try {
      File raiz = raizes(getContext(), uri.getAuthority()).get(Uri.decode(p[0]));
      File f = new File(raiz, Uri.decode(p[1])).getCanonicalFile();
      if (f.getPath().startsWith(raiz.getPath() + File.separator))
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (IOException | RuntimeException e) { /* an unknown root or a bad path */ }
    throw new FileNotFoundException(uri.toString());
  }

  @Override public boolean onCreate() { return true; }
  /**
   * The library returns display name and size here, and a MIME type from getType.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                String order) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  /**
   * The library deletes the file here.
   */
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
