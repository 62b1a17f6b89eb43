#!/usr/bin/env python3
"""Stand-in for the app's own server, which can't be had here. It serves exactly the calls the app
makes, from state kept in memory and loaded from a JSON file; /api/ calls need the token it was
started with. Version and name of the served APK are read with Debian's aapt.
Usage: python3 stubs/server.py PORT TOKEN DATA.json APK
In DATA.json a reminder may give "due_in" (seconds after the start) instead of "due" (epoch ms)."""
import hashlib, json, re, subprocess, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port, token, apk = int(sys.argv[1]), sys.argv[2], sys.argv[4]
state = json.load(open(sys.argv[3], encoding="utf-8"))
now_ms = lambda: int(time.time() * 1000)
for r in state["reminders"]:
    if "due_in" in r: r["due"] = now_ms() + 1000 * r.pop("due_in")


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj=None, raw=None):
        body = raw if raw is not None else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/octet-stream" if raw is not None else "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self): self.route()
    def do_POST(self): self.route()

    def route(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        call = f"{self.command} {self.path}"
        if self.path.startswith("/api/") and self.headers.get("Authorization") != f"Bearer {token}":
            return self.reply(401, {"ok": False, "error": "unauthorized"})
        if call == "GET /api/sync?since=0":
            return self.reply(200, {"ok": True, "reminders": state["reminders"]})
        if call == "GET /api/alerts/pending":
            return self.reply(200, {"ok": True, "alerts": [a for a in state["alerts"] if not a.get("acked")]})
        if call == "GET /app-version":
            out = subprocess.run(["aapt", "dump", "badging", apk], capture_output=True, text=True).stdout
            vc, vn = re.search(r"versionCode='(\d+)' versionName='([^']*)'", out).groups()
            sha = hashlib.sha256(open(apk, "rb").read()).hexdigest()
            return self.reply(200, {"ok": True, "vc": int(vc), "vn": vn, "sha256": sha})
        if call == "GET /app-apk":
            return self.reply(200, raw=open(apk, "rb").read())
        m = re.fullmatch(r"POST /api/(alerts|reminders)/(\d+)/(ack|done|snooze)", call)
        item = m and next((x for x in state[m[1]] if str(x["id"]) == m[2]), None)
        if not item or (m[1] == "alerts") != (m[3] == "ack"):
            return self.reply(404, {"ok": False, "error": "not found"})
        if m[3] == "ack": item["acked"] = True
        elif m[3] == "done": item["status"] = "done"
        else: item["due"] = now_ms() + 60_000 * int(body.get("minutes", 10))
        self.reply(200, {"ok": True})


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
