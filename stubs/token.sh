#!/usr/bin/env bash
# Stand-in for the ET199 USB token's driver: builds libET199_PKCS11_DLL.so from et199.c and prepares
# the SoftHSM2 token that stands for the ET199 device, in stubs/build (git-ignored): a token
# labelled ET199 (SO PIN 87654321, user PIN 12345678) that holds the key and certificate of
# stubs/build/passsyn_node.p12 (password 12345678). What is already there is kept.
set -euo pipefail
cd "$(dirname "$0")"
dpkg -s softhsm2 libp11-kit-dev gcc >/dev/null 2>&1 ||
	{ apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y softhsm2 libp11-kit-dev gcc; }
out=$PWD/build
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/tokens"
[ "$out/libET199_PKCS11_DLL.so" -nt et199.c ] || gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
	-I/usr/include/p11-kit-1 -o "$out/libET199_PKCS11_DLL.so" et199.c -ldl
export SOFTHSM2_CONF=$out/softhsm2.conf LC_ALL=C.UTF-8
echo "directories.tokendir = $out/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --show-slots | grep -q 'Label: *ET199 *$' ||
	softhsm2-util --init-token --free --label ET199 --so-pin 87654321 --pin 12345678
[ -f "$out/passsyn_node.p12" ] || keytool -genkeypair -keyalg RSA -alias node -validity 3650 -storetype PKCS12 \
	-dname "CN=节点一, OU=协同节点, O=briraria, SURNAME=0001" -keystore "$out/passsyn_node.p12" -storepass 12345678
provider=(-addprovider SunPKCS11 -providerarg ../src/main/resources/META-INF/com/briraria/security/pkcs11.config)
keytool -list -storetype PKCS11 -keystore NONE -storepass 12345678 "${provider[@]}" | grep -q PrivateKeyEntry ||
	keytool -importkeystore -noprompt -srcstoretype PKCS12 -srckeystore "$out/passsyn_node.p12" -srcstorepass 12345678 \
		-deststoretype PKCS11 -destkeystore NONE -deststorepass 12345678 "${provider[@]}"
