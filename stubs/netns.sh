#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi: the network namespace "playbacklink", holding wlan0 (the phone,
# 10.77.0.2/24) and its veth peer mac0 (where a Mac listens, 10.77.0.1/24). The subnet scan then
# only reaches 10.77.0.0/24 inside it. Idempotent; needs root.
set -euo pipefail
ns=playbacklink
ip netns list | grep -qw "$ns" || ip netns add "$ns"
ip -n "$ns" link set lo up
if ! ip -n "$ns" link show wlan0 >/dev/null 2>&1; then
    ip -n "$ns" link add wlan0 type veth peer name mac0
    ip -n "$ns" addr add 10.77.0.2/24 dev wlan0
    ip -n "$ns" addr add 10.77.0.1/24 dev mac0
fi
ip -n "$ns" link set wlan0 up
ip -n "$ns" link set mac0 up
