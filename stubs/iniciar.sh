#!/usr/bin/env bash
# Inicia o atualizador contra os stand-ins (stubs/servidor): monta um site numa pasta temporária,
# sobe o ServidorAtualizacoes (HTTP + FTP em 127.0.0.1) e roda target/atualizador.jar numa pasta
# de trabalho temporária. Os argumentos vão para o atualizador, ex.: stubs/iniciar.sh restart
set -euo pipefail
RAIZ=$(cd "$(dirname "$0")/.." && pwd)
PORTA_HTTP=${PORTA_HTTP:-18080}
PORTA_FTP=${PORTA_FTP:-2121}
export GALRINIA_SECRET_KEY=${GALRINIA_SECRET_KEY:-chave-local-1234}

cd "$RAIZ"
if [ ! -f target/atualizador.jar ] || [ ! -f target/test-classes/servidor/SistemaFalso.class ]; then
  mvn -q -B package -DskipTests
fi
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

TEMP=$(mktemp -d)
SITE=$TEMP/site
PASTA=$SITE/sistema/Pdv_Gourmet
TRABALHO=$TEMP/trabalho
mkdir -p "$PASTA/Dependencias" "$SITE/repos/example-user/atualizador-pdv_gourmet/releases" "$TEMP/conteudo" "$TRABALHO/lib"

# configuração cifrada no formato do AesCipher: Base64(IV + AES/CBC/PKCS5Padding)
hex() { od -An -tx1 | tr -d ' \n'; }
openssl rand 16 > "$TEMP/iv"
printf 'ftp.name=127.0.0.1\nftp.port=%s\nftp.user=atualizador\nftp.password=senha-local\n' "$PORTA_FTP" \
  | openssl enc -aes-$((${#GALRINIA_SECRET_KEY} * 8))-cbc -K "$(printf %s "$GALRINIA_SECRET_KEY" | hex)" -iv "$(hex < "$TEMP/iv")" > "$TEMP/cifrado"
cat "$TEMP/iv" "$TEMP/cifrado" | base64 -w0 > "$PASTA/.pdv_gourmet"

echo "Relatório de vendas" > "$TEMP/conteudo/Vendas.jasper"
jar --create --no-manifest --file "$PASTA/Relatorios.zip" -C "$TEMP/conteudo" Vendas.jasper
for dep in dependencia-a dependencia-b; do
  echo "$dep" > "$TEMP/conteudo/$dep.txt"
  jar --create --file "$PASTA/Dependencias/$dep.jar" -C "$TEMP/conteudo" "$dep.txt"
done
jar --create --file "$TEMP/conteudo/pdv_gourmet.exe" --main-class servidor.SistemaFalso -C target/test-classes servidor/SistemaFalso.class
jar --create --no-manifest --file "$PASTA/pdv_gourmet.zip" -C "$TEMP/conteudo" pdv_gourmet.exe
echo '{"tag_name": "v1.0"}' > "$SITE/repos/example-user/atualizador-pdv_gourmet/releases/latest"
echo obsoleta > "$TRABALHO/lib/obsoleta.jar"

java -cp "target/test-classes:$(cat target/classpath.txt)" servidor.ServidorAtualizacoes \
  "$SITE" "$PORTA_HTTP" "$PORTA_FTP" atualizador senha-local &
SERVIDOR=$!
trap 'kill $SERVIDOR 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORTA_FTP") 2>/dev/null && break
  sleep 0.2
done

URL=http://127.0.0.1:$PORTA_HTTP
(cd "$TRABALHO" && java -Datualizador.config.url="$URL/sistema/Pdv_Gourmet/.pdv_gourmet" \
  -Datualizador.zip.url="$URL/sistema/Pdv_Gourmet/" -Datualizador.github.url="$URL/" \
  -jar "$RAIZ/target/atualizador.jar" "$@") || true
sleep 2 # o sistema reaberto com restart grava o seu arquivo

echo "== pasta de trabalho: $TRABALHO"
(cd "$TRABALHO" && find . -type f | sort && cat pdv_gourmet.properties)
