package br.com.peltezo.connectlab;

public final class BuildConfig {
  public static final String APPLICATION_ID = "br.com.peltezo.connectlab";
  public static final String FLAVOR = "site";
  public static final boolean LOJA = false;
  public static final String VERSION_NAME = "1.8.17";
  public static final int VERSION_CODE = 26;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
