#!/usr/bin/env bash
# The Instagram library's example: prints the requests TokenAdapter, TagsAdapter, LikesAdapter and
# CommentsAdapter build (method, URL, form fields) without sending them, since Instagram's servers
# can't be reached here. Runs src/test/java/com/dranorel/instagram/android/InstagramExample.java,
# which normal test runs skip. Needs no backend.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-deps.sh
mvn -B test -Dtest=InstagramExample -Dsurefire.failIfNoSpecifiedTests=false
