#!/usr/bin/env bash
# Stand-in data: the test PKI. Makes the test CA, keystore/Person1..3.pfx, the card holder's two
# key pairs (card-sign, card-enc), moica.crl and index.txt, which the OCSP stand-in reads.
# The output is committed; run this again only to remake it.
set -e
cd "$(dirname "$0")"
w=$(mktemp -d)
trap 'rm -rf "$w"' EXIT
touch "$w/index.txt"
echo 01 > "$w/serial"
echo 01 > "$w/crlnumber"
cat > "$w/ca.cnf" <<CNF
[ca]
default_ca=moica
[moica]
database=$w/index.txt
new_certs_dir=$w
certificate=ca.cer
private_key=ca.key
serial=$w/serial
crlnumber=$w/crlnumber
default_md=sha256
default_days=3650
default_crl_days=3650
policy=any
[any]
countryName=optional
organizationName=optional
commonName=supplied
[crl]
freshestCRL=URI:http://localhost:8889/moica-delta.crl
[ca_ext]
basicConstraints=critical,CA:true
keyUsage=critical,keyCertSign,cRLSign
subjectKeyIdentifier=hash
CNF

# ext KEYUSAGE OID=TYPE:VALUE...: the extensions of one certificate, with its GPKI attributes
ext() {
  echo "[x]"
  echo "keyUsage=critical,$1"
  echo "crlDistributionPoints=URI:http://localhost:8889/moica.crl"
  echo "authorityInfoAccess=OCSP;URI:http://localhost:8888,caIssuers;URI:http://localhost:8889/stubs/pki/ca.cer"
  echo "2.5.29.9=ASN1:SEQUENCE:sda"
  echo "[sda]"
  shift
  i=0
  for a in "$@"; do i=$((i+1)); echo "a$i=SEQUENCE:a$i"; done
  i=0
  for a in "$@"; do
    i=$((i+1))
    printf '[a%s]\nt=OID:%s\nv=SET:v%s\n[v%s]\nv=%s\n' $i "${a%%=*}" $i $i "${a#*=}"
  done
}

# issue NAME KEYUSAGE ATTRIBUTES...: a key and a certificate, NAME.key and NAME.pem in the work folder
issue() {
  n=$1
  shift
  ext "$@" > "$w/$n.ext"
  openssl req -new -newkey rsa:2048 -nodes -keyout "$w/$n.key" -subj "/C=TW/O=Test/CN=$n" -out "$w/$n.csr" 2>/dev/null
  openssl ca -batch -notext -config "$w/ca.cnf" -in "$w/$n.csr" -out "$w/$n.pem" -extfile "$w/$n.ext" -extensions x 2>/dev/null
}

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$w/ca.pem" -subj "/C=TW/O=Test/CN=Test CA" -days 3650 \
  -config "$w/ca.cnf" -extensions ca_ext -outform DER -out ca.cer 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$w/ca.pem" -outform DER -out ca.key

all="digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment"
issue Person1 $all 2.16.886.1.100.2.1=OID:2.16.886.1.100.3.1.1 2.16.886.1.100.2.51=UTF8:1234
issue Person2 $all 2.16.886.1.100.2.1=OID:2.16.886.1.100.3.2.2.1.1 2.16.886.1.100.2.2=UTF8:primary \
  2.16.886.1.100.2.101=UTF8:12345675
issue Person3 $all 2.16.886.1.100.2.1=OID:2.16.886.1.100.3.2.1.1 2.16.886.1.100.2.102=OID:2.16.886.101.20003
person="2.16.886.1.100.2.1=OID:2.16.886.1.100.3.1.1 2.16.886.1.100.2.51=UTF8:5678"
issue card-sign digitalSignature,nonRepudiation $person
issue card-enc keyEncipherment,dataEncipherment $person

for n in Person1 Person2 Person3; do
  openssl pkcs12 -export -inkey "$w/$n.key" -in "$w/$n.pem" -name $n -passout pass:12345678 -out ../../keystore/$n.pfx
done
for n in card-sign card-enc; do
  openssl pkcs8 -topk8 -nocrypt -in "$w/$n.key" -outform DER -out $n.key
  openssl x509 -in "$w/$n.pem" -outform DER -out $n.cer
done
openssl ca -config "$w/ca.cnf" -revoke "$w/card-enc.pem" -crl_reason keyCompromise 2>/dev/null
openssl ca -config "$w/ca.cnf" -revoke "$w/Person3.pem" -crl_reason superseded 2>/dev/null
openssl ca -gencrl -config "$w/ca.cnf" -crlexts crl -out "$w/crl.pem" 2>/dev/null
openssl crl -in "$w/crl.pem" -outform DER -out ../../moica.crl
cp "$w/index.txt" index.txt
