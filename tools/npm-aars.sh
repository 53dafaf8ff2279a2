#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, before android-resources.sh): the React Native
# libraries that only the npm registry serves join the Maven AARs in target/aar, as the AARs
# their npm packages ship.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/aar target/npm
# npm package@version, then its AAR's path inside the package
while read -r pkg aar; do
  out=target/aar/${pkg%@*}.aar
  tgz=target/npm/${pkg%@*}-${pkg##*@}.tgz
  [ -f "$tgz" ] || (cd target/npm && npm pack --silent --prefer-offline "$pkg" >/dev/null)
  tar -xzOf "$tgz" "package/$aar" > "$out.part"
  mv "$out.part" "$out"
done <<'EOF'
react-native-mime-intent@0.1.5 android/build/outputs/aar/react-native-mime-intent-release.aar
EOF
