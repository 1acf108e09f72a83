#!/usr/bin/env bash
set -euo pipefail
java=$1 lib=$2 plugin=$3 pkg=$4 res=$5 dest=$6 cp=$7
shift 7
srcs=()
for s in "$@"; do [ -d "$s" ] && srcs+=("$s"); done
[ ${#srcs[@]} -gt 0 ] || exit 0
out="$dest-kotlin"
rm -rf "$out"
mkdir -p "$out" "$dest"
"$java" -cp "$lib/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 1.8 \
  -Xskip-metadata-version-check \
  -Xplugin="$plugin" \
  -P "plugin:org.jetbrains.kotlin.android:package=$pkg,plugin:org.jetbrains.kotlin.android:variant=main;$res" \
  -classpath "$cp" -d "$out" "${srcs[@]}"
cp -r "$out/." "$dest/"
