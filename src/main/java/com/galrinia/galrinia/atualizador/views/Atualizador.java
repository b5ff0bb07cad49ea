/*
 * Brings the local application folder up to date from an FTP server in a borderless Swing window,
 * and can relaunch the program afterwards. The constructor reads the command-line arguments into
 * the archive name and the restart flag, then builds a SwingWorker that starts when the window
 * opens. The worker runs five numbered stages in order over one FTP client. First it fetches and
 * unpacks the reports archive. Then it makes the lib folder's jars match the server list, decides
 * from the remote zip's HTTP headers whether to download it again, and unpacks it with a backup of
 * the executable. Last it checks the executable's size and optionally relaunches it. Progress
 * reaches the screen through static setters on public static labels and the progress bar, and
 * done() ends the process on success or shows the error.
 */
package com.galrinia.galrinia.atualizador.views;

import com.galrinia.galrinia.atualizador.Principal;
import com.galrinia.galrinia.atualizador.api.GithubAPI;
import com.galrinia.galrinia.atualizador.components.EPanel;
import com.galrinia.galrinia.atualizador.exceptions.ExcecaoAtualizador;
import com.galrinia.galrinia.atualizador.util.ClienteFTP;
import com.galrinia.galrinia.atualizador.util.ErpProp;
import com.galrinia.galrinia.atualizador.util.ErpUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * The static labels and progress bar are assigned again on every initComponents call, so the
 * static setters update the frame that was built last.
 */
public final class Atualizador extends JFrame {

    /**
     * Its level is raised to INFO in the constructor, so the info calls in the worker reach the
     * log.
     */
    private static final Logger log = Logger.getLogger("Atualizador");
    private final GithubAPI githubAPI = new GithubAPI();
    /**
     * Static and shared by both mouse listeners: it holds where inside the window the last press
     * happened, which the drag handler needs to keep that spot under the cursor.
     */
    private static final Point point = new Point();
    /**
     * One name used three ways: the FTP file to download, the suffix appended to the HTTP base
     * URL, and the local file under PASTA_LOCAL_APP.
     */
    private String ZIP = null;
    /**
     * True when any argument contains "restart"; it picks the final status message and makes
     * iniciarErp relaunch the program.
     */
    private boolean RESTART = false;
    /**
     * Created in the constructor, started once by formWindowOpened, and cancelled by sair if still
     * running.
     */
    private SwingWorker worker = null;

    /**
     * Arguments are only scanned here, so the archive name and restart flag are fixed before the
     * worker exists and never change afterwards.
     */
    public Atualizador(String... args) {
        initComponents();
        log.setLevel(Level.INFO);
        String titulo = "Atualizador do Sistema " + Principal.getVersao();
        this.setTitle(titulo);
        jlVersaoInfo.setText(titulo);
        URL url = this.getClass().getResource("/images/icons8_update_left_rotation_90px.png");
        Image imagemTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(imagemTitulo);
        // Permite arrastar a janela sem decoração
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Coordinates are relative to the frame, not the screen, so they record the grab
                // offset.
                point.x = e.getX();
                point.y = e.getY();
            }
        });

        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = getLocation();
                // Example: press at (10, 5), then a drag event at (30, 5) with the window at (100,
                // 100) moves it to (120, 100), keeping the grabbed spot under the cursor.
                setLocation(p.x + e.getX() - point.x, p.y + e.getY() - point.y);
            }
        });

        /* Parametrização Option */
        List<String> params = Arrays.asList(args);
        // The match ignores case, but the argument is kept with its own case, so
        // "Pdv_Gourmet_Teste.zip" becomes ZIP as written. Only the first matching argument counts.
        Optional<String> optZip = params.stream()
                .filter(p -> p.toLowerCase().contains("pdv_gourmet"))
                .findFirst();
        ZIP = optZip.isPresent() ? optZip.get() : "pdv_gourmet.zip";

        // A substring match, so an argument such as "--restart=true" also turns the flag on.
        RESTART = params
                .stream()
                .filter(p -> p.toLowerCase().contains("restart"))
                .findFirst()
                .isPresent();
        /* Parametrização Option */

        worker = new ExecutaEtapas();

    }

    /**
     * Runs all update stages off the event thread and returns through done(). Any exception thrown
     * in doInBackground surfaces there from get().
     */
    class ExecutaEtapas extends SwingWorker<Boolean, Void> {

        @Override
        protected Boolean doInBackground() throws Exception {
            // A newer release only changes the version label and a log line; the update carries on
            // regardless.
            if (!githubAPI.isUltimaVersao()) {
                log.warn("Nova versão do atualizador disponível: " + GithubAPI.RELEASE.getTagName());
                jlVersaoInfo.setText("Nova versão do atualizador: " + GithubAPI.RELEASE.getTagName());
            }
            // Written before any network work, so the property is set even if a later stage fails.
            Principal.EProp.setProp(ErpProp.GALRINIA_ATUALIZADO, "true");

            //--- Obtem Conexão FTP
            jpbProgress.setIndeterminate(true);
            setMensagem("Iniciando conexão, aguarde...");
            ClienteFTP clientFTP = new ClienteFTP();
            // The same client is opened again at stage 3 after being disconnected, so ClienteFTP
            // must allow reopening.
            clientFTP.open();
            setEtapa(1);
            setPorcentagem("");
            jpbProgress.setValue(0);
            jpbProgress.setIndeterminate(false);
            setMensagem("Verificando relatórios, aguarde...");
            //--- Baixando FTP
            File relatorioZipLocal = new File(ErpUtil.PASTA_LOCAL_APP + "Relatorios.zip");
            // The archive is downloaded only when no local copy exists. Since it is deleted right
            // after unpacking, a normal run finds it missing and downloads it each time.
            if (!relatorioZipLocal.exists()) {
                clientFTP.downloadFile("Relatorios.zip", relatorioZipLocal.getPath());
            }
            setPorcentagem("");
            jpbProgress.setValue(0);
            jpbProgress.setIndeterminate(true);
            setMensagem("Extraindo relatórios, aguarde...");
            //--- Descompactando...
            ErpUtil.unZipFolder(Paths.get(relatorioZipLocal.getPath()));
            // Removing the zip after extraction makes the next run fetch a fresh copy.
            Files.deleteIfExists(Paths.get(relatorioZipLocal.getPath()));
            setEtapa(2);
            setPorcentagem("");
            jpbProgress.setValue(0);
            jpbProgress.setIndeterminate(true);
            setMensagem("Obtendo lista de dependências, aguarde...");
            //--- Verificando a pasta Lib
            Path pastaLib = Paths.get(ErpUtil.PASTA_LOCAL_APP + "lib");
            // Created up front so the listing below always has a directory to read.
            if (!Files.exists(pastaLib)) {
                Files.createDirectories(pastaLib);
            }
            // The server list is the reference set. Jars present locally but missing here are
            // deleted after the download loop.
            List<String> libs = clientFTP.listLibFolder();        //Obtem os arquivos do FTP
            List<String> libsParaBaixar = new ArrayList<>(libs);
            List<String> arquivos = new ArrayList<>();
            // Only local names ending in .jar are compared against the server list.
            listarArquivosNaPasta(".*\\.jar", pastaLib.toFile(), arquivos);
            //--- Verificando arquivos...
            setMensagem("Verificando dependências, aguarde...");
            // Copied before libsParaBaixar is trimmed, because this list must still hold every
            // local jar for the later removeAll.
            List<String> arquivosParaExcluir = new ArrayList<>(arquivos);
            // Example: server [a.jar, b.jar], local [b.jar, c.jar] gives downloads [a.jar]. Later
            // the deletions become [c.jar].
            libsParaBaixar.removeAll(arquivos);
            //--- Baixa apenas libs não existentes
            jpbProgress.setIndeterminate(false);
            Path pastaLibNormalizada = pastaLib.toAbsolutePath().normalize();
            for (String arquivoJar : libsParaBaixar) {
                Path libParaBaixar = Paths.get(ErpUtil.PASTA_LOCAL_APP + "lib" + File.separator + arquivoJar);
                Path libNormalizada = libParaBaixar.toAbsolutePath().normalize();
                // Each name is resolved and normalized, then must land strictly inside lib.
                // Example: "../x.jar" normalizes to the app folder itself and is skipped. An empty
                // name resolves to lib itself and is skipped too.
                if (!libNormalizada.startsWith(pastaLibNormalizada) || libNormalizada.equals(pastaLibNormalizada)) {
                    log.warn("Arquivo ignorado, fora da pasta lib: " + arquivoJar);
                    continue;
                }
                // A second existence check, so a file that appeared since the listing is not
                // downloaded again.
                if (!Files.exists(libParaBaixar)) {
                    clientFTP.downloadFile(arquivoJar, libParaBaixar.toFile());
                }
            }
            //--Fecha conexão
            setMensagem("Finalizando conexão, aguarde...");
            // Closed before the local deletions, which need no server access.
            clientFTP.disconnect();

            //--- Remover todas as libs não utilizadas
            arquivosParaExcluir.removeAll(libs);
            // deleteQuietly swallows errors, so a jar that is locked or already gone is simply
            // left or ignored without stopping the update.
            arquivosParaExcluir.forEach((file) -> FileUtils.deleteQuietly(new File(ErpUtil.PASTA_LOCAL_APP + "lib" + File.separator + file)));

            //--- Remover arquivos com Extensão .tmp (Temporários)
            List<String> arquivosTmp = new ArrayList<>();
            // Leftover .tmp files in lib are removed with the same quiet deletion.
            listarArquivosNaPasta(".*\\.tmp", pastaLib.toFile(), arquivosTmp);
            arquivosTmp.forEach((file) -> FileUtils.deleteQuietly(new File(ErpUtil.PASTA_LOCAL_APP + "lib" + File.separator + file)));

            setEtapa(3);
            //---- Verificar se necessário atualizar o zip do sistema
            log.info("Verificando arquivos de atualização");
            // The base URL comes from the system property atualizador.zip.url, with a built-in
            // default, and the archive name is appended. The headers read next come from this HTTP
            // connection, not from FTP.
            URLConnection arquivoZip = new URL(System.getProperty("atualizador.zip.url", "https://atualizacoes.example/sistema/Pdv_Gourmet/") + ZIP).openConnection();
            // URLConnection gives 0 when the Last-Modified header is absent. That maps to the
            // epoch, which is never after the local date, so only the size then decides.
            long lastModified = arquivoZip.getLastModified();
            Instant instant = Instant.ofEpochMilli(lastModified);
            ZonedDateTime localDateTime = ZonedDateTime.ofInstant(instant, ErpUtil.UTC).withZoneSameInstant(ErpUtil.AMERICA_CUIABA);
            setMensagem("Obtendo conexão, aguarde...");
            // Reopens the client closed after the lib stage; it is needed only if the download
            // below happens.
            clientFTP.open();
            if (isPrecisaBaixarArquivoFTP(localDateTime, arquivoZip.getContentLength())) {
                log.info("Necessário baixar atualizações novamente.");
                //Baixa atualizações
                File arquivoZipLocal = new File(ErpUtil.PASTA_LOCAL_APP + ZIP);
                // Overwrites any existing local archive of the same name.
                clientFTP.downloadFile(ZIP, arquivoZipLocal.getPath());
            }
            //---- Descompactando
            log.info("Descompactando arquivos de atualização");
            setEtapa(4);
            setPorcentagem("");
            jpbProgress.setValue(0);
            jpbProgress.setIndeterminate(true);
            setMensagem("Descompactando arquivos de instalação, aguarde...");
            try {
                // The executable is backed up before extraction can overwrite it. Success removes
                // the backup; failure restores it in the catch.
                ErpUtil.backupArquivoExe();
                ErpUtil.unZipFolder(Paths.get(ErpUtil.PASTA_LOCAL_APP + ZIP));
                setMensagem("Arquivos descompactados com sucesso.");
                ErpUtil.removeExeBkp();
            } catch (Exception ex) {
                log.error("Problemas ao extrair arquivo " + ZIP);
                log.error(ExceptionUtils.getStackTrace(ex));
                ErpUtil.restauraArquivoExe();
                clientFTP.disconnect();
                JOptionPane.showMessageDialog(null, "Problemas ao extrair arquivos do sistema, motivo:\n" + ExceptionUtils.getStackTrace(ex));
                // Returning false still reaches done(), where get() does not throw, so the process
                // exits with status 0 after the dialog is closed.
                return false;
            }

            //---- Verificação de arquivos pós extração
            log.info("Verificação de arquivos pós extração");
            setMensagem("Validando arquivos, aguarde...");
            setEtapa(5);
            Path arquivoExe = Paths.get(ErpUtil.PASTA_LOCAL_APP + ErpUtil.ERP_EXE);
            // A missing executable after extraction throws, and done() reports it in a dialog
            // instead of exiting.
            if (!Files.exists(arquivoExe)) {
                throw new ExcecaoAtualizador("Executavel do sistema não encontrado!", new Exception(""));
            }
            // Integer division to whole megabytes. Example: a 52,428,800-byte zip gives 50, and an
            // executable of 48 MB then fails the check. An unknown content length of -1 divides to
            // 0 and always passes.
            long tamanhoZipMegabytes = (arquivoZip.getContentLength() / 1024 / 1024);
            long tamanhoExeMegabytes = (Files.size(arquivoExe) / 1024 / 1024);
            if (tamanhoZipMegabytes > tamanhoExeMegabytes) {
                /**
                 * Validação se o arquivo é cerca de MB do tamanho original
                 */
                throw new ExcecaoAtualizador("Executavel do sistema corrompido!", new Exception(""));
            }
            //---- Restart do aplicativo 
            if (RESTART) {
                setMensagem("Abrindo Sistema novamente, finalizando operações...");
            } else {
                setMensagem("Finalizando atualização do sistema, aguarde...");
            }
            // Runs before the FTP disconnect, so the relaunched program may start while this
            // process is still closing.
            iniciarErp();
            clientFTP.disconnect();
            // The value is not read; done() only uses get() to rethrow failures.
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows a worker exception wrapped in ExecutionException, which the generic
            // catch below handles.
            try {
                get();
                // Reached for both true and false results, so a finished run always closes the
                // updater.
                System.exit(0);
            } catch (CancellationException ex) {
                // After cancellation the window stays open; sair calls System.exit itself right
                // after cancelling.
                log.warn("Ações canceladas pelo usuário");
            } catch (Exception ex) {
                log.error("Problemas com o atualizador, contate o suporte");
                log.error(ExceptionUtils.getStackTrace(ex));
                JOptionPane.showMessageDialog(null, "Problemas com o atualizador, contate o suporte!\n" + ExceptionUtils.getMessage(ex));
            }
        }

    }

    /**
     * Adds the names, without paths, of the direct regular files in pasta whose full name matches
     * the regex, and appends to lista without clearing it. pasta must be an existing directory,
     * since listFiles returns null otherwise.
     */
    public static void listarArquivosNaPasta(String regexPadrao, File pasta, List<String> lista) {
        for (File f : pasta.listFiles()) {
            if (f.isFile() && f.getName().matches(regexPadrao)) {
                lista.add(f.getName());
            }
        }

    }

    /**
     * Decides on a download by comparing the local archive with the remote zip's HTTP date and
     * size. If there is no local file, the answer is always true.
     */
    private boolean isPrecisaBaixarArquivoFTP(ZonedDateTime dataModificacaoUrl, long tamanhoArquivoUrl) throws Exception {
        Path file = Paths.get(ErpUtil.PASTA_LOCAL_APP + ZIP);
        if (Files.exists(file)) {
            BasicFileAttributes arquivoLocalAtributos = Files.readAttributes(file, BasicFileAttributes.class);
            // The local timestamp is put into the same ErpUtil zone as the remote one, so the two
            // LocalDateTime values below can be compared.
            ZonedDateTime dataModificacaoLocal = ZonedDateTime.ofInstant(arquivoLocalAtributos.lastModifiedTime().toInstant(), ErpUtil.AMERICA_CUIABA);
            // Seconds are zeroed on both sides (fractions are kept). Example: remote 10:15:40 and
            // local 10:15:05 both become 10:15, so the date alone does not trigger a download.
            LocalDateTime comparaDataUrl = dataModificacaoUrl.toLocalDateTime().withSecond(0);
            LocalDateTime comparaDataLocal = dataModificacaoLocal.toLocalDateTime().withSecond(0);
            log.info("Data modificação Remoto : " + dataModificacaoUrl);
            log.info("Tamanho arquivo remoto : " + tamanhoArquivoUrl);
            log.info("Data modificação Local : " + dataModificacaoLocal);
            log.info("Tamanho arquivo Local : " + arquivoLocalAtributos.size());

            // A remote date in a later minute or any size difference forces a download. An unknown
            // remote length of -1 never equals a real size, so it always forces one.
            return comparaDataUrl.isAfter(comparaDataLocal) || arquivoLocalAtributos.size() != tamanhoArquivoUrl;
        }
        // No local archive means it must be fetched.
        return true;
    }

    /**
     * Builds a fixed 555x250 borderless frame with absolute positioning. Since there is no title
     * bar, the minimize and close buttons and the drag listeners stand in for it.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel3 = new JPanel();
        jPanel2 = new JPanel();
        jLabel6 = new JLabel();
        jbMinimizar = new JButton();
        jLabel2 = new JLabel();
        jLabel8 = new JLabel();
        jlVersaoInfo = new JLabel();
        jLabel5 = new JLabel();
        jbFechar = new JButton();
        jPanel1 = new JPanel();
        jlProgressoMensagem = new JLabel();
        jpbProgress = new JProgressBar();
        jlProgressoPorcentagem = new JLabel();
        ePanel1 = new EPanel();
        jlEtapa = new JLabel();

        // Closing through the window system exits the JVM directly, without the confirmation in
        // sair.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Sistema - Atualizador");
        setBackground(new Color(34, 38, 47));
        setMaximumSize(new Dimension(555, 250));
        setMinimumSize(new Dimension(555, 250));
        setUndecorated(true);
        setPreferredSize(new Dimension(555, 250));
        // The worker starts from windowOpened, so no update stage runs before the frame is shown.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        getContentPane().setLayout(new CardLayout());

        jPanel3.setBackground(new Color(34, 38, 47));
        jPanel3.setBorder(BorderFactory.createLineBorder(new Color(128, 135, 151)));
        jPanel3.setMinimumSize(new Dimension(0, 0));
        jPanel3.setLayout(new BorderLayout());

        jPanel2.setBackground(new Color(255, 255, 255));
        jPanel2.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        jPanel2.setMinimumSize(new Dimension(0, 0));
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new Dimension(145, 145));
        jPanel2.setLayout(new AbsoluteLayout());

        jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel6.setIcon(new ImageIcon(getClass().getResource("/images/icons8_update_left_rotation_90px.png"))); // NOI18N
        jPanel2.add(jLabel6, new  AbsoluteConstraints(60, 50, 90, 80));

        jbMinimizar.setBackground(new Color(34, 38, 47));
        jbMinimizar.setFont(new Font("Arial Rounded MT Bold", 0, 18)); // NOI18N
        jbMinimizar.setForeground(new Color(255, 255, 255));
        jbMinimizar.setIcon(new ImageIcon(getClass().getResource("/icons/icons8_subtract_15px_1.png"))); // NOI18N
        jbMinimizar.setBorder(null);
        jbMinimizar.setBorderPainted(false);
        jbMinimizar.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jbMinimizar.setFocusPainted(false);
        jbMinimizar.setFocusable(false);
        jbMinimizar.setPreferredSize(new Dimension(40, 40));
        jbMinimizar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbMinimizarActionPerformed(evt);
            }
        });
        jPanel2.add(jbMinimizar, new  AbsoluteConstraints(470, 0, 40, 40));

        jLabel2.setFont(new Font("Segoe UI Symbol", 0, 14)); // NOI18N
        jLabel2.setForeground(new Color(255, 255, 255));
        jLabel2.setText("<html>Enquanto o atualizador estiver em execução não o feche ou tente abrir o sistema.");
        jPanel2.add(jLabel2, new  AbsoluteConstraints(160, 80, 360, 40));

        jLabel8.setFont(new Font("Segoe UI Semibold", 0, 18)); // NOI18N
        jLabel8.setForeground(new Color(255, 255, 255));
        jLabel8.setText("Executando atualizações");
        jPanel2.add(jLabel8, new  AbsoluteConstraints(160, 50, 230, -1));

        jlVersaoInfo.setFont(new Font("Segoe UI Symbol", 0, 12)); // NOI18N
        jlVersaoInfo.setForeground(new Color(255, 255, 255));
        jlVersaoInfo.setText("Atualizador do sistema");
        jPanel2.add(jlVersaoInfo, new  AbsoluteConstraints(36, 4, 240, 30));

        jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel5.setIcon(new ImageIcon(getClass().getResource("/images/splash-loading-background.png"))); // NOI18N
        jLabel5.setVerticalAlignment(SwingConstants.TOP);
        // The background image is added after the icon, texts and minimize button, so it sits
        // beneath them: Swing paints earlier-added children on top.
        jPanel2.add(jLabel5, new  AbsoluteConstraints(0, 0, 530, 150));

        jbFechar.setBackground(new Color(34, 38, 47));
        jbFechar.setFont(new Font("Arial Rounded MT Bold", 0, 18)); // NOI18N
        jbFechar.setForeground(new Color(255, 255, 255));
        jbFechar.setIcon(new ImageIcon(getClass().getResource("/icons/icons8_close_15px_2.png"))); // NOI18N
        jbFechar.setBorder(null);
        jbFechar.setBorderPainted(false);
        jbFechar.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jbFechar.setFocusPainted(false);
        jbFechar.setFocusable(false);
        jbFechar.setPreferredSize(new Dimension(40, 40));
        jbFechar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbFecharActionPerformed(evt);
            }
        });
        jPanel2.add(jbFechar, new  AbsoluteConstraints(510, 0, 40, 40));

        jPanel3.add(jPanel2, BorderLayout.PAGE_START);

        jPanel1.setBackground(new Color(15, 19, 28));
        jPanel1.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));
        jPanel1.setForeground(new Color(34, 38, 47));
        jPanel1.setLayout(new AbsoluteLayout());

        jlProgressoMensagem.setForeground(new Color(210, 214, 218));
        jlProgressoMensagem.setText("Verificando arquivos para instalação, aguarde...");
        jPanel1.add(jlProgressoMensagem, new  AbsoluteConstraints(21, 31, 445, -1));

        jpbProgress.setIndeterminate(true);
        jpbProgress.setPreferredSize(new Dimension(146, 10));
        jPanel1.add(jpbProgress, new  AbsoluteConstraints(21, 53, 507, -1));

        jlProgressoPorcentagem.setForeground(new Color(255, 255, 255));
        jlProgressoPorcentagem.setHorizontalAlignment(SwingConstants.RIGHT);
        jPanel1.add(jlProgressoPorcentagem, new  AbsoluteConstraints(472, 31, 56, 20));

        ePanel1.setBackground(new Color(54, 60, 72));
        ePanel1.setForeground(new Color(34, 38, 47));

        jlEtapa.setFont(new Font("Segoe UI Symbol", 0, 12)); // NOI18N
        jlEtapa.setForeground(new Color(255, 255, 255));
        jlEtapa.setHorizontalAlignment(SwingConstants.CENTER);
        // Initial text in the same "Etapa n/5" form that setEtapa writes later.
        jlEtapa.setText("Etapa 1/5");

        GroupLayout ePanel1Layout = new GroupLayout(ePanel1);
        ePanel1.setLayout(ePanel1Layout);
        ePanel1Layout.setHorizontalGroup(
            ePanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ePanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jlEtapa, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)
                .addContainerGap())
        );
        ePanel1Layout.setVerticalGroup(
            ePanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jlEtapa, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jPanel1.add(ePanel1, new  AbsoluteConstraints(430, 70, -1, 20));

        jPanel3.add(jPanel1, BorderLayout.CENTER);

        getContentPane().add(jPanel3, "card2");

        pack();
        // With a null argument the frame is centred on the screen.
        setLocationRelativeTo(null);
    }// </editor-fold>                        

    /**
     * The only way to minimize, because the frame has no native title bar.
     */
    private void jbMinimizarActionPerformed(ActionEvent evt) {                                            
        setState(Frame.ICONIFIED);
    }                                           

    private void jbFecharActionPerformed(ActionEvent evt) {                                         
        sair();
    }                                        

    /**
     * SwingWorker runs only once, so this relies on windowOpened firing once per frame.
     */
    private void formWindowOpened(WindowEvent evt) {                                  
        worker.execute();
    }                                 

    /**
     * Blank text is ignored and the previous message stays visible. Being static, it writes to the
     * label of the most recently built frame.
     */
    public static void setMensagem(String txt) {
        if (StringUtils.isNotBlank(txt)) {
            jlProgressoMensagem.setText(txt);
        }
    }

    /**
     * Like setMensagem, a blank value leaves the label unchanged, so the setPorcentagem("") calls
     * in the worker do not clear it.
     */
    public static void setPorcentagem(String txt) {
        if (StringUtils.isNotBlank(txt)) {
            jlProgressoPorcentagem.setText(txt);
        }
    }

    /**
     * The total of five is fixed and matches the five setEtapa calls in doInBackground.
     */
    public static void setEtapa(int etapa) {
        jlEtapa.setText("Etapa " + etapa + "/5");
    }

    /**
     * Reabre o sistema com java -jar quando o parâmetro restart foi informado.
     */
    private void iniciarErp() {
        // Without the restart flag this method does nothing, and the updater just exits after the
        // update.
        if (RESTART) {
            try {
                // Uses the java binary of the running JRE, so the relaunched program gets the same
                // Java installation.
                String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                ArrayList<String> command = new ArrayList<>();
                command.add(javaBin);
                command.add("-jar");
                command.add(ErpUtil.PASTA_LOCAL_APP + ErpUtil.ERP_EXE);
                ProcessBuilder builder = new ProcessBuilder(command);
                // The child process is started and not waited on; done() then exits this JVM
                // independently of it.
                builder.start();

            } catch (Exception ex) {
                // A launch failure is only shown to the user and not rethrown, so the worker still
                // disconnects and returns normally.
                JOptionPane.showMessageDialog(this, "Erro ao reiniciar sistema, motivo:\n" + ex.getMessage(), "Erro ao reiniciar", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Exits only on a Yes answer; choosing No or closing the dialog leaves the update running.
     */
    private void sair() {
        int reply = JOptionPane.showConfirmDialog(this, "Deseja realmente fechar o atualizador?", "Aviso!", JOptionPane.YES_NO_OPTION);
        if (reply == JOptionPane.YES_OPTION) {
            // cancel(true) interrupts a running worker. Its done() then sees CancellationException
            // and only logs it, while this method exits the process.
            if (worker != null && !worker.isCancelled() && !worker.isDone()) {
                worker.cancel(true);
            }
            System.exit(0);
        }
    }
    // Variables declaration - do not modify                     
    private EPanel ePanel1;
    private JLabel jLabel2;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JButton jbFechar;
    private JButton jbMinimizar;
    /**
     * Public static so the static setters, and code outside this class, can update the progress UI
     * without a reference to the frame.
     */
    public static JLabel jlEtapa;
    public static JLabel jlProgressoMensagem;
    public static JLabel jlProgressoPorcentagem;
    private JLabel jlVersaoInfo;
    public static JProgressBar jpbProgress;
    // End of variables declaration                   
}
