#!/bin/bash
# Makes a SoftHSM2 token (a real PKCS#11 token: Debian softhsm2, module
# /usr/lib/softhsm/libsofthsm2.so) holding the key and certificate of a PKCS#12 file (password
# "secret") under one CKA_ID, with OpenSC's pkcs11-tool:
#   make-token.sh DIR P12 [PIN]        (PIN defaults to 1234)
# DIR/softhsm2.conf keeps the token in DIR/tokens; the applet's JVM needs SOFTHSM2_CONF set to it.
set -e
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
PIN=${3:-1234}
MODULE=/usr/lib/softhsm/libsofthsm2.so
export SOFTHSM2_CONF=$DIR/softhsm2.conf
rm -rf "$DIR/tokens"
mkdir "$DIR/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label test --pin "$PIN" --so-pin 12345678 >/dev/null
openssl pkcs12 -in "$2" -passin pass:secret -nocerts -nodes | openssl pkcs8 -topk8 -nocrypt -outform DER -out "$DIR/key.der"
openssl pkcs12 -in "$2" -passin pass:secret -clcerts -nokeys | openssl x509 -outform DER -out "$DIR/cert.der"
pkcs11-tool --module $MODULE --login --pin "$PIN" --write-object "$DIR/key.der" --type privkey --id 01 >/dev/null
pkcs11-tool --module $MODULE --login --pin "$PIN" --write-object "$DIR/cert.der" --type cert --id 01 >/dev/null
rm "$DIR/key.der" "$DIR/cert.der"
