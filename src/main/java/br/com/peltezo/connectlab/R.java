package br.com.peltezo.connectlab;

public final class R { private R() {} public static final class mipmap {
  private mipmap() {}
  public static int ic_launcher = 0x7f080000; public static int ic_launcher_round = 0x7f080001;
}
public static final class drawable {
  private drawable() {}
  public static int ic_cl_frente = 0x7f04000a; public static int ic_cl_fundo = 0x7f04000b; public static int ic_cl_mono = 0x7f04000c;
}
public static final class xml {
  private xml() {}
  public static int arquivos = 0x7f0c0000; public static int sem_backup = 0x7f0c0001;
}
}
