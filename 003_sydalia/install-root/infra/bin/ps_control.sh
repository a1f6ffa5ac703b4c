#!/bin/sh
# Stands in for the native service control ps_control; only the listener of this root (-t INBA):
# ps_control.sh -t INBA -o stop|start stops or starts it through psin_infra and prints SUCCESS.
while [ $# -gt 0 ]; do
	case "$1" in
		-t) shift; type="$1" ;;
		-o) shift; op="$1" ;;
	esac
	shift
done
[ "$type" = INBA ] || { echo "ps_control: unsupported type $type"; exit 1; }
case "$op" in
	stop) ./infra/bin/psin_infra -kill-services-manager ;;
	start) ./infra/bin/psin_infra -configba ;;
	*) echo "ps_control: unsupported operation $op"; exit 1 ;;
esac && echo SUCCESS
