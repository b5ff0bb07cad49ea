/*
 * Stand-in do sistema atualizado (o pdv_gourmet.exe, um jar): ao ser aberto, só grava
 * sistema-reiniciado.txt na sua pasta de trabalho, para que o "restart" do atualizador se veja.
 */
package servidor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;

public class SistemaFalso {

  public static final String ARQUIVO = "sistema-reiniciado.txt";

  public static void main(String[] args) throws Exception {
    Files.writeString(Paths.get(ARQUIVO), "Sistema aberto em " + LocalDateTime.now() + "\n");
  }
}
