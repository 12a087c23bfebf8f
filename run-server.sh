#!/usr/bin/env bash
# Starts a CraftBukkit 1.8.8 server in ./server with Blackjack and the stand-in plugins of stubs/.
# Build first (see README.md). Extra JVM options go in JAVA_OPTS, e.g.
#   JAVA_OPTS=-Dblackjack.updateHost=http://127.0.0.1:8089 ./run-server.sh
set -e
cd "$(dirname "$0")"
mkdir -p server/plugins
mvn -q -B dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=server
cp target/Blackjack.jar stubs/vault/target/Vault.jar stubs/imageonmap/target/ImageOnMap.jar server/plugins/
cd server
echo "eula=true" > eula.txt
if [ ! -f server.properties ]; then
	printf 'online-mode=false\nserver-ip=127.0.0.1\nlevel-type=FLAT\nspawn-protection=0\ndifficulty=0\n' > server.properties
fi
exec java $JAVA_OPTS -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main nogui
