#!/usr/bin/env python3
"""Stand-in for the PC program that the TV app pairs with (an outside program, not this one).

It pairs with the TV by sending the code shown on the TV to the TV's port 8792, and serves what
the TV asks of a paired PC: /tv.json (the session's state), /tv (the page the TV lays over the
picture; its script calls VITTV.alive()) and /tv/forget. Commands on stdin:
  pair ADDRESS CODE | overlays on|off | forget | quit
usage: pc.py [--port 8790] [--name NAME]
"""
import argparse
import json
import secrets
import socket
import sys
import threading
import urllib.error
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE = """<!doctype html><meta charset="utf-8"><body style="background:transparent">
<p style="color:#fff;font:32px sans-serif;text-align:center">%s</p>
<script>function beat(){if(window.VITTV)VITTV.alive()}beat();setInterval(beat,5000)</script>"""

tokens = set()
state = {"overlays": True}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        token = parse_qs(url.query).get("t", [""])[0]
        if url.path == "/tv.json":
            if token in tokens:
                self.answer(200, "application/json", json.dumps({"areas": [], "overlays": state["overlays"]}, separators=(",", ":")))
            else:
                self.answer(403, "application/json", "{}")
        elif url.path == "/tv":
            self.answer(200, "text/html; charset=utf-8", PAGE % args.name)
        elif url.path == "/tv/forget":
            tokens.discard(token)
            self.answer(200, "application/json", "{}")
        else:
            self.answer(404, "text/plain", "")

    def answer(self, status, kind, body):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *a):
        print("pc: " + fmt % a, flush=True)


def pair(address, code):
    """Sends the TV's code with this PC's private address and a new token."""
    probe = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    probe.connect((address, 8792))
    own = probe.getsockname()[0]
    probe.close()
    token = secrets.token_hex(16)
    body = json.dumps({"code": code, "pc": "%s:%d" % (own, args.port), "token": token, "pc_name": args.name})
    req = urllib.request.Request("http://%s:8792/vit-tv/pair" % address, body.encode(),
                                 {"X-Vit": "1", "Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(req, timeout=5) as r:
            status, text = r.status, r.read().decode()
    except urllib.error.HTTPError as e:
        status, text = e.code, e.read().decode()
    except OSError as e:
        status, text = 0, str(e)
    if status == 200:
        tokens.clear()
        tokens.add(token)
    print("pair: %d %s" % (status, text), flush=True)


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8790)
parser.add_argument("--name", default="PC")
args = parser.parse_args()
server = ThreadingHTTPServer(("0.0.0.0", args.port), Handler)
threading.Thread(target=server.serve_forever, daemon=True).start()
print("pc: listening on port %d" % args.port, flush=True)
for line in sys.stdin:
    words = line.split()
    if words[:1] == ["pair"] and len(words) == 3:
        pair(words[1], words[2])
    elif words[:1] == ["overlays"] and len(words) == 2:
        state["overlays"] = words[1] == "on"
        print("overlays:", words[1], flush=True)
    elif words == ["forget"]:
        tokens.clear()
        print("forgotten", flush=True)
    elif words == ["quit"]:
        break
    elif words:
        print("commands: pair ADDRESS CODE | overlays on|off | forget | quit", flush=True)
server.shutdown()
