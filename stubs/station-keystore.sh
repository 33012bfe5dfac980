#!/bin/sh
# Makes the station stand-in's self-signed certificate for its three names, when it is missing.
# The server serves it, and the tests trust it (javax.net.ssl.trustStore in the pom).
cd "$(dirname "$0")/.."
mkdir -p target
[ -f target/station.p12 ] || keytool -genkeypair -keystore target/station.p12 -storetype PKCS12 \
    -storepass station -alias station -keyalg RSA -validity 3650 -dname CN=station.example \
    -ext SAN=dns:apps.station.example,dns:m.station.example,dns:www.station.example
