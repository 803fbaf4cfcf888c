#!/usr/bin/env python3
# Stand-in for the Canale Locale site: its two feed pages and their "load more" call.
# Usage: canale_locale.py PORT [VIDEOS]; VIDEOS is a TSV: feed, YouTube id, title.
import html, json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

NONCE = secrets.token_hex(5)
videos = {}
for line in open(sys.argv[2] if len(sys.argv) > 2 else "stubs/videos.tsv", encoding="utf-8"):
    feed, video, title = line.rstrip("\n").split("\t")
    videos.setdefault(feed, []).append((video, title))


class Site(BaseHTTPRequestHandler):
    def answer(self, code, body):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(body.encode())

    def do_GET(self):
        feed = {"/breaking-news/": "breaking", "/on-demand/": "on-demand"}.get(self.path)
        if not feed:
            return self.answer(404, "")
        atts = html.escape(json.dumps({"feed": feed, "num": 3}))
        self.answer(200, '<script>var sbyOptions = {"nonce":"%s"};</script>\n'
                    '<div data-feedid="sby_%s" data-postid="12" data-shortcode-atts="%s"></div>' % (NONCE, feed, atts))

    def do_POST(self):
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode()).items()}
        if self.path != "/wp-admin/admin-ajax.php" or form.get("action") != "sby_load_more_clicked" or form.get("nonce") != NONCE:
            return self.answer(403, "-1")
        atts = json.loads(form["atts"])
        offset = int(form["offset"])
        feed = videos.get(atts["feed"], [])
        page = feed[offset:offset + atts["num"]]
        block = "".join('<div data-video-id="%s"%s></div>'
                        % (video, ' data-video-title="%s"' % html.escape(title) if title else "") for video, title in page)
        self.answer(200, json.dumps({"html": block, "feedStatus": {"shouldPaginate": offset + len(page) < len(feed)}}))


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Site)
print(server.server_address[1], flush=True)
server.serve_forever()
