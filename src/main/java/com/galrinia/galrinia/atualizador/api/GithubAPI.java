/*
 * Queries the GitHub releases API for the updater's latest release and compares its tag with the
 * local version. getUltimaVersao sends an authenticated GET, parses the JSON body into a Release,
 * stores it in the static RELEASE field and returns its tag name. It falls back to "v0.0" on any
 * failure or blank tag. isUltimaVersao calls it and compares major and minor numbers with the
 * version from Principal, so RELEASE is filled only after one of these two has run.
 */
package com.galrinia.galrinia.atualizador.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrinia.galrinia.atualizador.Principal;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GithubAPI {
  
  static final Logger log = Logger.getLogger("GithubService");
  static final String BASE_URL = "https://api.github.com/";
  /**
   * Shared with other code as the last parsed release; it stays null until a request succeeds and
   * is overwritten by each later successful call.
   */
  public static Release RELEASE;

  public GithubAPI() {
    log.setLevel(Level.INFO);
  }
  
  public String getUltimaVersao() {
    // The API root can be overridden with the atualizador.github.url system property; the override
    // must end with a slash because the repository path is appended directly.
    String URL = System.getProperty("atualizador.github.url", BASE_URL) + "repos/example-user/atualizador-pdv_gourmet/releases/latest";
    String versao = "v0.0";
    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      HttpGet request = new HttpGet(URL);
      request.addHeader("authorization", "token " + Principal.getGithubToken());

      log.info("Iniciando requisição com github para obter versões do sistema.");
      try (CloseableHttpResponse response = httpClient.execute(request)) {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
          String result = EntityUtils.toString(entity);
          var om = new ObjectMapper();
          RELEASE = om.readValue(result, Release.class);
          versao = StringUtils.defaultIfBlank(RELEASE.getTagName(), versao);
        }
      }
    } catch (Exception ex) {
      log.error("Problemas ao consultar ultima versão do atualizador");
      log.error(ExceptionUtils.getStackTrace(ex));
      JOptionPane.showMessageDialog(null, "Problemas ao consultar ultima versão do atualizador");
    }
    return versao;
  }

  public boolean isUltimaVersao(){
    String versaoAtual = getUltimaVersao();
    String versaoLocal = Principal.getVersao();
    
    log.info("# Verificando versão do atualizador no github #");
    log.info("Github : " + versaoAtual);
    log.info("App Local : " + versaoLocal);

    // Removes every "v" and splits on dots, so "v1.4.2" gives ["1","4","2"]; only the first two
    // parts are read.
    var atual = versaoAtual.replace("v", "").split("\\.");
    var local = versaoLocal.replace("v", "").split("\\.");

    int majorAtual = Integer.valueOf(atual[0]);
    int majorLocal = Integer.valueOf(local[0]);
    boolean isMajor = majorLocal >= majorAtual;

    int minorAtual = Integer.valueOf(atual[1]);
    int minorLocal = Integer.valueOf(local[1]);
    boolean isMinor = minorLocal >= minorAtual;

    // Local counts as current when its major is higher, or when its major and minor are each at
    // least the remote ones; remote v1.4 with local v1.5 gives true, with local v1.3 gives false.
    return majorLocal > majorAtual || (isMajor & isMinor);
  } 
}
