#!/bin/bash
# Local WebDAV server for the sync tests: Debian's apache2-bin (mod_dav, mod_dav_fs) with basic auth
# (htpasswd from apache2-utils) on 127.0.0.1.
# Usage: webdav.sh start|stop|url
#   start  stops a previous one, lays a fresh dav folder holding an empty 竹简笔记/, waits until the server
#          answers and prints the DAV URL (ending in "/") on stdout
# Env: WEBDAV_PORT (8765), WEBDAV_USER (roughtyper), WEBDAV_PASSWORD (secret), WEBDAV_DIR (/tmp/roughtyper-webdav)
set -euo pipefail

PORT=${WEBDAV_PORT:-8765}
DAV_USER=${WEBDAV_USER:-roughtyper}
DAV_PASSWORD=${WEBDAV_PASSWORD:-secret}
W=${WEBDAV_DIR:-/tmp/roughtyper-webdav}
URL="http://127.0.0.1:$PORT/dav/"
MODS=/usr/lib/apache2/modules

stop() {
    [ -f "$W/apache.pid" ] || return 0
    local pid
    pid=$(cat "$W/apache.pid")
    if kill -TERM "$pid" 2>/dev/null; then
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$W/apache.pid"
}

start() {
    if [ ! -x /usr/sbin/apache2 ] || ! command -v htpasswd >/dev/null || ! command -v curl >/dev/null; then
        { apt-get update -qq && apt-get install -y -qq apache2-bin apache2-utils curl; } >&2
    fi
    stop
    rm -rf "$W"
    mkdir -p "$W/root/dav/竹简笔记" "$W/lock" "$W/logs" "$W/run"
    htpasswd -cbB "$W/htpasswd" "$DAV_USER" "$DAV_PASSWORD" 2>/dev/null
    local user_line=""
    if [ "$(id -u)" = 0 ]; then
        chown -R www-data:www-data "$W/root/dav" "$W/lock"
        user_line="User www-data
Group www-data"
    fi
    cat > "$W/apache.conf" <<CONF
ServerRoot "$W"
ServerName 127.0.0.1
Listen 127.0.0.1:$PORT
PidFile "$W/run/httpd.pid"
DefaultRuntimeDir "$W/run"
Mutex file:$W/run default
ErrorLog "$W/logs/error.log"
LogFormat "%h %u \"%r\" %>s %b" common
CustomLog "$W/logs/access.log" common
$user_line
LoadModule mpm_event_module $MODS/mod_mpm_event.so
LoadModule authn_core_module $MODS/mod_authn_core.so
LoadModule authn_file_module $MODS/mod_authn_file.so
LoadModule authz_core_module $MODS/mod_authz_core.so
LoadModule authz_user_module $MODS/mod_authz_user.so
LoadModule auth_basic_module $MODS/mod_auth_basic.so
LoadModule dir_module $MODS/mod_dir.so
LoadModule autoindex_module $MODS/mod_autoindex.so
LoadModule dav_module $MODS/mod_dav.so
LoadModule dav_fs_module $MODS/mod_dav_fs.so
DocumentRoot "$W/root"
DavLockDB "$W/lock/DavLockDB"
<Directory "$W/root">
    Require all denied
</Directory>
<Directory "$W/root/dav">
    Dav On
    Options Indexes
    DirectorySlash Off
    AuthType Basic
    AuthName "WebDAV"
    AuthUserFile "$W/htpasswd"
    Require valid-user
</Directory>
CONF
    if [ "$(curl -s -o /dev/null -w '%{http_code}' "$URL")" != 000 ]; then
        echo "webdav: port $PORT is taken" >&2; exit 1
    fi
    /usr/sbin/apache2 -f "$W/apache.conf" -D FOREGROUND </dev/null >>"$W/logs/stdout.log" 2>&1 &
    local pid=$!
    echo "$pid" > "$W/apache.pid"
    for _ in $(seq 100); do
        if ! kill -0 "$pid" 2>/dev/null; then
            echo "webdav: apache exited" >&2; cat "$W/logs/stdout.log" "$W/logs/error.log" >&2 2>/dev/null || true
            rm -f "$W/apache.pid"; exit 1
        fi
        if [ "$(curl -s -o /dev/null -w '%{http_code}' "$URL")" != 000 ]; then
            echo "$URL"
            return 0
        fi
        sleep 0.1
    done
    echo "webdav: no answer on $URL" >&2; stop; exit 1
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    url) echo "$URL" ;;
    *) echo "usage: $0 start|stop|url" >&2; exit 2 ;;
esac
