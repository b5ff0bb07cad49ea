/*
 * Holds the application's remote settings in a static Properties map. init downloads an encrypted
 * text, decrypts it with AesCipher using the key from Principal and loads each non-blank key=value
 * line. getProperty then serves those values to classes such as ClienteFTP, so init has to run
 * before they read them.
 */
package com.galrinia.galrinia.atualizador.util;

import com.galrinia.galrinia.atualizador.Principal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ErpConfig {

  public static final String HOST_NAME = "host.name"; 
  
  /**
   * Keys looked up in the decrypted configuration.
   */
  public static final String FTP_NAME = "ftp.name";
  public static final String FTP_PORT = "ftp.port";
  public static final String FTP_USER = "ftp.user";
  public static final String FTP_PASSWORD = "ftp.password";

  private static Properties properties = new Properties();

  /**
   * Baixa a configuração criptografada, decodifica e carrega as propriedades
   */
  public static void init() {
    try {
      // The source URL can be overridden through the atualizador.config.url system property.
      var conteudo = readURLToString(System.getProperty("atualizador.config.url", "https://updates.example/sistema/Pdv_Gourmet/.pdv_gourmet"));
      AesCipher cipher = AesCipher.decrypt(Principal.getGalriNiaSecretKey(), StringUtils.trim(conteudo));
      // Splits on line feeds only; a trailing carriage return or spaces are removed by the trims
      // below.
      List<String> linhas = Arrays.asList(cipher.getData().split("\\n"));

      linhas.stream().
          filter(StringUtils::isNotBlank).forEach(linha -> {
            // Splits at the first "=" only, so values may contain "="; a line without "=" leaves
            // one column, the index access below throws, and loading stops with the lines read so
            // far kept.
            String[] colunas = linha.split("=", 2);
            String parametro = StringUtils.trim(colunas[0]);
            String valor = StringUtils.trim(colunas[1]);
            // A later duplicate key overwrites the earlier value.
            properties.put(parametro, valor);
          });

    } catch (Exception ex) {
      // Failures only show an error dialog; properties may stay partly or wholly empty, and
      // getProperty then returns its default.
      JOptionPane.showMessageDialog(null, "Problemas ao obter configuração inicial, motivo:\n\n" + ExceptionUtils.getStackTrace(ex), "Oops!", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Obter valor da configuração carregada
   *
   * @param name
   * @return String
   */
  public static String getProperty(String name) {
    return getProperty(name, null);
  }

  /**
   * Obter valor da configuração carregada
   *
   * @param name
   * @param defaultValue
   * @return String
   */
  public static String getProperty(String name, String defaultValue) {
    return properties.getProperty(name, defaultValue);
  }

  /**
   * Baixar o conteúdo de uma URL como String
   *
   * @param url
   * @return
   * @throws IOException
   */
  private static String readURLToString(String url) throws IOException {
    try (InputStream inputStream = new URL(url).openStream()) {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
  }

}
