#!/usr/bin/env bash
# The start: builds the app, starts the backend, and runs the app in its host (Robolectric):
# MainActivity is launched as the launcher would, the screen it ends on is written to
# target/start.png and its texts are printed.
#   bash scripts/start.sh [--email ADDRESS --password PASSWORD] [--contacts "Name|phone;Name|phone"]
# signs that user in first (signing it up when new) and puts those contacts into the phone's
# contacts provider, then shows the contacts tab.
set -euo pipefail
cd "$(dirname "$0")/.."
props=()
while [ $# -gt 0 ]; do
  case "$1" in
    --email) props+=("-Dstart.email=$2"); shift 2 ;;
    --password) props+=("-Dstart.password=$2"); shift 2 ;;
    --contacts) props+=("-Dstart.contacts=$2"); shift 2 ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
done
bash scripts/install-deps.sh
bash scripts/backend-start.sh
trap 'bash scripts/backend-stop.sh' EXIT
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false ${props[@]+"${props[@]}"}
