#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the libraries that the dependency
# plugin copied into target/libs (AARs and jars) onto the class path, and compiles the app's
# resources with the libraries' into target/resources.ap_ with aapt, with the libraries' R classes.
# It does the work again only when a resource, the manifest or a library is newer than its output.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
out=$t/resources.ap_
if [ -f $out ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $t/libs $t/test-libs -newer $out | head -1)" ]; then
    exit 0
fi
res=() packages=()
for lib in $t/libs/* $t/test-libs/*; do
    classes=$t/classes
    [[ $lib == $t/test-libs/* ]] && classes=$t/test-classes
    mkdir -p $classes
    if [[ $lib == *.jar ]]; then
        unzip -qo $lib -d $classes
        continue
    fi
    dir=$t/unpacked/$(basename $lib .aar)
    rm -rf $dir && mkdir -p $dir && unzip -qo $lib -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $classes
    done
    if [ -d $dir/res ]; then
        # aapt 1 reads neither <id name="x"/> nor a format on an android: attribute in a styleable,
        # and takes no @id in a layout before the view that declares it.
        find $dir/res -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr) format="[^"]*" (name="android:)#\1 \2#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find $dir/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S $dir/res)
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
    fi
done
gen=$t/generated-r
rm -rf $gen && mkdir -p $gen
aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 29 \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $out -J $gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# src/main/java/com/zalletix/R.java keeps the app's ids; res/values/public.xml pins them.
rm $gen/com/zalletix/R.java
javac -nowarn -encoding UTF-8 -d $t/classes $(find $gen -name R.java)
