#!/bin/sh
# Stand-in for the engine's patch script (DEMON_START_FILE), which is outside this code and can't
# be had. "start <mode> <file>" unpacks the received zip <file> in that mode's patch folder
# (1: SGA_PATCH_PATH, 2: CLAMAV_PATCT_PATH, where the receiver moved it) and prints one status
# line: Y when it was unpacked, N when not.
if [ "$1" != "start" ]; then
	echo "usage: $0 start <mode> <file>" >&2
	exit 1
fi
case "$2" in
1) dir=$SGA_PATCH_PATH ;;
2) dir=$CLAMAV_PATCT_PATH ;;
*) echo N; exit 1 ;;
esac
if unzip -o -q "$dir$3" -d "$dir"; then
	echo Y
else
	echo N
	exit 1
fi
