/*
 * Static BigDecimal helpers for percentages, profit margins and sale prices, all working in units
 * of one hundred.
 */
package com.galrinia.galrinia.atualizador.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class CalcUtil {

  private static final BigDecimal CEM = new BigDecimal("100.00");

  public static BigDecimal getValor(BigDecimal percentual, BigDecimal valor) {
    // A negative input yields zero; percentual 15 and valor 200 give 0.15 times 200, that is
    // 30.00.
    if (percentual.compareTo(BigDecimal.ZERO) == -1
        || valor.compareTo(BigDecimal.ZERO) == -1) {
      return BigDecimal.ZERO;
    }
    return percentual.divide(CEM, MathContext.DECIMAL32).multiply(valor);
  }
  
  
  public static BigDecimal getPercentual(BigDecimal valor, BigDecimal valor2) {
    // Divides at seven significant digits, then scales to percent; valor 1 and valor2 4 give
    // 25.0000.
    return valor.divide(valor2, MathContext.DECIMAL32).multiply(CEM);
  }

  public static BigDecimal getMargemLucro(BigDecimal venda, BigDecimal custo) {
    if (venda.compareTo(BigDecimal.ZERO) > 0
        && custo.compareTo(BigDecimal.ZERO) > 0) {
      // Markup over cost in percent: venda 150 and custo 100 give 15000.00 / 100 - 100.00, that is
      // 50.00.
      return venda.multiply(CEM)
          .divide(custo, MathContext.DECIMAL32).subtract(CEM);
    } else {
      return BigDecimal.ZERO;
    }
  }

  public static BigDecimal getValorVenda(BigDecimal custo, BigDecimal margem) {
    // Inverse of getMargemLucro: custo 100 and margem 50 give 5000 / 100 + 100, that is 150.
    return custo.multiply(margem)                 // CUSTO * MARGEM
        .divide(CEM, MathContext.DECIMAL32)       // DIVIDIDO POR CEM
        .add(custo);                              // MAIS O CUSTO 
  }
  
  public static BigDecimal getPorcentagemBigDecimal(BigDecimal valorAtual, BigDecimal valorTotal) {
    if (valorTotal.compareTo(BigDecimal.ZERO) <= 0) {
      return BigDecimal.ZERO;
    }
    // The quotient keeps the scale of valorAtual times 100.00, so 1 of 3 gives 33.33, rounded
    // half-down.
    return valorAtual.multiply(CEM).divide(valorTotal, RoundingMode.HALF_DOWN);
  }

  public static String getPorcentagem(BigDecimal valorAtual, BigDecimal valorTotal) {
    BigDecimal x = getPorcentagemBigDecimal(valorAtual, valorTotal);
    // Grouped with no decimals, so 33.33 becomes "33%".
    return new DecimalFormat("#,##0").format(x) + "%";
  }
}
