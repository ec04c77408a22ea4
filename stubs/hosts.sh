#!/usr/bin/env bash
# Setup step (run as root): points the app's fixed host names at this machine, where the
# stand-in cloud (stubs/cloud) serves them: the sign-in hosts for areaNum 1, the gateway in
# MyApplication.Gatewayip, and the host that every checkInternet pings.
set -eu
for name in mqttauth.smarthome.hinet.net auth1.iot-service.example shapi.smarthome.example www.google.com; do
	grep -qE "^127\.0\.0\.1[[:space:]].*[[:space:]]$name([[:space:]]|\$)" /etc/hosts || echo "127.0.0.1 $name" >> /etc/hosts
done
