#!/bin/bash
# Starts the three stand-in servers on free ports, runs the app against them under Robolectric
# (src/test/java/com/belbero/krammer/AppLauncher.java), prints the first screen it wrote to
# target/app-launcher.txt, then what the push server printed. The servers are stopped on exit.
#
#   bash stubs/start.sh
set -e
cd "$(dirname "$0")/.."
logs=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; rm -rf "$logs"' EXIT

# Starts stubs/$1.py on a free port and sets $url to the address it prints (its log may not
# exist yet on the first tries).
start() {
    python3 -u "stubs/$1.py" --port 0 > "$logs/$1.log" 2> "$logs/$1.err" &
    pids+=($!)
    for _ in $(seq 100); do
        url=$(sed -n 's/^listening on //p' "$logs/$1.log" 2>/dev/null || true)
        [ -n "$url" ] && return
        sleep 0.1
    done
    echo "$1 did not start:" >&2; cat "$logs/$1.err" >&2; exit 1
}
start portal_server; portal=$url
start maps_server; maps=$url
start push_server; push=$url
echo "Portal $portal, Google $maps, push server ${push}api/v1/"

rm -f target/app-launcher.txt
status=0
mvn -B -q -Dstyle.color=never test -Dtest=AppLauncher -Dkrammer.launcher=true -Dsurefire.failIfNoSpecifiedTests=false \
    -Dkrammer.apiUrl="$portal" -Dkrammer.mapsUrl="$maps" -Dkrammer.thumbnailUrl="$portal" -Dpnsm.apiUrl="${push}api/v1/" || status=$?

cat target/app-launcher.txt 2>/dev/null
echo "== The push server printed =="
cat "$logs/push_server.log"
exit $status
