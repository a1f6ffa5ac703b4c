#!/bin/sh
# Stands in for the installation's Java launcher psin_java.sh: runs the given class (and its arguments) in a new JVM
# with the classpath of the Java program that runs this script (or $PSIN_CLASSPATH), in the current folder.
# ThinKeysCreator runs ThinKeysCommand through it.
exec java -cp "$(infra/bin/psin_infra -classpath)" "$@"
