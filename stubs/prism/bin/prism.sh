#!/bin/sh
# Stands in for the Prism launcher (see README, stubs/prism): "prism.sh run as" starts the
# application server's kernel, "prism.sh run ms" the media server; each runs until SIGTERM.
home=$(cd "$(dirname "$0")/.." && pwd)
case "$1 $2" in
  "run as") exec "${JAVA_HOME:-/usr}/bin/java" -Dkernel.home="$home" "$home/bin/Kernel.java" \
    org.tanukisoftware.wrapper.WrapperSimpleApp com.micromethod.sipmethod.server.Launcher -start ;;
  "run ms") exec "$home/bin/VCS" --product-name Prism --home "$home" ;;
  *) echo "usage: prism.sh run as|ms" >&2; exit 2 ;;
esac
