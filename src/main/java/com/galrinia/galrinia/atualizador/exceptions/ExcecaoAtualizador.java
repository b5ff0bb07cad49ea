/*
 * Checked exception whose message joins the given text and the cause's full stack trace.
 */
package com.galrinia.galrinia.atualizador.exceptions;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExcecaoAtualizador extends Exception {
  
  public ExcecaoAtualizador(String str, Exception ex) {
    super( str + "\n" + ExceptionUtils.getStackTrace(ex));
  }
}
