#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, res/ into aapt),
# compiles the resources into target/app.ap_ with R.java's ids and the libraries' R classes.
set -e
cd target
rm -rf gen && mkdir -p gen classes
res=() pkgs=""
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes -x 'META-INF/*'
  # aapt1 knows neither <id name=…/> nor the API 31 attributes of values-v31.
  rm -rf $d/res/values-v31
  [ -d $d/res/values ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/*.xml
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen --extra-packages ${pkgs#:}
rm gen/com/pelnoto/app/R.java
javac -nowarn -d classes $(find gen -name R.java)
# The trust store of the portal stand-in's self-signed certificate (see stubs/PortalStub.kt).
[ -f portal.p12 ] || keytool -genkeypair -keystore portal.p12 -storepass changeit -alias portal -keyalg RSA \
  -dname CN=www.portal.example -ext SAN=dns:www.portal.example -validity 3650
