#!/bin/sh
# Stands in for the native installation's psin_set_aliases.sh, which the agents' start and stop scripts (agents-script)
# source before running ps_control.sh: this root needs no aliases or settings for that.
