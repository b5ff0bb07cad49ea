/*
 * Entry point of the updater: it creates the shared ErpProp in EProp and loads the downloaded
 * configuration through ErpConfig.init, then opens the Atualizador window on the Swing event
 * thread with the command-line arguments.
 */
package com.galrinia.galrinia.atualizador;

import com.galrinia.galrinia.atualizador.util.ErpConfig;
import com.galrinia.galrinia.atualizador.util.ErpProp;
import com.galrinia.galrinia.atualizador.views.Atualizador;

import java.awt.EventQueue;

public class Principal {

  public static ErpProp EProp;

  public static String getVersao() {
    return "v1.0";
  }

  public static String getGithubToken() {
    return System.getenv("GITHUB_TOKEN");
  }

  public static String getGalriNiaSecretKey() {
    return System.getenv("GALRINIA_SECRET_KEY");
  }

  public static void main(String[] args) {
    EProp = new ErpProp();
    ErpConfig.init();
    EventQueue.invokeLater(() -> new Atualizador(args).setVisible(true));
  }
}
