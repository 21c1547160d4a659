#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AndroidX AARs into the class folders,
# links src/main/res with every AAR's res through Debian's aapt, checks R.java's ids and writes
# the file by which Robolectric finds the app's manifest, resources and assets.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/android $T/generated-sources/aapt

for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar-files/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    if [ $scope = test ] && [ -f $T/aar-files/main/$name.aar ]; then continue; fi
    dir=$T/aar/$name
    [ -f $dir/.done ] && continue
    mkdir -p $dir && unzip -qo "$aar" -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d $dir/res ]; then
      # aapt v1 knows neither the short <id name=""/> form nor API 31's android:lStar
      grep -rl '<id name=' $dir/res | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
      grep -rl 'android:lStar' $dir/res | xargs -r sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' || true
    fi
    touch $dir/.done
  done
done

# Robolectric reads the linked manifest: the app's plus the test-only activity of ui-test-manifest
activity=$(tr '\n' ' ' < $(ls $T/aar/ui-test-manifest-*/AndroidManifest.xml) | grep -o '<activity[^>]*/>' || true)
sed "s#</application>#$activity</application>#" src/main/AndroidManifest.xml > $T/android/AndroidManifest.xml

res_args=() packages=()
for aar in $T/aar-files/main/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  [ -d $dir/res ] && res_args+=(-S $dir/res)
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/android/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I $FRAMEWORK \
  --custom-package com.pelnevik.keyboard --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/android/resources.ap_

# androidx.core reads ColorStateListItem_android_lStar, dropped above with the attribute
sed -i -E 's/^( *public static (final )?int )ColorStateListItem_lStar *= *([0-9]+);/&\n\1ColorStateListItem_android_lStar=\3;/' \
  $T/generated-sources/aapt/androidx/core/R.java

# the checked-in R.java is the app's only R: its ids must be the ones aapt gave
generated=$T/generated-sources/aapt/com/pelnevik/keyboard/R.java
sed -n 's/.* \([a-z_]*\) = \(0x[0-9a-f]*\);/\1=\2/p' src/main/java/com/pelnevik/keyboard/R.java | while read -r id; do
  grep -q "int ${id/=/=}[;]" $generated || { echo "R.java id $id differs from aapt's" >&2; exit 1; }
done
rm $generated

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/android/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.pelnevik.keyboard
PROPS
