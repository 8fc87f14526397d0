#!/usr/bin/env bash
# Starts loopback-only test servers (no systemd, run as root, idempotent): OpenSSH on 127.0.0.1:2222
# (user vpnuser/vpnpass), tinyproxy on 127.0.0.1:8080 (CONNECT to 2222 only), stunnel on 127.0.0.1:4443 -> 2222.
set -euo pipefail
[ "$(id -u)" -eq 0 ] || { echo "error: must run as root" >&2; exit 1; }
for b in /usr/sbin/sshd tinyproxy stunnel4 openssl ssh-keygen; do
  command -v "$b" >/dev/null || { echo "error: $b not found (apt-get install -y openssh-server tinyproxy stunnel4 openssl)" >&2; exit 1; }
done
S=${STATE_DIR:-/tmp/ovpn-servers}
mkdir -p "$S" /run/sshd && chmod 755 "$S"

# Stop our own earlier instances (tracked by pid files in the state dir).
for p in sshd tinyproxy stunnel; do
  if [ -s "$S/$p.pid" ]; then kill "$(cat "$S/$p.pid")" 2>/dev/null || true; fi
  rm -f "$S/$p.pid"
done
sleep 1

# 1. OpenSSH
id vpnuser >/dev/null 2>&1 || useradd -m -s /bin/bash vpnuser
echo 'vpnuser:vpnpass' | chpasswd
[ -f "$S/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$S/ssh_host_ed25519_key"
[ -f "$S/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 3072 -N '' -f "$S/ssh_host_rsa_key"
cat > "$S/sshd_config" <<CONF
ListenAddress 127.0.0.1:2222
HostKey $S/ssh_host_ed25519_key
HostKey $S/ssh_host_rsa_key
PidFile $S/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
PermitRootLogin no
AllowTcpForwarding yes
UsePAM no
CONF
/usr/sbin/sshd -f "$S/sshd_config" -E "$S/sshd.log"

# 2. tinyproxy (only CONNECT to port 2222, only from 127.0.0.1)
touch "$S/tinyproxy.log" "$S/tinyproxy.pid" && chown nobody "$S/tinyproxy.log" "$S/tinyproxy.pid"
printf '%s\n' 'User nobody' 'Group nogroup' 'Port 8080' 'Listen 127.0.0.1' 'Timeout 600' \
  'Allow 127.0.0.1' 'ConnectPort 2222' 'MaxClients 50' 'LogLevel Info' \
  "LogFile \"$S/tinyproxy.log\"" "PidFile \"$S/tinyproxy.pid\"" > "$S/tinyproxy.conf"
tinyproxy -c "$S/tinyproxy.conf"

# 3. stunnel (TLS on 4443 -> sshd on 2222), self-signed cert CN=localhost
[ -f "$S/stunnel.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
  -keyout "$S/stunnel.pem" -out "$S/stunnel.pem" 2>/dev/null
chmod 600 "$S/stunnel.pem"
printf '%s\n' "pid = $S/stunnel.pid" "output = $S/stunnel.log" 'foreground = no' \
  '[ssh-tls]' 'accept = 127.0.0.1:4443' 'connect = 127.0.0.1:2222' "cert = $S/stunnel.pem" > "$S/stunnel.conf"
stunnel4 "$S/stunnel.conf"

# Wait (max ~20 s) until all three ports accept connections.
for port in 2222 8080 4443; do
  for _ in $(seq 40); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2
    sleep 0.5
  done
  echo "error: nothing listening on 127.0.0.1:$port after 20 s (logs in $S)" >&2; exit 1
done
echo "OK: sshd 127.0.0.1:2222 (vpnuser/vpnpass), tinyproxy 127.0.0.1:8080, stunnel 127.0.0.1:4443 (state: $S)"
