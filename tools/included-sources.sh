#!/usr/bin/env bash
# Copies src/main/java to $BUILD_DIR/included-src, less the files listed in tools/build-excluded.txt
# (paths under src/main/java, one a line; '#' starts a comment): kotlinc compiles that copy.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${BUILD_DIR:-target}"
rm -rf "$T/included-src"; mkdir -p "$T/included-src"
cp -r src/main/java/. "$T/included-src/"
[ -n "${BUILD_ALL:-}" ] && exit 0
sed -e 's/#.*//' -e 's/[[:space:]]*$//' tools/build-excluded.txt | while IFS= read -r f; do
  if [ -n "$f" ]; then rm -f "$T/included-src/$f"; fi
done
