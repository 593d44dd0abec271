#!/usr/bin/env python3
"""Local stand-in for the app's wallpaper server, which is not reachable here. It does that
server's work from its own data folder: files by name, the Retrofit list endpoints of
http/HttpApi.java computed from its catalogue (wallpaper.db), the like/watchs/log posts recorded,
and the caller's country for utils.IpQuery. Binds 127.0.0.1 only.

  python3 stubs/server/server.py --port 8765 [--data DIR]... [--records DIR] [--country us]

--port 0 picks a free port; the first stdout line is "listening on http://127.0.0.1:<port>/".
--data may be given more than once: a file is looked up in each folder in turn, then in
stubs/server/data, so a test can put only its own appInfo.json in a folder of its own.
Recorded posts: GET /records/<like|watchs|log> (JSON array), also appended to <records>/<kind>.jsonl.
"""
import argparse, io, json, mimetypes, os, sqlite3, sys, tempfile, threading, time, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DEFAULT_DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
RECORD_KINDS = ("like", "watchs", "log")


def envelope(data):
    """http/Data: code, msg, time, data, success."""
    return {"code": "0", "msg": "ok", "time": str(int(time.time() * 1000)), "data": data, "success": True}


def raw(data):
    """Body read by http/JSONObserver: success, msg, data."""
    return {"success": True, "msg": "ok", "data": data}


def wallpaper(row):
    """bean/Wallpaper as Gson maps it (field names; no annotations in the class)."""
    return {"resourceId": row["resourceId"], "resourceMode": row["resourceMode"], "resourceName": row["resourceName"],
            "name": row["name"], "downloadUrl": row["downloadUrl"], "thumbnail": row["thumbnail"],
            "isVip": row["isVip"], "isVipBol": row["isVip"] == 1, "unlockToken": row["unlock_token"],
            "categoryId": row["category"], "keywords": row["keywords"], "specialId": row["specialId"],
            "animationUrl": row["animationUrl"], "updateTime": row["update_date"], "hot": row["hot"],
            "extra": row["extra"]}


def category(row, mode=0):
    """bean/CategoryInfo.fromJsonArr keys (thumbnail is required there)."""
    return {"categoryId": row["id"], "categoryName": row["title"], "thumbnail": row["imgSrc"],
            "icon": row["imgSrc"], "resourceMode": mode}


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, data_dirs, records_dir, country):
        super().__init__(("127.0.0.1", port), Handler)
        self.data_dirs, self.records_dir, self.country = data_dirs, records_dir, country
        self.records = {k: [] for k in RECORD_KINDS}
        self.lock = threading.Lock()

    def find(self, name):
        for d in self.data_dirs:
            path = os.path.normpath(os.path.join(d, name))
            if path.startswith(os.path.normpath(d) + os.sep) and os.path.isfile(path):
                return path
        return None

    def db(self):
        conn = sqlite3.connect("file:%s?mode=ro" % self.find("wallpaper.db"), uri=True)
        conn.row_factory = sqlite3.Row
        return conn

    def record(self, kind, form):
        entry = dict(form, time=int(time.time() * 1000))
        with self.lock:
            self.records[kind].append(entry)
            with open(os.path.join(self.records_dir, kind + ".jsonl"), "a") as f:
                f.write(json.dumps(entry) + "\n")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def form(self):
        url = urlsplit(self.path)
        params = parse_qs(url.query, keep_blank_values=True)
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            params.update(parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True))
        return url.path, {k: v[-1] for k, v in params.items()}

    def do_GET(self):
        path, form = self.form()
        if path.startswith("/wallpaper/file/"):
            self.file(unquote(path[len("/wallpaper/file/"):]))
        elif path.startswith("/records/") and path[len("/records/"):] in RECORD_KINDS:
            with self.server.lock:
                self.send(200, list(self.server.records[path[len("/records/"):]]))
        elif path == "/wallpaper/ipCountry":
            self.send(200, self.api_ipCountry(None, form))
        else:
            self.send(404, {"success": False, "msg": "not found"})

    def do_POST(self):
        path, form = self.form()
        if path.strip("/") in RECORD_KINDS:
            self.server.record(path.strip("/"), form)
            self.send(200, {"success": True, "msg": "ok"})
        elif path.startswith("/wallpaper/") and hasattr(self, "api_" + path[len("/wallpaper/"):]):
            db = self.server.db()
            try:
                self.send(200, getattr(self, "api_" + path[len("/wallpaper/"):])(db, form))
            finally:
                db.close()
        else:
            self.send(404, {"success": False, "msg": "not found"})

    def file(self, name):
        path = self.server.find(name)
        if path:
            with open(path, "rb") as f:
                return self.send(200, f.read(), mimetypes.guess_type(name)[0] or "application/octet-stream")
        db_path = name.endswith(".db.zip") and self.server.find(name[:-4])
        if db_path:
            # the catalogue db zip the app's AppConfig.updateDb unpacks: a plain zip, one entry
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                z.write(db_path, os.path.basename(db_path))
            return self.send(200, buf.getvalue(), "application/zip")
        self.send(404, b"not found", "text/plain")

    @staticmethod
    def page(form):
        page_no, page_size = int(form.get("pageNo", 0)), int(form.get("pageSize", 30))
        return page_no, page_size, page_size * page_no

    def list_data(self, db, sql, args, form, convert):
        """Zero-based pages, as the app pages its own catalogue: ListData list/totalCount/pageNo/pageSize."""
        page_no, page_size, offset = self.page(form)
        total = db.execute("select count(*) from (%s)" % sql, args).fetchone()[0]
        rows = db.execute(sql + " limit ? offset ?", args + [page_size, offset]).fetchall()
        return {"list": [convert(db, r) for r in rows], "totalCount": total, "pageNo": page_no, "pageSize": page_size}

    def api_ipCountry(self, db, form):
        """Data<String>: the caller's country code (utils.IpQuery)."""
        return envelope(self.server.country)

    def api_findWallpaper(self, db, form):
        where, args = ["enable=1"], []
        if "keywords" in form:
            where.append("(resourceName like ? or name like ? or keywords like ?)")
            args += ["%" + form["keywords"] + "%"] * 3
        if form.get("resourceMode"):
            modes = [int(m) for m in form["resourceMode"].split(",")]
            where.append("resourceMode in (%s)" % ",".join("?" * len(modes)))
            args += modes
        if int(form.get("categoryId", 0)) > 0:
            where.append("category=?")
            args.append(int(form["categoryId"]))
        sql = "select * from wp_wallpaper where %s order by hot desc, update_date desc" % " and ".join(where)
        return envelope(self.list_data(db, sql, args, form, lambda db, r: wallpaper(r)))

    def api_getIndex(self, db, form):
        # one home section per shown category with its hottest wallpapers
        def section(db, c):
            rows = db.execute("select * from wp_wallpaper where category=? and enable=1 order by hot desc limit 6",
                              [c["id"]]).fetchall()
            return dict(category(c), wallpapers=[wallpaper(r) for r in rows])
        sql = "select * from wp_category where sort_index != -1 order by sort_index"
        return envelope(self.list_data(db, sql, [], form, section))

    def api_getCategoryByTyp(self, db, form):
        mode = int(form.get("resourceMode", 0))
        rows = db.execute("select * from wp_category where sort_index != -1 and id in (select distinct category"
                          " from wp_wallpaper where resourceMode=? and enable=1) order by sort_index", [mode])
        return raw([category(r, mode) for r in rows])

    def api_getAllCategory(self, db, form):
        return raw([category(r) for r in db.execute("select * from wp_category where sort_index != -1 order by sort_index")])

    def api_getThemeCategory(self, db, form):
        rows = db.execute("select * from wp_category where isTheme=1 and sort_index != -1 order by sort_index")
        return raw([category(r) for r in rows])

    def api_getAllBanners(self, db, form):
        banners = []
        for i, b in enumerate(db.execute("select rowid, * from wp_banner").fetchall()):
            w = db.execute("select * from wp_wallpaper where resourceId=?", [b["wallpaperId"]]).fetchone()
            banners.append({"id": str(b["rowid"]), "url": b["url"], "isAd": b["isAd"], "title": b["title"],
                            "titleEn": b["title"], "wallpaper": wallpaper(w) if w else None, "sn": i})
        return envelope(banners)

    def api_getTheme(self, db, form):
        # themes of a category ("id," in wp_theme.category; no id or -1: all); wallpapers by specialId
        cid, where, args = int(form.get("id", -1)), "", []
        if cid != -1:
            where, args = " where category like ?", ["%" + str(cid) + ",%"]

        def theme(db, t):
            rows = db.execute("select * from wp_wallpaper where specialId=? and enable=1", [t["id"]]).fetchall()
            return {"id": t["id"], "headline": t["headline"], "subhead": t["subhead"], "headlineEn": t["headlineEn"],
                    "subheadEn": t["subheadEn"], "imgSrc": t["imgSrc"], "number": t["number"], "isFree": t["isFree"],
                    "isFreeBool": t["isFree"] == 1, "wallpapers": [wallpaper(r) for r in rows]}
        return envelope(self.list_data(db, "select * from wp_theme" + where + " order by number", args, form, theme))


def main():
    p = argparse.ArgumentParser(description="local wallpaper server")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data", action="append", default=[], help="data folder tried before stubs/server/data")
    p.add_argument("--records", default=None, help="folder for like/watchs/log .jsonl (default: a temp dir)")
    p.add_argument("--country", default="us")
    a = p.parse_args()
    records = a.records or tempfile.mkdtemp(prefix="wallpaper-records-")
    os.makedirs(records, exist_ok=True)
    server = Server(a.port, a.data + [DEFAULT_DATA], records, a.country)
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    print("records in " + records, file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
