#!/usr/bin/env python3
"""Stand-in for the app's update servers (outside programs): serves over HTTPS, on port 443 for
play.primary.example, app.primary.example and app.secondary.example, the files of a folder
(tv.json, min.json, the apk) under /gtr/dl/ and /dl/, and logs the query of each /tv-seen beacon.
Its certificate, for those three names, is made at start with openssl and written to --cert, for
the app's host to trust; point the names at this machine with stubs/hosts.
usage: updates.py --dir FOLDER --cert CERT.pem [--port 443]
"""
import argparse
import os
import ssl
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

NAMES = ["play.primary.example", "app.primary.example", "app.secondary.example"]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/tv-seen":
            print("beacon: %s" % url.query, flush=True)
            return self.answer(200, b"ok")
        for prefix in ("/gtr/dl/", "/dl/"):
            name = url.path[len(prefix):]
            if url.path.startswith(prefix) and "/" not in name and os.path.isfile(os.path.join(args.dir, name)):
                with open(os.path.join(args.dir, name), "rb") as f:
                    return self.answer(200, f.read())
        self.answer(404, b"not found")

    def answer(self, status, data):
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *a):
        print("updates: %s %s" % (self.headers.get("Host"), fmt % a), flush=True)


parser = argparse.ArgumentParser()
parser.add_argument("--dir", required=True)
parser.add_argument("--cert", required=True)
parser.add_argument("--port", type=int, default=443)
args = parser.parse_args()
key = args.cert + ".key"
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=" + NAMES[0],
                "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in NAMES), "-keyout", key, "-out", args.cert],
               check=True, capture_output=True)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(args.cert, key)
server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("updates: listening on 127.0.0.1:%d for %s" % (args.port, " ".join(NAMES)), flush=True)
server.serve_forever()
