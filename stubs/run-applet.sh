#!/bin/bash
# Runs the applet in the browser stand-in (stubs/java/stubs/AppletHost.java): the arguments are
# the page's applet parameters as name=value; method calls are read from standard input.
# Needs `mvn -q -DskipTests package` once. Starts Xvfb when no DISPLAY is set.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:${XVFB_DISPLAY:-91}
  if ! xdpyinfo >/dev/null 2>&1; then
    Xvfb "$DISPLAY" -screen 0 1024x768x24 >/dev/null 2>&1 &
    XVFB_PID=$!
    trap 'kill $XVFB_PID 2>/dev/null' EXIT
    sleep 1
  fi
fi
MODULES=java.se,jdk.crypto.cryptoki,jdk.crypto.ec,jdk.charsets,jdk.localedata,jdk.unsupported,jdk.httpserver
java --limit-modules $MODULES --add-modules jdk.crypto.cryptoki \
  --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  $JAVA_OPTS -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" stubs.AppletHost "$@"
