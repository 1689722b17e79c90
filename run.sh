#!/bin/sh
# Builds the game and starts it in MicroEmulator's window on the 240x320 device (arguments pass on to MicroEmulator).
cd "$(dirname "$0")" || exit 1
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
exec java -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main --device org/microemu/device/large/device.xml \
	--appclasspath target/classes "$@" CMIDlet
