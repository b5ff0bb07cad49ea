/*
 * Checks that ErpProp creates pdv_gourmet.properties in the working directory with the atualizado
 * flag set to false, and that setProp writes through to disk so a new ErpProp reads the saved
 * value.
 */
package com.galrinia.galrinia.atualizador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ErpPropTest {

  private static String lerArquivo(File arquivo) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(arquivo)) {
      properties.load(reader);
    }
    return properties.getProperty(ErpProp.GALRINIA_ATUALIZADO);
  }

  @Test
  void criaArquivoComAtualizadoFalseESalvaAlteracoes() throws Exception {
    // The path is relative, so it resolves against the JVM's working directory.
    File arquivo = new File("pdv_gourmet.properties");
    // The file is deleted first so that the constructor has to create it.
    arquivo.delete();

    ErpProp prop = new ErpProp();
    assertEquals("false", lerArquivo(arquivo));

    prop.setProp(ErpProp.GALRINIA_ATUALIZADO, "true");
    assertEquals("true", lerArquivo(arquivo));
    assertEquals("true", new ErpProp().prop().getString(ErpProp.GALRINIA_ATUALIZADO));
  }
}
