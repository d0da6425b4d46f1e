#!/usr/bin/env bash
# Makes throw-away EAP test material with openssl in folder $1 (OCSP responder URL port $2, default 18888):
#   ca.pem/ca.key (test CA), server.p12 (password "peap-test", server certificate for PEAP/EAP-TLS),
#   <name>.pem/<name>.key client certificates: alice (SAN UPN alice), bob (CN bob), dave (CN dave, revoked),
#   erin (CN erin, serverAuth EKU only), mail (SAN e-mail and DNS), host (SAN DNS), carol (CN "Carol, Jr."),
#   crl.pem (dave revoked),
#   index.txt (for `openssl ocsp -index`).
# Nothing here belongs to a real system. By hand: bash make-certs.sh /tmp/eap 18888
set -euo pipefail
dir=$1
port=${2:-18888}
mkdir -p "$dir"
cd "$dir"
: > index.txt
echo 01 > crlnumber
cat > ca.cnf <<EOF
[ca]
default_ca = test
[test]
database = index.txt
crlnumber = crlnumber
default_md = sha256
default_crl_days = 30
EOF
q() { "$@" > /dev/null 2>&1 || { echo "failed: $*" >&2; "$@"; exit 1; }; }
q openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj "/CN=EAP Test CA" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign
# cert NAME SUBJECT EKU [SAN]
cert() {
  local ext="extendedKeyUsage=$3
authorityInfoAccess=OCSP;URI:http://127.0.0.1:$port"
  [ -n "${4:-}" ] && ext="$ext
subjectAltName=$4"
  q openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$2"
  q openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -out "$1.pem" -days 30 \
    -extfile <(echo "$ext")
  local serial
  serial=$(openssl x509 -in "$1.pem" -noout -serial | cut -d= -f2)
  printf 'V\t%s\t\t%s\tunknown\t%s\n' "$(date -u -d +30days +%y%m%d%H%M%SZ)" "$serial" "$2" >> index.txt
}
cert server "/CN=radius.test" serverAuth
q openssl pkcs12 -export -in server.pem -inkey server.key -certfile ca.pem -out server.p12 -passout pass:peap-test
cert alice "/CN=Alice Archer" clientAuth "otherName:1.3.6.1.4.1.311.20.2.3;UTF8:alice"
cert bob "/CN=bob" clientAuth
cert dave "/CN=dave" clientAuth
cert erin "/CN=erin" serverAuth
cert mail "/CN=Mail User" clientAuth "email:mail@example.test,DNS:mail.example.test"
cert host "/CN=Host" clientAuth "DNS:host.example.test"
cert carol "/CN=Carol, Jr." clientAuth
q openssl ca -config ca.cnf -keyfile ca.key -cert ca.pem -revoke dave.pem
q openssl ca -config ca.cnf -keyfile ca.key -cert ca.pem -gencrl -out crl.pem
