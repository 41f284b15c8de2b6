/*
 * Checks that Cofre stores values encrypted in the "cofre" SharedPreferences yet a new instance
 * reads them back, and that an entry that does not decrypt reads as "".
 */
package br.com.peltezo.connectlab;

import static org.junit.Assert.*;

import org.junit.Test;

public class CofreTest extends Base {

  @Test public void guardaCifradoELeDeVolta() {
    new Cofre(app).grava("tok", "segredo");
    assertEquals("segredo", new Cofre(app).le("tok"));
    assertFalse(app.getSharedPreferences("cofre", 0).getString("tok", "").contains("segredo"));
  }

  @Test public void oQueNaoDecifraLeVazio() {
    app.getSharedPreferences("cofre", 0).edit().putString("tok", "AAAA:BBBB").commit();
    assertEquals("", new Cofre(app).le("tok"));
  }
}
