#!/usr/bin/env bash
# Stand-in for the card reader and card: a SoftHSM2 token labelled Card, PIN 12345678, holding the
# card holder's two key pairs of the test PKI. Its config and token folder are made under target/softhsm.
set -e
cd "$(dirname "$0")/.."
d=$PWD/target/softhsm
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$d"
mkdir -p "$d/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$d/tokens" > "$d/softhsm2.conf"
export SOFTHSM2_CONF=$d/softhsm2.conf
softhsm2-util --init-token --free --label Card --pin 12345678 --so-pin 12345678 > /dev/null
id=1
for n in card-sign card-enc; do
  for t in privkey:key cert:cer; do
    pkcs11-tool --module $lib --token-label Card --login --pin 12345678 --id 0$id --label $n \
      --type ${t%:*} --write-object stubs/pki/$n.${t#*:} > /dev/null
  done
  id=$((id+1))
done
