#!/usr/bin/env bash
# Stands in for the holder's smart card, its USB reader and the card maker's PKCS#11 middleware:
#  - reader: pcscd with vsmartcard's virtual reader driver (vpcd: "Virtual PCD 00 00" on TCP 35963, "... 00 01" on 35964);
#  - card: stubs/src/main/java/stubs/card/VirtualCard.java plugged into that reader (MD840 ATR, or IAS-ECC with --ias);
#  - middleware: SoftHSM2 placed at the drivers' paths (/usr/lib/pkcs11/libidprimepkcs11.so, libgclib.so), holding the
#    card's token as delivered: RSA key pair + certificate of the test CA, and for an MD840 the status objects of a card
#    not yet activated, plus the card's second slot "<label> (Digital Signature PIN)"; the slots follow the cards in
#    the readers through stubs/src/main/java/stubs/card/CardMiddleware.java.
# Also writes the test CA, its CRL, the RA server's TLS key store, the trust stores and card.properties under stubs/work/.
#
# Usage: stubs/start-card.sh [--ias]   bring everything up, with fresh tokens for cards 1 and 2, insert card 1 (idempotent)
#        stubs/start-card.sh stop      remove the card(s) from the reader(s)
#        stubs/start-card.sh insert    insert card 1 again (token kept as it is)
#        stubs/start-card.sh second    insert card 2 (made with card 1) into the second reader
set -euo pipefail
cd "$(dirname "$0")/.."

WORK=stubs/work
CARD_SRC=stubs/src/main/java/stubs/card/VirtualCard.java
SOFTHSM_LIB=/usr/lib/softhsm/libsofthsm2.so
MODULE=/usr/lib/pkcs11/libidprimepkcs11.so
CRL_URL=http://localhost:8081/crl/ca.crl
STORE_PASS=changeit
SIGN_SLOT_SUFFIX=" (Digital Signature PIN)"
SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
unset SOFTHSM2_CONF   # the system configuration, where the app and the "card" tests find the token

type=MD840; cmd=up
for arg in "$@"; do
    case "$arg" in
        --ias) type=IAS ;;
        stop|insert|second) cmd=$arg ;;
        *) echo "usage: $0 [--ias] [stop|insert|second]" >&2; exit 2 ;;
    esac
done

install_packages() {
    local pkgs="pcscd vsmartcard-vpcd softhsm2 opensc openssl"
    dpkg -s $pkgs > /dev/null 2>&1 && return
    export DEBIAN_FRONTEND=noninteractive
    $SUDO apt-get update -qq
    $SUDO apt-get install -y -qq $pkgs > /dev/null
}

install_middleware() {
    $SUDO mkdir -p /usr/lib/pkcs11 /var/lib/softhsm/tokens
    $SUDO ln -sfn "$SOFTHSM_LIB" /usr/lib/pkcs11/libidprimepkcs11.so   # IDGo800 (IDPrime MD840)
    $SUDO ln -sfn "$SOFTHSM_LIB" /usr/lib/pkcs11/libgclib.so           # IDGo300 (IAS-ECC)
    [ -f /etc/softhsm/softhsm2.conf ] || printf 'directories.tokendir = /var/lib/softhsm/tokens/\nobjectstore.backend = file\nlog.level = ERROR\n' \
        | $SUDO tee /etc/softhsm/softhsm2.conf > /dev/null
}

write_ca_config() {
    cat > "$WORK/ca.cnf" <<EOF
[ ca ]
default_ca = tkm
[ tkm ]
dir = $WORK
database = \$dir/ca.index
new_certs_dir = \$dir/certs
certificate = \$dir/ca.crt
private_key = \$dir/ca.key
crlnumber = \$dir/ca.crlnumber
rand_serial = yes
default_md = sha256
default_days = 730
default_crl_days = 30
unique_subject = no
preserve = yes
policy = any
[ any ]
commonName = supplied
organizationName = optional
countryName = optional
postalCode = optional
localityName = optional
streetAddress = optional
telephoneNumber = optional
[ req ]
distinguished_name = dn
[ dn ]
[ ca_ext ]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ card_ext ]
basicConstraints = critical,CA:false
keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment
extendedKeyUsage = clientAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
crlDistributionPoints = URI:$CRL_URL
[ server_ext ]
basicConstraints = critical,CA:false
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = serverAuth
subjectAltName = DNS:localhost,IP:127.0.0.1
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
EOF
}

issue() { # name subject extensions -> $WORK/<name>.key, <name>.crt (PEM)
    openssl req -new -newkey rsa:2048 -nodes -keyout "$WORK/$1.key" -subj "$2" -config "$WORK/ca.cnf" -out "$WORK/$1.csr" 2> /dev/null
    openssl ca -batch -config "$WORK/ca.cnf" -extensions "$3" -notext -in "$WORK/$1.csr" -out "$WORK/$1.crt" 2> /dev/null
    rm -f "$WORK/$1.csr"
}

make_pki() {
    mkdir -p "$WORK/certs"
    write_ca_config
    if [ ! -f "$WORK/ca.key" ] || [ ! -f "$WORK/ca.crt" ]; then
        rm -f "$WORK/ca.index"* "$WORK/ca.crlnumber"* "$WORK/ra-server.p12" "$WORK"/certs/*
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/C=FR/O=Example/CN=TKM Test CA" \
            -config "$WORK/ca.cnf" -extensions ca_ext -keyout "$WORK/ca.key" -out "$WORK/ca.crt" 2> /dev/null
        : > "$WORK/ca.index"
        echo 01 > "$WORK/ca.crlnumber"
    fi
    if [ ! -f "$WORK/ra-server.p12" ]; then
        issue ra "/C=FR/O=Example/CN=localhost" server_ext
        openssl pkcs12 -export -name ra -inkey "$WORK/ra.key" -in "$WORK/ra.crt" -certfile "$WORK/ca.crt" \
            -passout "pass:$STORE_PASS" -out "$WORK/ra-server.p12"
        rm -f "$WORK/ra.key"
    fi
    openssl ca -gencrl -config "$WORK/ca.cnf" -out "$WORK/ca.crl.pem" 2> /dev/null
    openssl crl -in "$WORK/ca.crl.pem" -outform DER -out "$WORK/ca.crl"
    rm -f "$WORK/ca.crl.pem"
    for store in token-truststore.jks ra-truststore.jks; do
        rm -f "$WORK/$store"
        keytool -importcert -noprompt -alias tkm-test-ca -file "$WORK/ca.crt" -keystore "$WORK/$store" \
            -storetype JKS -storepass "$STORE_PASS" > /dev/null 2>&1
    done
}

delete_tokens() { # label
    while softhsm2-util --delete-token --token "$1" > /dev/null 2>&1; do :; done
}

init_token() { # label so-pin user-pin -> prints the slot ID
    softhsm2-util --init-token --free --label "$1" --so-pin "$2" --pin "$3" \
        | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p'
}

p11() { # slot user-pin pkcs11-tool-args...
    local slot=$1 pin=$2; shift 2
    pkcs11-tool --module "$MODULE" --slot "$slot" --login --pin "$pin" "$@" > /dev/null
}

make_card() { # n: token label TKMCARD<n>, holder "TKM Card Holder <n>", stubs/work/card[<n>].properties
    local n=$1 label="TKMCARD$1" props="$WORK/card.properties" holder="TKM Card Holder $1"
    [ "$n" = 1 ] || props="$WORK/card$n.properties"
    local so_pin user_pin=0000 uuid slot sign_slot serial id
    so_pin=$(openssl rand -hex 12)
    uuid=$(cat /proc/sys/kernel/random/uuid)
    delete_tokens "$label"
    delete_tokens "$label$SIGN_SLOT_SUFFIX"
    slot=$(init_token "$label" "$so_pin" "$user_pin")
    serial=$(pkcs11-tool --module "$MODULE" -L | awk -v s="$(printf '(0x%x)' "$slot")" '/^Slot/ {cur = index($0, s) > 0} cur && /serial num/ {print $NF}')

    # the holder as registered with the RA, which serves the token request from this subject
    issue "card$n" "/C=FR/postalCode=7500$n/L=Paris/street=$n rue de la Paix/telephoneNumber=061234567$n/O=Example/CN=$holder" card_ext
    id=$(openssl x509 -in "$WORK/card$n.crt" -noout -ext subjectKeyIdentifier | tail -1 | tr -d ' :')
    openssl pkcs8 -topk8 -nocrypt -in "$WORK/card$n.key" -outform DER -out "$WORK/card$n.key.der"
    openssl pkey -in "$WORK/card$n.key" -pubout -outform DER -out "$WORK/card$n.pub.der"
    openssl x509 -in "$WORK/card$n.crt" -outform DER -out "$WORK/card$n.crt.der"
    local key_label="$holder-TKM Test CA #1"
    p11 "$slot" "$user_pin" --write-object "$WORK/card$n.key.der" --type privkey --id "$id" --label "$key_label" --usage-sign --usage-decrypt
    p11 "$slot" "$user_pin" --write-object "$WORK/card$n.pub.der" --type pubkey --id "$id" --label "$key_label" --usage-sign --usage-decrypt
    p11 "$slot" "$user_pin" --write-object "$WORK/card$n.crt.der" --type cert --id "$id" --label "$key_label"
    rm -f "$WORK/card$n.key" "$WORK/card$n.key.der" "$WORK/card$n.pub.der"

    if [ "$type" = MD840 ]; then
        # delivered, not yet activated: identity (the RA's token uuid) and status PERSONALIZED (PKCS11Token's "OO" objects)
        printf '%s' "$uuid" > "$WORK/ooid"
        printf 'PERSONALIZED' > "$WORK/oostatus"
        for obj in ooid oostatus; do
            p11 "$slot" "$user_pin" --write-object "$WORK/$obj" --type data --label "$obj" --application-label oocms
            rm -f "$WORK/$obj"
        done
        # the MD840's second slot, which the IDGo800 module ignores by its label; SoftHSM2 derives slot IDs from
        # serials, so it cannot share the first slot's serial here
        sign_slot=$(init_token "$label$SIGN_SLOT_SUFFIX" "$so_pin" 000000)
        p11 "$sign_slot" 000000 --write-object "$WORK/card$n.crt.der" --type cert --id "$id" --label "$key_label"
    fi
    rm -f "$WORK/card$n.crt.der"

    echo "$type" > "$WORK/card$n.type"
    cat > "$props" <<EOF
token.label=$label
token.serial=$serial
token.uuid=$uuid
so.pin=$so_pin
so.pin.hex=$(printf '%s' "$so_pin" | od -An -tx1 | tr -d ' \n')
user.pin=$user_pin
contact=holder$n@example.org
EOF
}

start_pcscd() {
    local pid
    if ! opensc-tool -l 2> /dev/null | grep -q "Virtual PCD"; then
        if [ -f /run/pcscd/pcscd.pid ] && pid=$(tr -d '\0' < /run/pcscd/pcscd.pid) && kill -0 "$pid" 2> /dev/null; then
            $SUDO kill "$pid"   # running without the virtual reader driver: restart it
            sleep 1
        fi
        $SUDO pcscd
    fi
    for _ in $(seq 50); do
        opensc-tool -l 2> /dev/null | grep -q "Virtual PCD" && return
        sleep 0.2
    done
    echo "pcscd does not list the virtual reader" >&2; exit 1
}

remove_card() { # n
    local pidfile="$WORK/card$1.pid"
    [ -f "$pidfile" ] || return 0
    kill "$(cat "$pidfile")" 2> /dev/null || true
    rm -f "$pidfile"
    for _ in $(seq 50); do
        opensc-tool -l 2> /dev/null | grep -q "No .*Virtual PCD 00 0$(( $1 - 1 ))" && return
        sleep 0.2
    done
}

insert_card() { # n
    local props="$WORK/card.properties" serial
    [ "$1" = 1 ] || props="$WORK/card$1.properties"
    serial=$(sed -n 's/^token.serial=//p' "$props")
    type=$(cat "$WORK/card$1.type")
    remove_card "$1"
    setsid java "$CARD_SRC" "$type" $(( 35963 + $1 - 1 )) "$serial" > "$WORK/card$1.log" 2>&1 < /dev/null &
    echo $! > "$WORK/card$1.pid"
    for _ in $(seq 100); do
        if opensc-tool -l 2> /dev/null | grep -q "Yes .*Virtual PCD 00 0$(( $1 - 1 ))"; then
            echo "card $1 ($type, token $(sed -n 's/^token.label=//p' "$props") serial $serial) is in reader Virtual PCD 00 0$(( $1 - 1 ))"
            return
        fi
        sleep 0.2
    done
    echo "card $1 did not come up, see $WORK/card$1.log" >&2; exit 1
}

mkdir -p "$WORK"
case "$cmd" in
    stop)
        remove_card 1; remove_card 2 ;;
    insert)
        start_pcscd; insert_card 1 ;;
    second)
        start_pcscd; insert_card 2 ;;
    up)
        install_packages
        install_middleware
        remove_card 1; remove_card 2
        make_pki
        make_card 1
        make_card 2   # in the drawer: the middleware lists its slots once it is in a reader
        start_pcscd
        insert_card 1 ;;
esac
