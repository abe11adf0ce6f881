#!/bin/bash
# Run by Maven at generate-sources: unpacks the AndroidX AARs (classes into target/classes, res
# to aapt), makes R.java and target/resources.ap_ with Debian's aapt, and builds the native
# engine stand-in (stubs/native) into target/native.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
JDK=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(command -v javac))))}
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/native
RES=(); PACKAGES=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  if unzip -qo "$a" classes.jar -d $T/aar-res/$n; then
    unzip -qo $T/aar-res/$n/classes.jar -d $T/classes
  fi
  if unzip -qo "$a" 'res/*' AndroidManifest.xml -d $T/aar-res/$n 2>/dev/null && [ -d $T/aar-res/$n/res ]; then
    # aapt 1 rejects <id name=.../>
    find $T/aar-res/$n/res -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' {} +
    RES+=(-S $T/aar-res/$n/res)
    PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-res/$n/AndroidManifest.xml))
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${RES[@]}" \
  --auto-add-overlay --extra-packages "$EXTRA" -I $FW -F $T/resources.ap_
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c"
done
