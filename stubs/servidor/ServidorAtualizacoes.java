/*
 * Stand-in (substituto) dos três servidores que o atualizador usa e que não existem nesta máquina:
 * o site de atualizações, o servidor FTP e a API do GitHub. Serve UMA pasta em localhost:
 * por HTTP (GET e HEAD de um arquivo da pasta, com Content-Length e Last-Modified do arquivo)
 * e por FTP (Apache FtpServer, um usuário, home = sistema/Pdv_Gourmet da pasta).
 * Uso: java servidor.ServidorAtualizacoes PASTA PORTA_HTTP PORTA_FTP USUARIO SENHA
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class ServidorAtualizacoes {

  private final HttpServer http;
  private final Listener listenerFtp;
  private final FtpServer ftp;

  public ServidorAtualizacoes(Path pasta, int portaHttp, int portaFtp, String usuario, String senha) throws Exception {
    Path raiz = pasta.toAbsolutePath().normalize();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), portaHttp), 0);
    http.createContext("/", troca -> responder(raiz, troca));

    BaseUser user = new BaseUser();
    user.setName(usuario);
    user.setPassword(senha);
    user.setHomeDirectory(raiz.resolve("sistema/Pdv_Gourmet").toString());
    UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
    userManager.save(user);

    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress("127.0.0.1");
    listenerFactory.setPort(portaFtp);
    listenerFtp = listenerFactory.createListener();
    FtpServerFactory serverFactory = new FtpServerFactory();
    serverFactory.addListener("default", listenerFtp);
    serverFactory.setUserManager(userManager);
    ftp = serverFactory.createServer();
  }

  private static void responder(Path raiz, HttpExchange troca) throws IOException {
    try {
      Path arquivo = raiz.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
      boolean head = "HEAD".equals(troca.getRequestMethod());
      // Every path is only a file lookup, so a file placed at the GitHub route is sent with status
      // 200 whatever its body holds, and request headers such as Authorization are ignored; GitHub
      // itself answers a bad token with 401 and a Bad credentials body.
      if (!arquivo.startsWith(raiz) || !Files.isRegularFile(arquivo)
          || !(head || "GET".equals(troca.getRequestMethod()))) {
        troca.sendResponseHeaders(404, -1);
        return;
      }
      long tamanho = Files.size(arquivo);
      troca.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
          .format(Files.getLastModifiedTime(arquivo).toInstant().atOffset(ZoneOffset.UTC)));
      troca.getResponseHeaders().set("Content-Length", String.valueOf(tamanho));
      troca.sendResponseHeaders(200, head ? -1 : tamanho);
      if (!head) {
        Files.copy(arquivo, troca.getResponseBody());
      }
    } finally {
      troca.close();
    }
  }

  public void iniciar() throws Exception {
    http.start();
    ftp.start();
  }

  public void parar() {
    ftp.stop();
    http.stop(0);
  }

  public int getPortaHttp() {
    return http.getAddress().getPort();
  }

  public int getPortaFtp() {
    return listenerFtp.getPort();
  }

  public static void main(String[] args) throws Exception {
    ServidorAtualizacoes servidor = new ServidorAtualizacoes(Paths.get(args[0]),
        Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4]);
    servidor.iniciar();
    System.out.println("HTTP em 127.0.0.1:" + servidor.getPortaHttp() + ", FTP em 127.0.0.1:" + servidor.getPortaFtp());
  }
}
