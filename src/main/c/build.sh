#!/bin/sh
# Builds the native parts for the host: libsm.so (JNI) and the smd / smc executables,
# which the app ships as raw resources under every ABI name that FilerootFile picks from.
set -e
raw=$1; native=$2; jdk=$3; c=$(dirname "$0")
gcc -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$native/libsm.so" "$c"/libsm/*.c -lz -lbz2
gcc -O2 -Wall -o "$raw/smd" "$c"/smd/*.c
gcc -O2 -Wall -o "$raw/smc" "$c"/smc/*.c
for b in smd smc; do
  cp "$raw/$b" "$raw/${b}_x86"
  cp "$raw/$b" "$raw/${b}_mips"
done
