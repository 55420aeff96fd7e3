# Run by Maven (generate-sources) in the project folder, after the AARs are copied to target/aar:
# unpacks them, puts their classes on the class path (target/classes), makes R for the app and
# every AAR and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
cd target
res=() pkgs=()
mkdir -p r classes/com/android/tools
for file in aar/*.aar; do
  aar=${file%.aar}
  mkdir -p $aar && (cd $aar && jar xf ../$(basename $file))
  [ -f $aar/classes.jar ] && (cd classes && jar xf ../$aar/classes.jar)
  [ -d $aar/res ] && res+=(-S $aar/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J r \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
cat > classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_custom_package=tech.velnovel.babyquran
EOF
