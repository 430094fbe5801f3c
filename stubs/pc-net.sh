#!/bin/sh
# Puts the PC stand-in (stubs/pc.py) on a private address of its own: a network namespace "pc"
# joined to this machine by a veth pair, 10.77.0.1/24 on this side and 10.77.0.2/24 (or another
# host of that /24) inside. No traffic leaves that subnet. Needs root.
#   pc-net.sh up [HOST]    make it (HOST defaults to 2)
#   pc-net.sh run [ARGS]   run pc.py inside it
#   pc-net.sh move HOST    give the PC another address of the /24, as a PC that moved
#   pc-net.sh down         remove it
set -e
case "$1" in
up)
    ip netns add pc
    ip link add vpc0 type veth peer name vpc1
    ip link set vpc1 netns pc
    ip addr add 10.77.0.1/24 dev vpc0
    ip link set vpc0 up
    ip -n pc addr add "10.77.0.${2:-2}/24" dev vpc1
    ip -n pc link set vpc1 up
    ip -n pc link set lo up ;;
run)
    shift
    exec ip netns exec pc python3 "$(dirname "$0")/pc.py" "$@" ;;
move)
    ip -n pc addr flush dev vpc1
    ip -n pc addr add "10.77.0.$2/24" dev vpc1 ;;
down)
    ip link del vpc0 2>/dev/null || true
    ip netns del pc ;;
*)
    echo "usage: $0 up [HOST] | run [ARGS] | move HOST | down" >&2
    exit 2 ;;
esac
