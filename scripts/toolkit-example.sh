#!/usr/bin/env bash
# The toolkit example: builds the project and runs ToolkitExample under Robolectric, a caller's use
# of each br.com.evdalor.toolkit job, printing what each call gave. Needs no backend.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-deps.sh
mvn -B test -Dtest=ToolkitExample -Dsurefire.failIfNoSpecifiedTests=false
