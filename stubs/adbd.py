#!/usr/bin/env python3
"""Stand-in for the TV's adbd (a device's daemon, not rebuilt here): the part of the ADB protocol
that dadb uses to run one shell command with its exit code.

It takes the connection (CNXN), asks for key authentication (AUTH) and accepts the host's public
key only when started with --allow, as a user pressing "Allow" would; signatures are never
recognised, so every connection shows its key. A shell stream ("shell,v2,raw:COMMAND") answers in
shell protocol v2. `appops set PACKAGE SYSTEM_ALERT_WINDOW allow` for --package prints
"grant PACKAGE" on stdout, for whoever runs the app to grant it; other commands exit 1 with an
error text.
usage: adbd.py --package PACKAGE [--port 5555] [--allow]
"""
import argparse
import os
import socket
import struct
import sys
import threading

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack("<I", c)[0] for c in (b"CNXN", b"AUTH", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
TOKEN, SIGNATURE, RSAPUBLICKEY = 1, 2, 3


def send(sock, command, arg0, arg1, data=b""):
    sock.sendall(struct.pack("<6I", command, arg0, arg1, len(data), sum(data) & 0xFFFFFFFF, command ^ 0xFFFFFFFF) + data)


def read(sock, n):
    data = b""
    while len(data) < n:
        part = sock.recv(n - len(data))
        if not part:
            raise EOFError
        data += part
    return data


def receive(sock):
    command, arg0, arg1, length, _, _ = struct.unpack("<6I", read(sock, 24))
    return command, arg0, arg1, read(sock, length)


def shell(command):
    """Runs the one command this device knows: (exit code, stdout, stderr)."""
    if command.split() == ["appops", "set", args.package, "SYSTEM_ALERT_WINDOW", "allow"]:
        print("grant " + args.package, flush=True)
        return 0, b"", b""
    return 1, b"", ("/system/bin/sh: %s: not allowed on this device\n" % command).encode()


def packet(kind, data):
    return struct.pack("<BI", kind, len(data)) + data


def serve(sock):
    try:
        while True:
            command, arg0, _, data = receive(sock)
            if command == CNXN or (command == AUTH and arg0 == SIGNATURE):
                send(sock, AUTH, TOKEN, 0, os.urandom(20))
            elif command == AUTH and arg0 == RSAPUBLICKEY:
                if args.allow:
                    send(sock, CNXN, 0x01000000, 256 * 1024, b"device::features=shell_v2,cmd\0")
                else:
                    send(sock, AUTH, TOKEN, 0, os.urandom(20))
            elif command == OPEN:
                service = data.rstrip(b"\0").decode()
                if not service.startswith("shell,v2,raw:"):
                    send(sock, CLSE, 0, arg0)
                    continue
                code, out, err = shell(service[len("shell,v2,raw:"):])
                send(sock, OKAY, 1, arg0)
                send(sock, WRTE, 1, arg0, packet(1, out) + packet(2, err) + packet(3, bytes([code])))
                send(sock, CLSE, 1, arg0)
    except (EOFError, OSError):
        pass
    finally:
        sock.close()


parser = argparse.ArgumentParser()
parser.add_argument("--package", required=True)
parser.add_argument("--port", type=int, default=5555)
parser.add_argument("--allow", action="store_true")
args = parser.parse_args()
server = socket.create_server(("127.0.0.1", args.port), reuse_port=False)
print("adbd: listening on 127.0.0.1:%d, keys %s" % (args.port, "allowed" if args.allow else "refused"), flush=True)
while True:
    client, _ = server.accept()
    threading.Thread(target=serve, args=(client,), daemon=True).start()
