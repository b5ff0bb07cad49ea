package com.galrinia.galrinia.atualizador.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Última release do atualizador no github (apenas os campos usados)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Release {

  @JsonProperty("tag_name")
  private String tagName;

  public String getTagName() {
    return tagName;
  }
}
