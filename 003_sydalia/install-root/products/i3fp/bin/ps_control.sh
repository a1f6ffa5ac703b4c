#!/bin/sh
# Stands in for the native service control ps_control of the main server; only this root's main server (-t FP):
# ps_control.sh -t FP -o stop|start stops the com.sydalia.infra.i3focalpoint.I3FocalPointMain JVM that runs in this
# folder, or starts one here (the classpath of the Java program that runs this script, or $PSIN_CLASSPATH); prints SUCCESS.
while [ $# -gt 0 ]; do
	case "$1" in
		-t) shift; type="$1" ;;
		-o) shift; op="$1" ;;
	esac
	shift
done
[ "$type" = FP ] || { echo "ps_control: unsupported type $type"; exit 1; }
root=$(pwd -P)
main_pids() {
	for p in /proc/[0-9]*; do
		[ "$(readlink $p/cwd)" = "$root" ] && tr '\0' '\n' < $p/cmdline 2>/dev/null | grep -qx com.sydalia.infra.i3focalpoint.I3FocalPointMain && echo ${p#/proc/}
	done
}
classpath() {
	[ -n "$PSIN_CLASSPATH" ] && { echo "$PSIN_CLASSPATH"; return; }
	pid=$$
	while [ "$pid" -gt 1 ]; do
		cp=$(tr '\0' '\n' < /proc/$pid/cmdline | awk 'f {print; exit} $0=="-cp" || $0=="-classpath" {f=1}')
		[ -n "$cp" ] && { echo "$cp"; return; }
		pid=$(awk '{print $4}' /proc/$pid/stat)
	done
}
case "$op" in
	stop)
		for pid in $(main_pids); do
			kill "$pid"
			while kill -0 "$pid" 2>/dev/null; do sleep 1; done
		done ;;
	start)
		mkdir -p logs
		cp=$(classpath)
		nohup java -cp "$cp" com.sydalia.infra.i3focalpoint.I3FocalPointMain > logs/infra.i3fp.console 2>&1 < /dev/null & ;;
	*) echo "ps_control: unsupported operation $op"; exit 1 ;;
esac && echo SUCCESS
