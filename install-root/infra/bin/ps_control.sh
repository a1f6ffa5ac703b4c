#!/bin/sh
# Stands in for the native service control ps_control; only the listener of this root (-t INBA) and, for status, the
# main server of this root (-t FP): ps_control.sh -t INBA -o stop|start stops or starts the listener through
# psin_infra; -o status tells whether this root's listener port is listened on, and so does -o ivp (the listener that ran it
# answers). Prints +SUCCESS and the state (+START or +STOP).
while [ $# -gt 0 ]; do
	case "$1" in
		-t) shift; type="$1" ;;
		-o) shift; op="$1" ;;
	esac
	shift
done
state() {
	port=$(perl -0ne 'print $1 if m#<IN>\s*<port>(\d+)</port>#s' infra/listener/etc/listener_ports.xml)
	# read from the kernel's socket tables: a connection that sends nothing makes the listener log a warning
	perl -e '$p = sprintf(":%04X", $ARGV[0]); for $f ("/proc/net/tcp", "/proc/net/tcp6") { open(F, $f) or next; while (<F>) { @c = split; exit 0 if $c[1] =~ /$p$/ && $c[3] eq "0A" } } exit 1' "$port" && echo START || echo STOP
}
case "$type:$op" in
	INBA:stop) ./infra/bin/psin_infra -kill-services-manager || exit 1 ;;
	INBA:start)
		./infra/bin/psin_infra -configba || exit 1
		n=0
		while [ $n -lt 30 ] && [ "$(state)" = STOP ]; do sleep 1; n=$((n + 1)); done ;;
	INBA:status|FP:status|INBA:ivp|FP:ivp) ;;
	*) echo "ps_control: unsupported operation $op of type $type"; exit 1 ;;
esac
echo +SUCCESS
echo +$(state)
