#!/usr/bin/env python3
"""Stand-in for the app's web back end (MainActivity.URL): member sessions, push registrations and
the push queue the app polls, kept in memory. Python 3 standard library only.

  python3 stubs/server.py [--port 8080] [MEMBER_KEY ...]
  curl 'http://localhost:8080/send-push?message=Hello'    queues a push (the site's admin side)
"""
import argparse
import json
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

members = set()
pushes = []  # (sq_push, message), oldest first


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/app.push.php":
            due = [p for p in pushes if p[0] > int(query.get("sq_push") or 0)]
            self.answer({"sq_push": str(due[0][0]), "message": due[0][1]} if due else {"sq_push": "", "message": ""})
        elif url.path == "/send-push":
            pushes.append((len(pushes) + 1, query.get("message", "")))
            self.answer({"result": "OK", "sq_push": str(len(pushes))})
        elif url.path == "/":
            self.answer("<html><body><h1>Zalrodex</h1></body></html>", "text/html")
        else:
            self.send_error(404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        path = urlparse(self.path).path
        if path == "/api-member-auth.php":
            key = form.get("memberKey", "")
            if key in members:
                self.answer({"result": "OK", "memberKey": key, "sess": uuid.uuid4().hex})
            else:
                self.answer({"result": "FAIL"})
        elif path == "/push-register.php":
            print("push key registered:", form, flush=True)
            self.answer({"result": "OK"})
        else:
            self.send_error(404)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("member_keys", nargs="*")
    args = parser.parse_args()
    members.update(args.member_keys)
    print("listening on http://localhost:%d" % args.port, flush=True)
    ThreadingHTTPServer(("localhost", args.port), Handler).serve_forever()
