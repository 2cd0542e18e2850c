#!/usr/bin/env bash
# Copies src/main/java to target/included-src, less the files listed in tools/build-excluded.txt
# (paths under src/main/java, one a line; '#' starts a comment): kotlinc compiles that copy.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/included-src; mkdir -p target/included-src
cp -r src/main/java/. target/included-src/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' tools/build-excluded.txt | while IFS= read -r f; do
  if [ -n "$f" ]; then rm -f "target/included-src/$f"; fi
done
