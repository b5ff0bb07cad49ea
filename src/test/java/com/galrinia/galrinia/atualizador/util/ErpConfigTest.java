/*
 * Round-trips the configuration format. cifrar builds the Base64 text that AesCipher.decrypt
 * reads, and the test writes it to a temporary file. The file's file: URL goes into the
 * atualizador.config.url property, so ErpConfig.init loads it without any network.
 */
package com.galrinia.galrinia.atualizador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ErpConfigTest {

  /** Cifra a configuração no formato que AesCipher lê: Base64(IV + AES/CBC/PKCS5Padding). */
  public static String cifrar(String texto) throws Exception {
    // A fresh random 16-byte IV is made on each call and put in front of the ciphertext, because
    // the reader takes the first 16 bytes as the IV.
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The key comes from the same GALRINIA_SECRET_KEY variable that Principal reads; if it is
    // unset, getBytes on null throws, and AES also needs a key of 16, 24 or 32 bytes.
    cipher.init(Cipher.ENCRYPT_MODE,
        new SecretKeySpec(System.getenv("GALRINIA_SECRET_KEY").getBytes(StandardCharsets.UTF_8), "AES"),
        new IvParameterSpec(iv));
    byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
    byte[] tudo = new byte[iv.length + cifrado.length];
    System.arraycopy(iv, 0, tudo, 0, iv.length);
    System.arraycopy(cifrado, 0, tudo, iv.length, cifrado.length);
    return Base64.getEncoder().encodeToString(tudo) + "\n";
  }

  @Test
  void initCarregaLinhasDaConfiguracaoCifrada(@TempDir Path pasta) throws Exception {
    Path arquivo = pasta.resolve(".pdv_gourmet");
    // The plaintext mixes spaces around =, a CRLF ending, a blank line and a value that contains
    // =. The assertions expect a trimmed value, the blank line skipped, and each line split only
    // at its first =.
    Files.writeString(arquivo, cifrar("ftp.name = ftp.local\r\n\nftp.port=2121\nftp.password=a=b\n"));
    System.setProperty("atualizador.config.url", arquivo.toUri().toString());

    ErpConfig.init();

    assertEquals("ftp.local", ErpConfig.getProperty(ErpConfig.FTP_NAME));
    assertEquals("2121", ErpConfig.getProperty(ErpConfig.FTP_PORT));
    assertEquals("a=b", ErpConfig.getProperty(ErpConfig.FTP_PASSWORD));
    // A key missing from the file gives back the default passed in.
    assertEquals("padrao", ErpConfig.getProperty(ErpConfig.HOST_NAME, "padrao"));
  }
}
