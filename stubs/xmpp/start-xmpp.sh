#!/usr/bin/env bash
# Starts the XMPP server stand-in (Debian's ejabberd, see ejabberd.yml beside this file) on this
# machine: start-xmpp.sh DIR C2S_PORT API_PORT. Everything it keeps goes to DIR (configuration,
# certificate, database, log): a certificate for 127.0.0.1 made here with openssl, and
# DIR/truststore.p12 (password "changeit") holding it, which the app's connection trusts when
# given as javax.net.ssl.trustStore. Runs as the user ejabberd when started by root. Returns once
# both ports answer; the server's process id is in DIR/ejabberd.pid.
set -euo pipefail
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
C2S_PORT=$2
API_PORT=$3
HERE=$(cd "$(dirname "$0")" && pwd)

ERL_LIBS=$(sed -n "s/^ERL_LIBS='\(.*\)'/\1/p" /usr/sbin/ejabberdctl)
[ -n "$ERL_LIBS" ] || { echo "ejabberd is not installed (apt-get install ejabberd)" >&2; exit 3; }

if [ ! -f "$DIR/server.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=127.0.0.1" \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
    cat "$DIR/cert.pem" "$DIR/key.pem" > "$DIR/server.pem"
    rm -f "$DIR/truststore.p12"
    keytool -importcert -noprompt -alias xmpp-stand-in -file "$DIR/cert.pem" \
        -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
sed -e "s|@DIR@|$DIR|g" -e "s|@C2S_PORT@|$C2S_PORT|g" -e "s|@API_PORT@|$API_PORT|g" \
    "$HERE/ejabberd.yml" > "$DIR/ejabberd.yml"
mkdir -p "$DIR/database"

RUN=()
if [ "$(id -u)" = 0 ]; then
    chown -R ejabberd "$DIR"
    chmod 600 "$DIR/server.pem" "$DIR/key.pem"
    RUN=(setpriv --reuid=ejabberd --regid=ejabberd --init-groups --)
fi
cd "$DIR"
env HOME="$DIR" ERL_LIBS="$ERL_LIBS" EJABBERD_CONFIG_PATH="$DIR/ejabberd.yml" \
    EJABBERD_LOG_PATH="$DIR/ejabberd.log" ERL_CRASH_DUMP="$DIR/erl_crash.dump" \
    "${RUN[@]}" erl -noinput -noshell +K true -mnesia dir "\"$DIR/database\"" -s ejabberd \
    > "$DIR/console.log" 2>&1 &
echo $! > "$DIR/ejabberd.pid"

for i in $(seq 1 300); do
    if (exec 3<>/dev/tcp/127.0.0.1/"$C2S_PORT") 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/"$API_PORT") 2>/dev/null; then
        exit 0
    fi
    kill -0 "$(cat "$DIR/ejabberd.pid")" 2>/dev/null || { echo "ejabberd ended:" >&2; tail -20 "$DIR/console.log" "$DIR/ejabberd.log" >&2 2>/dev/null; exit 4; }
    sleep 0.1
done
echo "ejabberd did not open its ports in 30 s" >&2
exit 5
