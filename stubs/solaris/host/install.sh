#!/bin/sh
# Stand-in for the web cluster host's own setup: installs the host's admin scripts on this
# machine (run as root) and creates the folders and quota file they and the connector use.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /soft/admin/scripts /home/webadmin /sites/conf /vol0/etc
install -m 755 "$here"/soft/admin/scripts/createWebSite.bash "$here"/soft/admin/scripts/deleteWebSite.bash /soft/admin/scripts/
install -m 755 "$here"/home/webadmin/simulateCreate.sh /home/webadmin/
touch /vol0/etc/quotas
