#!/usr/bin/env bash
# The start: builds the app, starts the backend, and runs the app in its host (Robolectric):
# MainActivity is launched as the launcher would, the screen it ends on is written to
# target/start.png and its texts are printed.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-deps.sh
bash scripts/backend-start.sh
trap 'bash scripts/backend-stop.sh' EXIT
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
