-- The XMPP server for the tests and the run command: Debian's prosody on this machine, no TLS.
-- Start from the project folder: prosody --config stubs/prosody/prosody.cfg.lua
run_as_root = true
daemonize = false
data_path = "target/prosody"
pidfile = "prosody.pid"
modules_enabled = { "roster"; "saslauth"; "disco"; "private"; "vcard4"; "vcard_legacy"; "register";
                    "blocklist"; "pep"; "ping"; "presence"; "message"; "iq"; }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
c2s_ports = { 5222 }
s2s_ports = {}
log = { info = "target/prosody/prosody.log" }
VirtualHost "localhost"
Component "conference.localhost" "muc"
