# Fetches the AARs and jars of libs.txt (each without its dependencies, which Maven can't resolve
# for AARs), unpacks their classes onto the class paths and links all resources with Debian's aapt.
set -e
T=$PWD/target
rm -rf $T/libs $T/res $T/gen && mkdir -p $T/libs $T/res $T/gen $T/classes $T/test-classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while IFS=: read g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><scope>${s:-compile}</scope>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < libs.txt
  echo '</dependencies></project>'
} > $T/libs/pom.xml
mvn -B -q -f $T/libs/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory=$T/libs
S=() P=()
for f in $T/libs/*/*; do
  out=$T/classes; [[ $f == */test/* ]] && out=$T/test-classes
  if [[ $f == *.jar ]]; then unzip -qo $f -d $out -x 'META-INF/MANIFEST.MF'; continue; fi
  d=$T/res/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out -x 'META-INF/MANIFEST.MF'; done
  if [[ $out == $T/classes && -d $d/res ]]; then
    find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    S+=(-S $d/res) P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen -A src/main/assets -0 mp3 -F $T/app.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java ! -path '*/calmmind/*')
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=angel.gabaldon.calmmind
END
