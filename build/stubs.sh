#!/usr/bin/env bash
# Runs in Maven's compile phase (pom.xml, exec-maven-plugin execution "stubs").
# Builds the stand-ins of stubs/ from source with gcc:
#   stubs/proxy/liboperaproxy.c -> <out>/bin/liboperaproxy.so  (an executable, as the app runs it)
#   stubs/tunnel/native-lib.c   -> <out>/lib/libnative-lib.so  (the JNI library ProxyVpnService loads)
# Usage: stubs.sh <stubs dir> <out dir>
set -euo pipefail
src=$1
out=$2
mkdir -p "$out/bin" "$out/lib"
gcc -O2 -Wall -pthread -o "$out/bin/liboperaproxy.so" "$src/proxy/liboperaproxy.c"
gcc -O2 -Wall -shared -fPIC -pthread -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/lib/libnative-lib.so" "$src/tunnel/native-lib.c"
