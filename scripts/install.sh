#!/bin/bash
# Installs the Debian packages the build and the backend need when they are missing: aapt, the
# framework resources it links against, and PostgreSQL.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] ||
    ! command -v pg_ctlcluster >/dev/null || ! pg_lsclusters -h | grep -q .; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res postgresql
fi
