#!/bin/sh
# Stands in for the native service control ps_control of the main server; only the main server JVM of this root (-t FP):
# ps_control.sh -t FP -o stop stops the com.sydalia.infra.i3focalpoint.I3FocalPointMain process whose folder is this
# root, -o start starts one here unless one runs (with the classpath of the Java program that runs this script, or $PSIN_CLASSPATH,
# its output in logs/i3fp.console); both print SUCCESS.
main=com.sydalia.infra.i3focalpoint.I3FocalPointMain
classpath() {
	[ -n "$PSIN_CLASSPATH" ] && { echo "$PSIN_CLASSPATH"; return; }
	pid=$$
	while [ "$pid" -gt 1 ]; do
		cp=$(tr '\0' '\n' < /proc/$pid/cmdline | awk 'f {print; exit} $0=="-cp" || $0=="-classpath" {f=1}')
		[ -n "$cp" ] && { echo "$cp"; return; }
		pid=$(awk '{print $4}' /proc/$pid/stat)
	done
}
while [ $# -gt 0 ]; do
	case "$1" in
		-t) shift; type="$1" ;;
		-o) shift; op="$1" ;;
	esac
	shift
done
[ "$type" = FP ] || { echo "ps_control: unsupported type $type"; exit 1; }
root=$(pwd -P)
running() {
	for proc in /proc/[0-9]*; do
		[ "$(readlink $proc/cwd)" = "$root" ] && tr '\0' ' ' < $proc/cmdline 2>/dev/null | grep -q " $main\( \|$\)" && echo ${proc#/proc/}
	done
}
case "$op" in
	stop)
		for pid in $(running); do
			kill "$pid"
			while kill -0 "$pid" 2>/dev/null; do sleep 1; done
		done ;;
	start)
		[ -n "$(running)" ] && { echo SUCCESS; exit 0; }
		mkdir -p logs
		cp=$(classpath)
		nohup java -cp "$cp" $main > logs/i3fp.console 2>&1 < /dev/null & ;;
	*) echo "ps_control: unsupported operation $op"; exit 1 ;;
esac
echo SUCCESS
