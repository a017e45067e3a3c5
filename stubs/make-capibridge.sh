#!/bin/bash
# Builds the stand-in for the Windows certificate store library (stubs/capibridge.c) with gcc and
# the JDK's JNI headers into the file OUT (any name, e.g. .../capibridge.dll):
#   make-capibridge.sh OUT
set -e
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$(dirname "$1")"
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$1" "$(dirname "$0")/capibridge.c"
