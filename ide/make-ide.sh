#!/bin/bash
# Turns ide/target/repository (built by `mvn verify`, all bundles from Maven Central) into a runnable
# Eclipse IDE workbench: ide/plugins + ide/configuration/config.ini. Start it with ide/run-ide.sh.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
REPO=$HERE/target/repository/plugins
M2=${M2:-$HOME/.m2/repository}
case "$(uname -m)" in x86_64) ARCH=x86_64;; aarch64|arm64) ARCH=aarch64;; esac
rm -rf "$HERE/plugins" "$HERE/configuration" "$HERE/workspace"; mkdir -p "$HERE/plugins" "$HERE/configuration"
cp "$REPO"/*.jar "$HERE/plugins/"
cp "$M2"/org/eclipse/platform/org.eclipse.swt.gtk.linux.$ARCH/3.132.0/*.jar "$HERE/plugins/"
[ -n "$(ls "$HERE"/plugins/org.eclipse.osgi_* 2>/dev/null)" ] || cp "$M2"/org/eclipse/platform/org.eclipse.osgi/3.24.0/*.jar "$HERE/plugins/"
fw=$(cd "$HERE/plugins" && ls org.eclipse.osgi[_-]3*.jar | head -1)
launcher=$(cd "$HERE/plugins" && ls org.eclipse.equinox.launcher*.jar | head -1)
bundles=$(cd "$HERE/plugins" && ls *.jar | grep -v -e "^$fw\$" -e "^$launcher\$" | while read -r b; do
  case "$b" in
    org.apache.felix.scr*|org.eclipse.equinox.common*|org.eclipse.equinox.event*) echo "reference:file:$b@2:start";;
    org.eclipse.core.runtime_*) echo "reference:file:$b@start";;
    *) echo "reference:file:$b";;
  esac; done | paste -sd,)
cat > "$HERE/configuration/config.ini" <<INI
osgi.framework=file:$HERE/plugins/$fw
osgi.syspath=$HERE/plugins
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
cp "$HERE/plugins/$launcher" "$HERE/launcher.jar"
echo "plugins: $(ls "$HERE/plugins" | wc -l)"
