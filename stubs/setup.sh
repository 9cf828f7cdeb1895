#!/usr/bin/env bash
# Lays out stubs/pipeline, the folder that PIPELINE_BASE_PATH points at and PATH reaches: the
# FastqIntersect.jar stand-in built from stubs/FastqIntersect.java, a link to the STAR that Debian's
# rna-star installs, and a link to the platanus_internal_trim stand-in.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dest="$here/pipeline"
mkdir -p "$dest"
classes=$(mktemp -d)
javac -d "$classes" "$here/FastqIntersect.java"
jar --create --file "$dest/FastqIntersect.jar" --main-class FastqIntersect -C "$classes" .
rm -rf "$classes"
ln -sf "$(command -v STAR)" "$dest/STAR"
chmod +x "$here/platanus_internal_trim"
ln -sf "$here/platanus_internal_trim" "$dest/platanus_internal_trim"
echo "export PIPELINE_BASE_PATH=$dest/"
echo "export PATH=$dest:\$PATH"
