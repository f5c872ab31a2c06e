#!/usr/bin/env bash
# Stand-in del servidor de actualizaciones (el real es del fabricante y no se alcanza desde aquí).
# Copia el updater de target/ a server/self/ y sirve server/ en http://127.0.0.1:8000/ (tras mvn package).
set -e
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/server/self"
cp "$dir"/../target/acme-mods-updater-*.jar "$dir/server/self/"
exec python3 -m http.server 8000 --bind 127.0.0.1 --directory "$dir/server"
