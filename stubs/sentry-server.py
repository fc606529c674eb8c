#!/usr/bin/env python3
# Stand-in for Sentry's server, which can't be had here: listens on the port of the app's DSN
# (meta-data io.sentry.dsn in src/main/AndroidManifest.xml), takes the envelopes that Sentry's SDK
# posts (gzipped or not) and prints one line per event: level, logger, message or exception, extras
# (the crash data) and breadcrumbs.
#   python3 stubs/sentry-server.py [PORT]
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def items(envelope):
    """The (header, payload) of each item of an envelope: a header line, then items, each a header
    line and a payload of the length that the SDK gives in it."""
    rest = envelope.split(b"\n", 1)[1]
    while rest.strip():
        header, rest = rest.split(b"\n", 1)
        header = json.loads(header)
        payload, rest = rest[:header["length"]], rest[header["length"] + 1:]
        yield header, payload


def describe(event):
    message = event.get("message") or {}
    text = [message["message"]] if message else []
    for exception in (event.get("exception") or {}).get("values", []):
        text.append("%s: %s" % (exception.get("type"), exception.get("value")))
    crumbs = [crumb.get("message") or "%s %s" % (crumb.get("category"), json.dumps(crumb.get("data")))
              for crumb in event.get("breadcrumbs", [])]
    return "event %s %s: %s extra=%s breadcrumbs=%s" % (
        event.get("level", "error"), event.get("logger"), " ".join(text),
        json.dumps(event.get("extra", {}), sort_keys=True), json.dumps(crumbs))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        if self.path.rstrip("/").endswith("/envelope"):
            for header, payload in items(body):
                if header.get("type") == "event":
                    print(describe(json.loads(payload)), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(b"{}")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8799
    print("sentry stand-in listening on localhost:%d" % port, flush=True)
    HTTPServer(("localhost", port), Handler).serve_forever()
