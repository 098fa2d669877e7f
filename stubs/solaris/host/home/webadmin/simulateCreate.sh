#!/bin/bash
# Stand-in for the web cluster host's creation simulation script.
# Usage: simulateCreate.sh server quota webmaster email
# Changes nothing; prints what createWebSite.bash would: "uid: <uid>" (the uid useradd would
# give: one above the highest in UID_MIN..UID_MAX), or the "already exists" error.
if [ $# -ne 4 ]; then
    echo "USAGE: $0 server quota webmaster email"
    exit 1
fi
name=$3
if getent passwd "$name" > /dev/null || [ -e "/sites/conf/$name.conf" ]; then
    echo "ERROR: $name already exists"
    exit 1
fi
min=$(awk '$1 == "UID_MIN" { print $2 }' /etc/login.defs)
max=$(awk '$1 == "UID_MAX" { print $2 }' /etc/login.defs)
getent passwd | awk -F: -v min="${min:-1000}" -v max="${max:-60000}" \
    'BEGIN { uid = min } $3 >= uid && $3 <= max { uid = $3 + 1 } END { print "uid: " uid }'
