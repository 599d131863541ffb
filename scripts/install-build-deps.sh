#!/usr/bin/env bash
# Installs the Debian packages the Maven build needs (run as root, once per machine; .ci/run runs it
# before `mvn -B test`). aapt = Android Asset Packaging Tool v1 (Android 10 sources),
# android-framework-res = framework-res.apk of API 29 (aapt's -I base package).
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${need[@]}"
fi
aapt version
