/*
 * Static file helpers for updating pdv_gourmet.exe in the working directory: zip extraction into
 * that folder, and moving the executable to and from a .bkp copy. backupArquivoExe,
 * restauraArquivoExe and removeExeBkp let the old executable be kept aside, put back or discarded.
 */
package com.galrinia.galrinia.atualizador.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;

import net.lingala.zip4j.ZipFile;

public class ErpUtil {

  public static ZoneId AMERICA_CUIABA = ZoneId.of("America/Cuiaba");
  public static ZoneId UTC = ZoneId.of("UTC");
  /**
   * Working directory plus a trailing separator, so file names can be appended directly.
   */
  public static String PASTA_LOCAL_APP = System.getProperty("user.dir") + File.separator;
  public static String ERP_EXE = "pdv_gourmet.exe";
  public static String ERP_EXE_BKP = "pdv_gourmet.bkp";

  public static void unZipFolder(Path source) throws IOException {
    unZipFolder(source, Paths.get(PASTA_LOCAL_APP));
  }
  
  public static void unZipFolder(Path source, Path target) throws IOException {
    // zip4j extracts every entry, keeping its relative path, under target.
    ZipFile zip = new ZipFile(source.toString());
    zip.extractAll(target.toString());
  }

  public static void backupArquivoExe() throws IOException {
    Path arquivoExeLocal =  Paths.get(PASTA_LOCAL_APP + ERP_EXE);
    
    // Does nothing when the executable is absent; an existing .bkp is replaced.
    if(Files.exists(arquivoExeLocal)) {
      Files.move(arquivoExeLocal, 
          arquivoExeLocal.resolveSibling(ERP_EXE_BKP),
          StandardCopyOption.REPLACE_EXISTING);
    }
  }
  
  public static void restauraArquivoExe() throws IOException {
    Path arquivoExeLocal =  Paths.get(PASTA_LOCAL_APP + ERP_EXE_BKP);
    
    // Does nothing without a backup; the move replaces the current executable.
    if(Files.exists(arquivoExeLocal)) {
      Files.move(arquivoExeLocal, 
          arquivoExeLocal.resolveSibling(ERP_EXE),
          StandardCopyOption.REPLACE_EXISTING);
    }
  }
  
  public static void removeExeBkp() throws IOException {
    Path arquivoExeBkp =  Paths.get(PASTA_LOCAL_APP + ERP_EXE_BKP);
    Files.deleteIfExists(arquivoExeBkp);
  }

}
