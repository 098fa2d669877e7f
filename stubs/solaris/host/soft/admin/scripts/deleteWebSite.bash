#!/bin/bash
# Stand-in for the web cluster host's site deletion script.
# Usage: deleteWebSite.bash webmaster
# Removes what createWebSite.bash made: the user and its home, its conf file and quota line.
if [ $# -ne 1 ]; then
    echo "USAGE: $0 webmaster"
    exit 1
fi
name=$1
if ! getent passwd "$name" > /dev/null; then
    echo "ERROR: $name does not exist"
    exit 1
fi
gid=$(id -g "$name")
userdel -r "$name" 2> /dev/null
rm -f "/sites/conf/$name.conf"
sed -i "/^$gid $name /d" /vol0/etc/quotas
echo "$name deleted"
