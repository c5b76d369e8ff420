#!/bin/bash
# Installs what the build and the tests need (Debian's aapt, the framework resources for its -I,
# unzip, RabbitMQ), starts the broker when it is not running and creates the vhost, user and
# password that amqp.RQReceiveService.connectRabbitMqManager names. Idempotent; run as root.
set -euo pipefail
need=()
for p in aapt android-framework-res unzip rabbitmq-server maven; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  (rabbitmq-server >/tmp/rabbitmq-server.log 2>&1 &)
  for i in $(seq 1 60); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 1; done
fi
rabbitmqctl await_startup >/dev/null
rabbitmqctl -q list_vhosts | grep -qx csg || rabbitmqctl -q add_vhost csg
rabbitmqctl -q list_users | grep -q '^USERNAME_PLACEHOLDER\b' || rabbitmqctl -q add_user USERNAME_PLACEHOLDER PASSWORD_PLACEHOLDER
rabbitmqctl -q set_permissions -p csg USERNAME_PLACEHOLDER '.*' '.*' '.*'
echo "setup: aapt, framework-res and RabbitMQ (vhost csg) ready"
