#!/bin/bash
# Stand-in for the web cluster host's site creation script.
# Usage: createWebSite.bash server quota webmaster email
# Creates the webmaster user (home /sites/<webmaster>), /sites/conf/<webmaster>.conf and the
# group's line "<gid> <webmaster> <quota>" in /vol0/etc/quotas, then prints "uid: <uid>".
if [ $# -ne 4 ]; then
    echo "USAGE: $0 server quota webmaster email"
    exit 1
fi
server=$1 quota=$2 name=$3 email=$4
if getent passwd "$name" > /dev/null || [ -e "/sites/conf/$name.conf" ]; then
    echo "ERROR: $name already exists"
    exit 1
fi
useradd -m -d "/sites/$name" -c "$server webmaster" -s /bin/bash "$name" || exit 1
# The connector keeps only the lines naming "Server", so the address is written as a named one.
printf 'ServerName %s\nAdminEmail "Web Server Admin" <%s>\n' "$server" "$email" > "/sites/conf/$name.conf"
echo "$(id -g "$name") $name $quota" >> /vol0/etc/quotas
echo "uid: $(id -u "$name")"
