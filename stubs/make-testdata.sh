#!/bin/bash
# Makes the test PKI that the tests and the README's tries use (nothing of it is checked in):
#   make-testdata.sh DIR BASEURL
# DIR/ca.cer                 the trusted CA (DER); DIR/rogue-ca.cer an untrusted one
# DIR/certs/<email>.cer      users' certificates (DER), where the webmail stand-in looks them up
# DIR/<user>.p12             each user's key and chain, password "secret" (alias = user name)
# DIR/crl/ca.crl             the CA's CRL (DER); its URL BASEURL/crl/ca.crl is each certificate's
#                            CRL distribution point. carol is revoked.
# Users: alice, bob, carol (revoked), erin (a second signing certificate of alice's address)
# from the CA; dave from the rogue CA. Each certificate carries its e-mail address and the key
# usages digitalSignature, nonRepudiation, keyEncipherment.
set -e
DIR=$1
BASE=${2:-http://127.0.0.1:8080}
mkdir -p "$DIR/certs" "$DIR/crl" "$DIR/ca"
cd "$DIR"
touch ca/index.txt
echo 1000 > ca/serial
cat > ca/openssl.cnf <<CNF
[ ca ]
default_ca = CA_default
[ CA_default ]
dir = $DIR/ca
database = \$dir/index.txt
serial = \$dir/serial
new_certs_dir = \$dir
default_md = sha256
default_days = 3650
default_crl_days = 3650
policy = policy_any
unique_subject = no
copy_extensions = none
[ policy_any ]
commonName = supplied
emailAddress = optional
[ req ]
distinguished_name = dn
[ dn ]
[ v3_ca ]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ v3_user ]
basicConstraints = CA:false
keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment
extendedKeyUsage = emailProtection
subjectAltName = email:\$ENV::EMAIL
crlDistributionPoints = URI:$BASE/crl/ca.crl
authorityKeyIdentifier = keyid
CNF
export EMAIL=none
for ca in ca rogue-ca; do
  openssl req -x509 -newkey rsa:2048 -nodes -keyout ca/$ca.key -out ca/$ca.pem -days 3650 \
    -subj "/O=Example Test/CN=$ca" -config ca/openssl.cnf -extensions v3_ca 2>/dev/null
  openssl x509 -in ca/$ca.pem -outform DER -out $ca.cer
done
user() {
  local name=$1 email=$2 ca=$3
  export EMAIL=$email
  openssl req -newkey rsa:2048 -nodes -keyout ca/$name.key -out ca/$name.csr \
    -subj "/CN=$name/emailAddress=$email" -config ca/openssl.cnf 2>/dev/null
  openssl ca -batch -config ca/openssl.cnf -extensions v3_user -cert ca/$ca.pem -keyfile ca/$ca.key \
    -in ca/$name.csr -out ca/$name.pem 2>/dev/null
  openssl x509 -in ca/$name.pem -outform DER -out certs/$name.cer
  [ "$name" = erin ] || cp certs/$name.cer "certs/$email.cer"
  openssl pkcs12 -export -name $name -inkey ca/$name.key -in ca/$name.pem -certfile ca/$ca.pem \
    -out $name.p12 -passout pass:secret -certpbe PBE-SHA1-3DES -keypbe PBE-SHA1-3DES -macalg sha1
}
user alice alice@example.test ca
user bob bob@example.test ca
user carol carol@example.test ca
user erin alice@example.test ca
user dave dave@example.test rogue-ca
openssl ca -batch -config ca/openssl.cnf -cert ca/ca.pem -keyfile ca/ca.key -revoke ca/carol.pem 2>/dev/null
export EMAIL=none
openssl ca -batch -config ca/openssl.cnf -cert ca/ca.pem -keyfile ca/ca.key -gencrl -out ca/ca.crl.pem 2>/dev/null
openssl crl -in ca/ca.crl.pem -outform DER -out crl/ca.crl
