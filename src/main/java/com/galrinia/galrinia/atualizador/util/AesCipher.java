package com.galrinia.galrinia.atualizador.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodifica a configuração baixada: Base64 do IV (16 bytes) seguido do
 * texto cifrado em AES/CBC/PKCS5Padding, com a chave secreta em UTF-8.
 */
public class AesCipher {

  private static final int TAMANHO_IV = 16;
  private final String data;

  private AesCipher(String data) {
    this.data = data;
  }

  public static AesCipher decrypt(String key, String data) throws Exception {
    byte[] bytes = Base64.getDecoder().decode(data);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE,
        new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
        new IvParameterSpec(bytes, 0, TAMANHO_IV));
    byte[] texto = cipher.doFinal(bytes, TAMANHO_IV, bytes.length - TAMANHO_IV);
    return new AesCipher(new String(texto, StandardCharsets.UTF_8));
  }

  public String getData() {
    return data;
  }
}
