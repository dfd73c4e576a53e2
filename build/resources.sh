#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path and links the app's resources with theirs through Debian's aapt.
# Gives target/loki.apk (Robolectric's resources) and the libraries' R classes.
set -euo pipefail
T=target
R=$T/generated-sources/r
rm -rf "$T/aar-x" "$R"
mkdir -p "$T/aapt" "$T/aar-x" "$R" "$T/classes" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs belong to the tests only.
  case $name in
    monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name=".."/> form.
    grep -rlZ '<id name=' "$dir/res" | xargs -0 -r sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' || true
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.fragment's R is checked in.
    [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
  fi
done

# aapt v1 knows attributes up to API 29 only.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$R" -F "$T/loki.apk"
# The app's R is checked in, with the same ids (res/values/public.xml).
rm -f "$R/com/bririnix/car/assistant/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/loki.apk
android_custom_package=com.bririnix.car.assistant
EOF
