/*
 * End-to-end tests of the updater against ServidorAtualizacoes. That server serves one temporary
 * folder by HTTP (configuration file, zip base and GitHub release JSON) and by FTP, with
 * sistema/Pdv_Gourmet as the FTP home. The server and the system properties are set once for the
 * class, while each test gets a fresh local folder as ErpUtil.PASTA_LOCAL_APP. ErpConfig state is
 * static, so tests that change the FTP configuration restore it in finally. Tests whose path opens
 * a modal dialog run the steps off the current thread and answer the JOptionPane through
 * responderDialogo.
 */
package com.galrinia.galrinia.atualizador.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinia.galrinia.atualizador.Principal;
import com.galrinia.galrinia.atualizador.api.GithubAPI;
import com.galrinia.galrinia.atualizador.exceptions.ExcecaoAtualizador;
import com.galrinia.galrinia.atualizador.util.ClienteFTP;
import com.galrinia.galrinia.atualizador.util.ErpConfig;
import com.galrinia.galrinia.atualizador.util.ErpConfigTest;
import com.galrinia.galrinia.atualizador.util.ErpProp;
import com.galrinia.galrinia.atualizador.util.ErpUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servidor.ServidorAtualizacoes;
import servidor.SistemaFalso;

class AtualizadorTest {

  /**
   * This password is given to the FTP user that the server creates and is also written into the
   * encrypted configuration.
   */
  private static final String SENHA = "senha-teste";

  /**
   * Static, so every test shares this folder as the served site.
   */
  @TempDir
  static Path site;
  static Path pastaFtp;
  static ServidorAtualizacoes servidor;

  @TempDir
  Path local;

  @BeforeAll
  static void iniciarServidor() throws Exception {
    // createDirectories returns the Dependencias path, so getParent gives sistema/Pdv_Gourmet, the
    // FTP home.
    pastaFtp = Files.createDirectories(site.resolve("sistema/Pdv_Gourmet/Dependencias")).getParent();
    zip(pastaFtp.resolve("Relatorios.zip"), "Vendas.jasper", "relatorio".getBytes(StandardCharsets.UTF_8));
    Files.writeString(pastaFtp.resolve("Dependencias/dependencia-a.jar"), "a");
    Files.writeString(pastaFtp.resolve("Dependencias/dependencia-b.jar"), "b");
    // This file is not a jar; the full-run test expects only the two .jar files to end up in lib.
    Files.writeString(pastaFtp.resolve("Dependencias/leiame.txt"), "não é jar");
    // v1.0 equals Principal.getVersao, so the updater starts out as the latest release.
    release("v1.0");
    // Port 0 lets the OS pick free ports, which are read back through getPortaHttp and
    // getPortaFtp.
    servidor = new ServidorAtualizacoes(site, 0, 0, "atualizador", SENHA);
    servidor.iniciar();
    String url = "http://127.0.0.1:" + servidor.getPortaHttp() + "/";
    // These three properties point the configuration, the zip base and the GitHub API base at the
    // local server.
    System.setProperty("atualizador.config.url", url + "sistema/Pdv_Gourmet/.pdv_gourmet");
    System.setProperty("atualizador.zip.url", url + "sistema/Pdv_Gourmet/");
    System.setProperty("atualizador.github.url", url);
    configurar(servidor.getPortaFtp(), SENHA);
    // main is never run here, so EProp is set by hand before any Atualizador is built.
    Principal.EProp = new ErpProp();
  }

  @AfterAll
  static void pararServidor() {
    servidor.parar();
  }

  @BeforeEach
  void pastaDoSistema() {
    // Runs before each test, so every test installs into its own empty folder.
    ErpUtil.PASTA_LOCAL_APP = local.toString() + File.separator;
  }

  /**
   * Rewrites the encrypted configuration on the server, then ErpConfig.init downloads it again, so
   * the new port and password take effect.
   */
  static void configurar(int porta, String senha) throws Exception {
    Files.writeString(pastaFtp.resolve(".pdv_gourmet"), ErpConfigTest.cifrar(
        "ftp.name=127.0.0.1\nftp.port=" + porta + "\nftp.user=atualizador\nftp.password=" + senha + "\n"));
    ErpConfig.init();
  }

  static void release(String tag) throws Exception {
    // The path mirrors the GitHub route repos/{owner}/{repo}/releases/latest, served as a plain
    // file under atualizador.github.url.
    Path json = site.resolve("repos/example-user/atualizador-pdv_gourmet/releases/latest");
    Files.createDirectories(json.getParent());
    // Release reads only tag_name; the name field is dropped through ignoreUnknown.
    Files.writeString(json, "{\"tag_name\": \"" + tag + "\", \"name\": \"Atualizador\"}");
  }

  static void zip(Path destino, String nome, byte[] conteudo) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destino.toFile()))) {
      zip.putNextEntry(new ZipEntry(nome));
      zip.write(conteudo);
    }
  }

  /** pdv_gourmet.exe: um jar que abre o SistemaFalso */
  static byte[] sistemaFalso(Path pasta) throws Exception {
    // Builds a runnable jar whose Main-Class is SistemaFalso; its bytes become the system
    // executable inside the zip.
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SistemaFalso.class.getName());
    Path jar = pasta.resolve("sistema.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest);
        InputStream classe = SistemaFalso.class.getResourceAsStream("SistemaFalso.class")) {
      out.putNextEntry(new ZipEntry("servidor/SistemaFalso.class"));
      classe.transferTo(out);
    }
    // The bytes are read only after the try block closes the jar, so they include its central
    // directory.
    return Files.readAllBytes(jar);
  }

  static List<String> arquivos(Path pasta) throws Exception {
    try (Stream<Path> lista = Files.list(pasta)) {
      // The names are sorted so the list comparison does not depend on the order of the directory
      // listing.
      return lista.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
    }
  }

  /** Espera o diálogo modal que o código abre e devolve o seu JOptionPane. */
  static JOptionPane esperarDialogo() throws Exception {
    // Polls up to 100 times at 100 ms, about 10 seconds, before failing.
    for (int i = 0; i < 100; i++) {
      for (Window janela : Window.getWindows()) {
        if (janela instanceof JDialog && janela.isShowing()) {
          // A dialog made by JOptionPane holds the pane as the first child of its content pane;
          // any other showing JDialog would fail this cast.
          return (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("nenhum diálogo foi aberto");
  }

  static String responderDialogo(int resposta) throws Exception {
    JOptionPane dialogo = esperarDialogo();
    // Setting the value on the event thread closes the dialog as if that button were pressed, and
    // the blocked caller receives the value.
    SwingUtilities.invokeAndWait(() -> dialogo.setValue(resposta));
    return dialogo.getMessage().toString();
  }

  @Test
  void versaoDoAtualizadorComparadaComAUltimaRelease() throws Exception {
    // An error body with no tag_name is expected to count as the latest version rather than fail.
    Files.writeString(site.resolve("repos/example-user/atualizador-pdv_gourmet/releases/latest"), "{\"message\": \"Bad credentials\"}");
    assertTrue(new GithubAPI().isUltimaVersao());
    release("v1.1");
    // v1.1 is newer than v1.0, so the result is false, while the equal v1.0 and the older v0.9
    // both give true; the check compares order, not equality.
    assertFalse(new GithubAPI().isUltimaVersao());
    release("v1.0");
    assertTrue(new GithubAPI().isUltimaVersao());
    release("v0.9");
    assertTrue(new GithubAPI().isUltimaVersao());
  }

  @Test
  void execucaoCompletaAtualizaPastaDoSistemaEReabreOSistema(@TempDir Path temp) throws Exception {
    byte[] exe = sistemaFalso(temp);
    zip(pastaFtp.resolve("pdv_gourmet.zip"), ErpUtil.ERP_EXE, exe);
    Files.createDirectories(local.resolve("lib"));
    // The starting state holds an obsolete jar and a .tmp leftover that must disappear, an
    // existing dependencia-a.jar that must stay unchanged, and an old executable that must be
    // replaced.
    Files.writeString(local.resolve("lib/obsoleta.jar"), "velha");
    Files.writeString(local.resolve("lib/dependencia-a.jar"), "ja existe");
    Files.writeString(local.resolve("lib/download.tmp"), "resto");
    Files.writeString(local.resolve(ErpUtil.ERP_EXE), "versao anterior");
    Path reiniciado = Paths.get(SistemaFalso.ARQUIVO);
    Files.deleteIfExists(reiniciado);
    Principal.EProp.setProp(ErpProp.GALRINIA_ATUALIZADO, "false");
    release("v1.1");

    // The "restart" argument should relaunch the system at the end, which SistemaFalso shows by
    // writing its file in the working directory.
    Atualizador atualizador = new Atualizador("restart");
    assertEquals("Atualizador do Sistema v1.0", atualizador.getTitle());
    // doInBackground is called directly, so the steps run on the test thread and finish before the
    // assertions.
    atualizador.new ExecutaEtapas().doInBackground();

    assertEquals(List.of("dependencia-a.jar", "dependencia-b.jar"), arquivos(local.resolve("lib")));
    assertEquals("ja existe", Files.readString(local.resolve("lib/dependencia-a.jar")));
    assertEquals("relatorio", Files.readString(local.resolve("Vendas.jasper")));
    // Relatorios.zip is expected to be extracted into the folder and then deleted.
    assertFalse(Files.exists(local.resolve("Relatorios.zip")));
    assertArrayEquals(exe, Files.readAllBytes(local.resolve(ErpUtil.ERP_EXE)));
    // After a successful extraction, no executable backup may be left behind.
    assertFalse(Files.exists(local.resolve(ErpUtil.ERP_EXE_BKP)));
    assertEquals("true", new ErpProp().prop().getString(ErpProp.GALRINIA_ATUALIZADO));
    assertEquals("Etapa 5/5", Atualizador.jlEtapa.getText());
    // The label is private and is read by reflection; it shows the newer tag v1.1.
    Field versao = Atualizador.class.getDeclaredField("jlVersaoInfo");
    versao.setAccessible(true);
    assertEquals("Nova versão do atualizador: v1.1", ((JLabel) versao.get(atualizador)).getText());
    // The relaunch runs in another process, so the test polls up to about 10 seconds for its file.
    for (int i = 0; i < 100 && !Files.exists(reiniciado); i++) {
      Thread.sleep(100);
    }
    assertTrue(Files.exists(reiniciado), "o sistema não foi reaberto");
    Files.delete(reiniciado);
  }

  @Test
  void zipLocalDoMesmoTamanhoSoEBaixadoSeORemotoForMaisNovo() throws Exception {
    zip(pastaFtp.resolve("pdv_gourmet.zip"), ErpUtil.ERP_EXE, "servidor".getBytes(StandardCharsets.UTF_8));
    Path zipLocal = local.resolve("pdv_gourmet.zip");
    zip(zipLocal, ErpUtil.ERP_EXE, "local-01".getBytes(StandardCharsets.UTF_8));
    // Both entries are 8 bytes under the same name, and the test asserts equal sizes, so the
    // download decision has to fall to the modification time.
    assertEquals(Files.size(pastaFtp.resolve("pdv_gourmet.zip")), Files.size(zipLocal));
    Instant remoto = Files.getLastModifiedTime(pastaFtp.resolve("pdv_gourmet.zip")).toInstant();
    // With the local copy one day newer, it is kept and its content is installed.
    Files.setLastModifiedTime(zipLocal, FileTime.from(remoto.plus(1, ChronoUnit.DAYS)));

    new Atualizador().new ExecutaEtapas().doInBackground();
    assertEquals("local-01", Files.readString(local.resolve(ErpUtil.ERP_EXE)));

    // With the local copy one day older, the server zip is downloaded over it.
    Files.setLastModifiedTime(zipLocal, FileTime.from(remoto.minus(1, ChronoUnit.DAYS)));
    new Atualizador().new ExecutaEtapas().doInBackground();
    assertEquals("servidor", Files.readString(local.resolve(ErpUtil.ERP_EXE)));
  }

  @Test
  void zipSemExecutavelTerminaEmExcecao() throws Exception {
    zip(pastaFtp.resolve("pdv_gourmet.zip"), "leiame.txt", "sem executavel".getBytes(StandardCharsets.UTF_8));

    ExcecaoAtualizador ex = assertThrows(ExcecaoAtualizador.class,
        () -> new Atualizador().new ExecutaEtapas().doInBackground());
    assertTrue(ex.getMessage().startsWith("Executavel do sistema não encontrado!"));
  }

  @Test
  void senhaErradaNaoBaixa() throws Exception {
    try {
      // With the wrong password, downloadFile must return false and create no local file; finally
      // restores the right password.
      configurar(servidor.getPortaFtp(), "senha-errada");
      ClienteFTP cliente = new ClienteFTP();
      cliente.open();
      assertFalse(cliente.downloadFile("Relatorios.zip", local.resolve("Relatorios.zip").toString()));
      assertFalse(Files.exists(local.resolve("Relatorios.zip")));
    } finally {
      configurar(servidor.getPortaFtp(), SENHA);
    }
  }

  @Test
  void transferenciaRecusadaNaoSobrescreveOArquivoLocal() throws Exception {
    Path jar = Files.createDirectories(local.resolve("lib")).resolve("dependencia-a.jar");
    Files.writeString(jar, "anterior");
    ClienteFTP cliente = new ClienteFTP();
    cliente.open();
    // Dependencias is a directory on the server, so the transfer is refused; the test requires an
    // exception and the local jar left as it was.
    assertThrows(ExcecaoAtualizador.class, () -> cliente.downloadFile("Dependencias", jar.toFile()));
    cliente.disconnect();
    assertEquals("anterior", Files.readString(jar));
  }

  @Test
  void extracaoComFalhaRestauraOExecutavel() throws Exception {
    Files.writeString(pastaFtp.resolve("pdv_gourmet.zip"), "não é um zip");
    Files.writeString(local.resolve(ErpUtil.ERP_EXE), "versao anterior");
    // The failure opens a modal dialog, so the steps run on their own thread while this thread
    // answers it and then reads the false result.
    FutureTask<Boolean> etapas = new FutureTask<>(new Atualizador().new ExecutaEtapas()::doInBackground);
    new Thread(etapas).start();

    assertTrue(responderDialogo(JOptionPane.OK_OPTION).startsWith("Problemas ao extrair arquivos do sistema"));
    assertFalse(etapas.get());
    // The old executable must come back from the backup, and the backup must be removed.
    assertEquals("versao anterior", Files.readString(local.resolve(ErpUtil.ERP_EXE)));
    assertFalse(Files.exists(local.resolve(ErpUtil.ERP_EXE_BKP)));
  }

  @Test
  void falhasMostramDialogoComMotivo() throws Exception {
    int portaFechada;
    // Binding and closing a socket yields a port with nothing listening, so the FTP connection is
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      portaFechada = socket.getLocalPort();
    }
    try {
      configurar(portaFechada, SENHA);
      // execute runs the worker on a background thread; the dialog text joins a generic prefix
      // with the cause.
      new Atualizador().new ExecutaEtapas().execute();
      String motivo = responderDialogo(JOptionPane.OK_OPTION);
      assertTrue(motivo.startsWith("Problemas com o atualizador, contate o suporte!"));
      assertTrue(motivo.contains("Problemas ao iniciar a conexão com o FTP"));

      String url = System.getProperty("atualizador.config.url");
      // A missing configuration URL makes init open a dialog, so init runs on its own thread, and
      // it is joined only after the dialog is answered.
      System.setProperty("atualizador.config.url", url + "-inexistente");
      Thread init = new Thread(ErpConfig::init);
      init.start();
      assertTrue(responderDialogo(JOptionPane.OK_OPTION).startsWith("Problemas ao obter configuração inicial"));
      init.join();
      System.setProperty("atualizador.config.url", url);
    } finally {
      configurar(servidor.getPortaFtp(), SENHA);
    }
  }

  @Test
  void janelaMinimizaArrastaEPerguntaAntesDeFechar() throws Exception {
    Atualizador atualizador = new Atualizador();
    List<JButton> botoes = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> juntarBotoes(atualizador, botoes));

    // The buttons come in depth-first component order; the first one is expected to minimise the
    // window.
    botoes.get(0).doClick();
    assertEquals(Frame.ICONIFIED, atualizador.getState());

    Point inicio = atualizador.getLocation();
    // Pressing at (10,10) and dragging to (40,30) should move the window by (30,20).
    atualizador.dispatchEvent(new MouseEvent(atualizador, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
    atualizador.dispatchEvent(new MouseEvent(atualizador, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 40, 30, 1, false, MouseEvent.BUTTON1));
    assertEquals(new Point(inicio.x + 30, inicio.y + 20), atualizador.getLocation());

    // The click opens a modal confirmation, so it is queued with invokeLater; answering NO must
    // leave the window open.
    SwingUtilities.invokeLater(() -> botoes.get(1).doClick());
    assertEquals("Deseja realmente fechar o atualizador?", responderDialogo(JOptionPane.NO_OPTION));
    assertTrue(atualizador.isDisplayable());
  }

  /**
   * A JButton is collected without searching inside it, while any other container is searched
   * recursively.
   */
  static void juntarBotoes(Container container, List<JButton> botoes) {
    for (Component componente : container.getComponents()) {
      if (componente instanceof JButton) {
        botoes.add((JButton) componente);
      } else if (componente instanceof Container) {
        juntarBotoes((Container) componente, botoes);
      }
    }
  }
}
