#!/usr/bin/env bash
# Stand-in for the CA's OCSP responder and its HTTP server: `openssl ocsp` on localhost:8888 answers
# from stubs/pki/index.txt; python3 serves the project folder on localhost:8889, where the
# certificates' caIssuers URL finds the CA certificate (and moica.crl stands at /moica.crl).
# Both run in the background; their output goes to target/ocsp.log and target/http.log.
cd "$(dirname "$0")/.."
mkdir -p target
p=stubs/pki
openssl ocsp -index $p/index.txt -port 8888 -CA $p/ca.cer -rsigner $p/ca.cer -rkey $p/ca.key > target/ocsp.log 2>&1 &
python3 -m http.server 8889 --bind 127.0.0.1 > target/http.log 2>&1 &
sleep 1
