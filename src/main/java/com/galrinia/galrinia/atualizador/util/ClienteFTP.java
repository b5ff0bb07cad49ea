/*
 * Downloads files from an FTP server whose host, port, user and password come from ErpConfig, and
 * reports progress on the Atualizador view's static progress bar and labels. open must run first,
 * since listing and downloading act only after a successful login, and disconnect closes the
 * session. downloadFile stores the remote size and local name in fields that streamListener reads
 * on each transferred block to compute the percentage, so these fields are shared between the
 * transfer and the listener.
 */
package com.galrinia.galrinia.atualizador.util;

import com.galrinia.galrinia.atualizador.exceptions.ExcecaoAtualizador;
import com.galrinia.galrinia.atualizador.views.Atualizador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ClienteFTP {

  static final Logger log = Logger.getLogger("ClienteFTP");
  
  /**
   * Public so callers can reach the underlying client; null until open runs.
   */
  public FTPClient ftp;
  private String host;
  private String user;
  private String password;
  private String fileName;
  private int port;
  /**
   * Remote size of the file being downloaded, read by streamListener as the total.
   */
  private int fileSize;
  private boolean connected = false;
  DecimalFormat df = new DecimalFormat("#,##0.00");
  
  public ClienteFTP() {
    log.setLevel(Level.INFO);
    host = ErpConfig.getProperty(ErpConfig.FTP_NAME);
    user = ErpConfig.getProperty(ErpConfig.FTP_USER);
    // The port defaults to 21 when ftp.port is absent; the values are read at construction, so
    // ErpConfig.init must have loaded them first.
    port = Integer.parseInt(ErpConfig.getProperty(ErpConfig.FTP_PORT, "21"));
    password = ErpConfig.getProperty(ErpConfig.FTP_PASSWORD);
  }
  
  public void open() throws Exception {
    try {
      ftp = new FTPClient();
      ftp.connect(host, port);

      int reply = ftp.getReplyCode();
      if (!FTPReply.isPositiveCompletion(reply)) {
        ftp.disconnect();
      }
      // connected reflects only the login result and gates every later listing and download.
      connected = ftp.login(user, password);
      ftp.setFileType(FTP.BINARY_FILE_TYPE); // BINARY_FILE_TYPE ou ASCII_FILE_TYPE
      // Passive mode has the client open the data connections; the listener set next receives the
      // blocks copied by retrieveFile.
      ftp.enterLocalPassiveMode();
      ftp.setCopyStreamListener(streamListener);
      ftp.setBufferSize(1024 * 8);
    } catch (Exception ex) {
      throw new ExcecaoAtualizador("Problemas ao iniciar a conexão com o FTP", ex);
    }
  }
  
  public List<String> listLibFolder() throws Exception {
    try {
      if (connected) {
        // Lists only regular files ending in .jar inside /Dependencias and returns their names;
        // when not connected an empty list is returned.
        ftp.changeWorkingDirectory("/Dependencias");
        FTPFile[] listFiles = ftp.listFiles(".", (FTPFile ftpFile)
            -> (ftpFile.isFile() && ftpFile.getName().endsWith(".jar")));
        List<FTPFile> files = Arrays.asList(listFiles);
        return files.stream().map(file -> file.getName()).collect(Collectors.toList());
      }
    } catch (Exception ex) {
      throw new ExcecaoAtualizador("Problemas ao listar arquivos", ex);
    }
    return new ArrayList<>();
  } 
  
  public boolean downloadFile(String remoteFilePath, String localFilePath) throws Exception {
    return downloadFile(remoteFilePath, new File(localFilePath));
  }

  /**
   * Downloads into a .tmp sibling with the same base name, then copies it over the target and
   * deletes the temp, so the target is replaced only after the transfer finished; /app/lib/x.jar
   * is fetched into /app/lib/x.tmp.
   */
  public boolean downloadFile(String remoteFilePath, File localFilePath)  throws Exception {
    boolean baixado = false;
    if (connected) {
      try {
        // DEFINIR ARQUIVO COMO TEMPORARIO
        File tempFile = new File(
            localFilePath.getParent() + File.separator
            + FilenameUtils.getBaseName(localFilePath.getPath()) + ".tmp");
        
        // LISTAR ARQUIVOS NO SERVIDOR
        FTPFile[] files = ftp.listFiles(remoteFilePath);
        
            
        // SETAR BARRA DE PROGRESSO PARA PERCENTUAL 
        Atualizador.jpbProgress.setIndeterminate(false);
        Atualizador.jpbProgress.setValue(0);

        // BAIXA O ARQUIVO DO SERVIDOR FTP PARA O TEMPORARIO
        long lastModified = 0;
        // Each listed entry downloads remoteFilePath into the same temp file, and the last entry's
        // timestamp is the one applied.
        for (FTPFile file : files) {
          fileSize = (int)file.getSize();
          fileName = localFilePath.getName();
          try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            // retrieveFile returns false on a negative reply; the server's reply text becomes the
            // IOException message, which is wrapped below.
            if (!ftp.retrieveFile(remoteFilePath, fos)) {
              throw new IOException(ftp.getReplyString());
            }
          }
          lastModified = file.getTimestamp().getTimeInMillis();
        }
        
        // altera a data do arquivo de acordo com o servidor
        Instant instant = Instant.ofEpochMilli(lastModified);
        // Copies the server timestamp onto the temp file; copyFile with preserveFileDate true then
        // carries it to the target.
        Files.setLastModifiedTime(tempFile.toPath(), FileTime.from(instant));

        // copiar o arquivo temporario para o destino
        FileUtils.copyFile(tempFile, localFilePath, true);

        Atualizador.jpbProgress.setIndeterminate(true);
        TimeUnit.MILLISECONDS.sleep(500);
        Atualizador.jpbProgress.setIndeterminate(false);
        FileUtils.deleteQuietly(tempFile);

        baixado = true;
      } catch (Exception ex) {
        throw new ExcecaoAtualizador("Problemas ao baixar arquivos", ex);
      }
    } else {
      log.info("FTP não conectado!");
    }
    return baixado;
  }

  /**
   * Called by FTPClient as bytes arrive; converts both counts to megabytes and gets the percentage
   * from CalcUtil, so 2 MB of 8 MB sets the bar to 25 and the label to "25%". A fileSize of zero
   * makes the total zero, and the percentage then stays zero.
   */
  CopyStreamAdapter streamListener = new CopyStreamAdapter() {
    @Override
    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
      double rec = totalBytesTransferred / (1024.0 * 1024);
      double finalLengthFile = fileSize / (1024.0 * 1024);

      BigDecimal porcentagem = CalcUtil.getPorcentagemBigDecimal(
          new BigDecimal(rec), new BigDecimal(finalLengthFile));
      String porcentagemFormatada = new DecimalFormat("#,##0").format(porcentagem) + "%";
      
      Atualizador.jpbProgress.setValue(porcentagem.intValue());
      Atualizador.jlProgressoMensagem.setText("Baixando " + fileName + ", aguarde...");
      Atualizador.jlProgressoPorcentagem.setText(porcentagemFormatada);
    }
  };
  
  /**
   * Logs out only after a successful login, then closes the socket, ignoring IO errors; open must
   * have run, since ftp is created there.
   */
  public void disconnect() {
    if (connected) {
      try {
        ftp.logout();
      } catch (IOException ex) {
      }
    }
    try {
      ftp.disconnect();
    } catch (IOException ex) {
    }
  }
}
