#!/usr/bin/env bash
# The start command: runs Loki under Robolectric, its host here, with the stand-in relay and TTS
# servers (stubs/servers) on loopback; each line of standard input is what the driver says.
# Usage: bash run/drive.sh < lines.txt
set -euo pipefail
cd "$(dirname "$0")/.."
input=$(mktemp)
trap 'rm -f "$input"' EXIT
cat > "$input"
# Robolectric notes each broadcast that no receiver of this run takes; those lines are left out.
mvn -q test -Dtest=LokiDrive -Dsurefire.failIfNoSpecifiedTests=false -Dloki.input="$input" 2>&1 | grep -v "Matching wrappers"
