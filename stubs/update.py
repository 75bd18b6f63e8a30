#!/usr/bin/env python3
"""Stand-in for the update server. No outside server can be reached here, so this HTTP server
on loopback serves the manifest the program's Update reads (/manifest.json, offering the version
given with --version) and the update file it names (/AppUpdate, a small generated archive).
Point the program at it with -Drdt.update.url=http://127.0.0.1:PORT/manifest.json

    python3 stubs/update.py --port 8766 --version v.1.0.1
"""
import argparse
import io
import json
import tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def update_file(version):
    buffer = io.BytesIO()
    with tarfile.open(fileobj=buffer, mode="w:gz") as archive:
        notes = ("RDT %s\n" % version).encode()
        info = tarfile.TarInfo("RDT-%s/README" % version)
        info.size = len(notes)
        archive.addfile(info, io.BytesIO(notes))
    return buffer.getvalue()


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--version", default="v.1.0.1")
    args = parser.parse_args()
    payload = update_file(args.version)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            base = "http://127.0.0.1:%d" % self.server.server_address[1]
            if self.path == "/manifest.json":
                body = json.dumps({"latestVersion": args.version, "macUrl": base + "/AppUpdate",
                                   "windowsUrl": base + "/AppUpdate", "linuxUrl": base + "/AppUpdate"}).encode()
            elif self.path == "/AppUpdate":
                body = payload
            else:
                self.send_error(404)
                return
            self.send_response(200)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *log_args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("update listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
