#!/usr/bin/env bash
# Starts the app as a user would on this machine: the API stand-in on 127.0.0.1, then MainActivity
# under Robolectric. Usage: build/start.sh ["shared link text"]. Prints the screen's texts, and
# writes target/screen.png on x86_64 (Robolectric's native graphics has no Arm build).
set -euo pipefail
cd "$(dirname "$0")/.."
extra=""
if [ "$(uname -m)" = x86_64 ]; then extra="-Drobolectric.graphicsMode=NATIVE"; fi
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  "-DsharedText=${1:-}" "-Drobolectric.extra=$extra" "-Dscreenshot=$PWD/target/screen.png"
