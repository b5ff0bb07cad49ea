/*
 * Wraps the local file pdv_gourmet.properties through an Apache Commons Configuration builder with
 * auto-save, so each property change on its configuration is written back to the file. The
 * constructor creates the file when it is absent and seeds pdv_gourmet.updated with false. prop
 * and setProp then read and change values through the same builder.
 */
package com.galrinia.galrinia.atualizador.util;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class ErpProp {

  final static Logger log = Logger.getLogger("ErpProp");

  public static final String GALRINIA_DEV = "pdv_gourmet.dev";
  public static final String GALRINIA_ATUALIZADO = "pdv_gourmet.updated";

  /**
   * Relative path, resolved against the process's working directory.
   */
  private File propertiesFile = new File("pdv_gourmet.properties");
  private Parameters params = new Parameters();
  private FileBasedConfigurationBuilder<FileBasedConfiguration> builder
          = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                  .configure(params.fileBased()
                          .setFile(propertiesFile));

  public ErpProp() {
    // With auto-save on, each change to the builder's configuration is saved to the file
    // immediately.
    builder.setAutoSave(true);

    if (!propertiesFile.exists()) {
      // Opening the stream creates the empty file the builder loads; the seed value set next is
      // then saved into it by auto-save.
      try (FileOutputStream fileOut = new FileOutputStream(propertiesFile);) {
        Configuration config = builder.getConfiguration();
        config.setProperty(ErpProp.GALRINIA_ATUALIZADO, "false");
      } catch (Exception ex) {
        log.error("Erro ao recriar arquivos de propriedades, motivo:");
        log.error(ExceptionUtils.getStackTrace(ex));
      }
    }
  }

  /**
   * Obter as propriedades do arquivo
   *
   * @return
   */
  public Configuration prop() {
    try {
      return builder.getConfiguration();
    } catch (ConfigurationException cex) {
      log.error("Erro ao setar propriedades, motivo:");
      log.error(ExceptionUtils.getStackTrace(cex));
      // Callers get null when the file cannot be loaded or parsed.
      return null;
    }
  }

  /**
   * Setar propriedades no arquivo
   *
   * @param prop
   * @param propValue
   */
  public void setProp(String prop, String propValue) {
    try {
      Configuration config = builder.getConfiguration();
      // Saved immediately through auto-save; load errors are only logged.
      config.setProperty(prop, propValue);
    } catch (ConfigurationException cex) {
      log.error("Erro ao setar propriedades, motivo:");
      log.error(ExceptionUtils.getStackTrace(cex));
    }
  }
}
