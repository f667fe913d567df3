#!/bin/sh
# Compile the main sources only (no tests, Maven offline) and print just the Kotlin errors,
# once each, as src/...kt:line:col message, then their count. Full log: target/compile.log.
# On a machine whose ~/.m2 lacks the plugins yet, run it as: MVN_OFFLINE= build/kt-errors.sh
cd "$(dirname "$0")/.." || exit 2
mkdir -p target
mvn -B ${MVN_OFFLINE--o} compile > target/compile.log 2>&1; rc=$?
grep '^\[ERROR\] file://' target/compile.log | awk '!s[$0]++' | sed "s|^\[ERROR\] file://$PWD/||"
n=$(grep '^\[ERROR\] file://' target/compile.log | sort -u | wc -l)
if [ "$rc" -ne 0 ] && [ "$n" -eq 0 ]; then tail -n 30 target/compile.log; fi
echo "kotlin errors: $n (mvn exit $rc)"
exit $rc
