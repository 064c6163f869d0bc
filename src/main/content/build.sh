#!/usr/bin/env bash
# Makes the bundled sample content (archives and SQLite files) from the readable sources beside
# this script, into the folder given as $1. Called by the build before aapt packs the assets.
#
# Sources: app/<app package>/ and events/<identifier>/<event package>/, each package a folder with
# its config.json and files; placeholders.txt names the images the build makes; each event's
# android_data/database.sql is turned into database.sqlite by build_databases.
# Output, in the layout EventsManager and PackageManager unpack:
#   android_app_content.tar     android_app_content/<app package>/config.json, ...
#                               (unpacked into <storage>/config)
#   android_events_content.tar  android_events_content/<identifier>.tar
#                               (unpacked into <storage>/content, the folder's files moved up)
#     <identifier>.tar          <identifier>/<event package>.tar, one per package
#       <event package>.tar     <event package>/config.json, ... (unpacked in <identifier>/)
set -euo pipefail
export LC_ALL=C

here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)

# Sorted names, fixed times, owners and modes: the same sources give the same archives. Directory
# entries come before their files, as FileUtils.unTar needs (it creates no parent folders).
tar_flags=(--format=ustar --blocking-factor=1 --sort=name --mtime=@"${SOURCE_DATE_EPOCH:-0}" --owner=0 --group=0
    --numeric-owner --mode=u+rwX,go+rX,go-w --exclude='.*')

# pack ARCHIVE DIR NAME: ARCHIVE holds NAME/ and everything below it, taken from DIR/NAME.
pack() {
    tar "${tar_flags[@]}" -C "$2" -cf "$1" "$3"
}

# --- sample event databases -------------------------------------------------------------------
# build_databases SRC_EVENTS_DIR WORK_DIR: for every SRC_EVENTS_DIR/<identifier>/android_data/
# database.sql writes WORK_DIR/<identifier>/android_data/database.sqlite, the file that the
# event's DataConfiguration names and provider.MultiEventContentProvider opens. WORK_DIR may be
# SRC_EVENTS_DIR itself. Called with one folder (build_databases STAGE, as main does), it works in
# place on STAGE/events. Needs Debian's sqlite3; any SQL error stops the build.
build_databases() {
    local src_events=$1 work_events=${2:-}
    if [ -z "$work_events" ]; then
        if [ -d "$src_events/events" ]; then
            src_events=$src_events/events
        fi
        work_events=$src_events
    fi
    if ! command -v sqlite3 >/dev/null 2>&1; then
        echo "build.sh: sqlite3 is missing (apt-get install -y sqlite3)" >&2
        return 1
    fi

    local sql identifier target
    for sql in "$src_events"/*/android_data/database.sql; do
        [ -f "$sql" ] || continue
        identifier=$(basename "$(dirname "$(dirname "$sql")")")
        target=$work_events/$identifier/android_data/database.sqlite
        mkdir -p "$(dirname "$target")"
        rm -f "$target" "$target.tmp"
        if ! sqlite3 -bail "$target.tmp" < "$sql"; then
            rm -f "$target.tmp"
            echo "build.sh: $identifier/android_data/database.sql failed" >&2
            return 1
        fi
        mv -f "$target.tmp" "$target"
    done
}
# -----------------------------------------------------------------------------------------------

main() {
    local out=$1
    mkdir -p "$out"
    work=$(mktemp -d)
    trap 'rm -rf "$work"' EXIT

    local stage=$work/stage
    mkdir -p "$stage"
    cp -R "$here/app" "$here/events" "$stage/"

    # Every JSON file is checked, then written again with non-ASCII characters as \u escapes, so
    # the app reads the same text whatever default charset its runtime has.
    python3 - "$stage" <<'PY'
import json, os, sys
for folder, _, names in os.walk(sys.argv[1]):
    for name in sorted(names):
        if name.endswith(".json"):
            path = os.path.join(folder, name)
            try:
                data = json.load(open(path, encoding="utf-8"))
            except ValueError as e:
                sys.exit("build.sh: %s: %s" % (os.path.relpath(path, sys.argv[1]), e))
            with open(path, "w", encoding="ascii") as f:
                f.write(json.dumps(data, indent=4, ensure_ascii=True) + "\n")
PY

    python3 "$here/placeholders.py" "$here/placeholders.txt" "$stage" "$here/../res/drawable"

    if declare -F build_databases >/dev/null; then
        build_databases "$stage"
    else
        echo "build.sh: build_databases is not defined yet; events are packed without database.sqlite" >&2
    fi
    find "$stage" -name '*.sql' -delete
    local event_dir
    for event_dir in "$stage"/events/*/; do
        if [ ! -f "$event_dir/android_data/database.sqlite" ]; then
            echo "build.sh: warning: no android_data/database.sqlite for event $(basename "$event_dir")" >&2
        fi
    done

    # App content: android_app_content/<package>/...
    mkdir -p "$work/app/android_app_content"
    cp -R "$stage/app/." "$work/app/android_app_content/"
    pack "$work/android_app_content.tar" "$work/app" android_app_content

    # Events: one archive per event, holding one archive per package.
    mkdir -p "$work/events/android_events_content" "$work/event"
    local identifier package_dir
    for event_dir in "$stage"/events/*/; do
        identifier=$(basename "$event_dir")
        mkdir -p "$work/event/$identifier"
        for package_dir in "$event_dir"*/; do
            pack "$work/event/$identifier/$(basename "$package_dir").tar" "$event_dir" "$(basename "$package_dir")"
        done
        pack "$work/events/android_events_content/$identifier.tar" "$work/event" "$identifier"
    done
    pack "$work/android_events_content.tar" "$work/events" android_events_content

    mv -f "$work/android_app_content.tar" "$work/android_events_content.tar" "$out/"
}

main "$@"
