#!/bin/bash
# Installs the Debian packages the build needs when they are missing (aapt and the framework
# resources it links against).
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
