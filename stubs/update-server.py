#!/usr/bin/env python3
"""Stand-in for the update server that the app's client (org.openapitools.client) asks.

It serves the release files (APKs) given on the command line, on a loopback port:
  GET /app/latest-version?packageName=P  the release of P with the highest build, as JSON
                                         {build, versionShort, changeLog, installUrl}; 404 if none
  GET /files/NAME                        the release file NAME
The package, build (versionCode) and version name of each file are read with aapt.
The first line it prints is its base URL, for -Dxuanwu.api.basePath.
Usage: update-server.py [--port N] FILE.apk ...
"""
import argparse
import json
import os
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse


def read_release(path):
    out = subprocess.run(['aapt', 'dump', 'badging', path], capture_output=True, text=True).stdout
    m = re.search(r"package: name='([^']*)' versionCode='(\d+)' versionName='([^']*)'", out)
    if not m:
        sys.exit(f'{path}: no package, versionCode and versionName found')
    return {'name': os.path.basename(path), 'path': path, 'package': m.group(1),
            'build': int(m.group(2)), 'version': m.group(3)}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, kind, body):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/app/latest-version':
            package = parse_qs(url.query).get('packageName', [''])[0]
            found = [r for r in self.server.releases if r['package'] == package]
            if not found:
                return self.answer(404, 'application/json', json.dumps({'message': f'no release of {package}'}).encode())
            r = max(found, key=lambda r: r['build'])
            body = {'build': r['build'], 'versionShort': r['version'], 'changeLog': f"release file {r['name']}",
                    'installUrl': f"{self.server.base}/files/{quote(r['name'])}"}
            return self.answer(200, 'application/json', json.dumps(body).encode())
        if url.path.startswith('/files/'):
            for r in self.server.releases:
                if r['name'] == unquote(url.path[len('/files/'):]):
                    with open(r['path'], 'rb') as f:
                        return self.answer(200, 'application/vnd.android.package-archive', f.read())
        self.answer(404, 'text/plain', b'not found')


def main():
    parser = argparse.ArgumentParser(description='Stand-in update server')
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('files', nargs='+')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.releases = [read_release(f) for f in args.files]
    server.base = f'http://127.0.0.1:{server.server_address[1]}'
    print(server.base, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
