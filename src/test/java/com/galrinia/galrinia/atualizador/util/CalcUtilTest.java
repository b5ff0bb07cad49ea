/*
 * Checks CalcUtil's percentage, margin and sale-price helpers against hand-worked values;
 * assertValor compares with compareTo, so a scale difference such as 25 against 25.00 still
 * passes.
 */
package com.galrinia.galrinia.atualizador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CalcUtilTest {

  private static void assertValor(String esperado, BigDecimal valor) {
    assertEquals(0, new BigDecimal(esperado).compareTo(valor), "obtido " + valor);
  }

  private static BigDecimal bd(String valor) {
    return new BigDecimal(valor);
  }

  @Test
  void calculosComValoresPositivos() {
    // The expected 25 is 10% of 250, and the expected 20 is the share that 50 is of 250.
    assertValor("25", CalcUtil.getValor(bd("10"), bd("250")));
    assertValor("20", CalcUtil.getPercentual(bd("50"), bd("250")));
    assertValor("50", CalcUtil.getMargemLucro(bd("150"), bd("100")));
    assertValor("150", CalcUtil.getValorVenda(bd("100"), bd("50")));
    // 1 of 3 as a percentage is expected to four decimal places, 33.3333.
    assertValor("33.3333", CalcUtil.getPorcentagemBigDecimal(bd("1.00"), bd("3.00")));
  }

  @Test
  void valoresNegativosOuTotalZeroDaoZero() {
    assertValor("0", CalcUtil.getValor(bd("-1"), bd("250")));
    assertValor("0", CalcUtil.getValor(bd("10"), bd("-250")));
    assertValor("0", CalcUtil.getMargemLucro(bd("0"), bd("100")));
    assertValor("0", CalcUtil.getMargemLucro(bd("150"), bd("-1")));
    assertValor("0", CalcUtil.getPorcentagemBigDecimal(bd("5"), bd("0")));
    assertEquals("0%", CalcUtil.getPorcentagem(bd("5"), bd("-3")));
  }

  @Test
  void porcentagemFormatadaSemCasasDecimais() {
    // 1.5 of 3 is 50, formatted with a % sign and no decimals.
    assertEquals("50%", CalcUtil.getPorcentagem(bd("1.5"), bd("3")));
  }
}
