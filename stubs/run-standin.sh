#!/bin/sh
# Stand-in: starts the stand-in sign-in services (IdP REST API, CIAM RADIUS API, OIDC handler) of
# org.secureauth.standin.StandInServer on 127.0.0.1. Arguments are key=value settings, e.g. timeout=30 idpHttpPort=-1.
set -e
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$here/target/stubs-1.0.0.jar" ] || (cd "$here" && mvn -B -q install)
gson=$(ls "$HOME"/.m2/repository/com/google/code/gson/gson/*/gson-*.jar | sort -V | tail -1)
exec java -cp "$here/target/stubs-1.0.0.jar:$gson" org.secureauth.standin.StandInServer data="$here/users.json" "$@"
