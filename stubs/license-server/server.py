#!/usr/bin/env python3
# Stand-in for the WDM licence server (the one LicenseConfig points the program at: http://127.0.0.1:8787
# by default, also reachable through -Dwdm.license.url / WDM_LICENSE_URL while license.properties is not
# locked). It is NOT the licence server: it knows no key, holds no signing key and NEVER issues a token.
#
# What it does:
#   - Listens on 127.0.0.1:8787 (--host / --port to change it).
#   - Answers every request, whatever the method and path (License posts to /api/v1/license/activate,
#     /api/v1/license/validate and /api/v1/license/deactivate), with HTTP 403 and the JSON object
#     {"error": "invalid_key"}.
#     LicenseClient turns that into a refusal carrying the code, so activation returns the code and a
#     check leaves the licence BLOCKED: the program stays in free mode.
#   - Logs one line per request on stderr: method, path, X-WDM-Ts and whether X-WDM-Sig is present.
#     The signature is not checked (its key is the device's request id, which this stand-in never keeps).
import argparse
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_BODY = 65536


class RefusingHandler(BaseHTTPRequestHandler):
    server_version = "WDM-License-Standin/1"

    def _refuse(self, with_body=True):
        # The request body is read (bounded) and dropped, so the client never sees a reset connection.
        try:
            length = min(int(self.headers.get("Content-Length") or 0), MAX_BODY)
        except ValueError:
            length = 0
        if length > 0:
            self.rfile.read(length)
        sys.stderr.write("%s %s ts=%s sig=%s -> 403 invalid_key\n" % (
            self.command, self.path, self.headers.get("X-WDM-Ts", "-"),
            "yes" if self.headers.get("X-WDM-Sig") else "no"))
        body = json.dumps({"error": "invalid_key"}).encode("utf-8")
        self.send_response(403)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        if with_body:
            self.wfile.write(body)

    def do_POST(self):
        self._refuse()

    do_GET = do_PUT = do_DELETE = do_PATCH = do_OPTIONS = do_POST

    def do_HEAD(self):
        self._refuse(with_body=False)

    def log_message(self, fmt, *args):
        pass  # one line per request is written by _refuse


def main():
    p = argparse.ArgumentParser(description="WDM licence server stand-in: refuses every request.")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8787)
    a = p.parse_args()
    httpd = ThreadingHTTPServer((a.host, a.port), RefusingHandler)
    sys.stderr.write("licence server stand-in on http://%s:%d, refusing everything with 403 invalid_key\n"
                     % (a.host, a.port))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
