#!/bin/sh
# Stands in for the build of the Prism installer (see README): makes a self-extracting installer
# that lays a copy of a stand-in install at $PROGRAM_FILES/evroto/prism when it runs.
# usage: make-installer.sh <install dir, e.g. stubs/prism> <installer file>
set -e
{
  cat <<'EOS'
#!/bin/sh
# Stands in for the Prism installer: "<installer> -i silent ..." unpacks the install it carries
# at $PROGRAM_FILES/evroto/prism.
set -e
target="${PROGRAM_FILES:?PROGRAM_FILES is not set}/evroto/prism"
mkdir -p "$target"
line=$(awk '/^__PAYLOAD__$/ { print NR + 1; exit }' "$0")
tail -n +"$line" "$0" | tar -xzf - -C "$target"
exit 0
__PAYLOAD__
EOS
  tar -czf - -C "$1" .
} > "$2"
chmod +x "$2"
