#!/usr/bin/env python3
"""Builds the local wallpaper server's data folder (stubs/server/data) and the catalogue the app
ships (src/main/assets: wallpaper.db, recommend.json, notifies.json). Run once from anywhere;
the outputs are committed. Pictures are plain solid colours (one shape per layer) that tell the
wallpapers apart. Needs ffmpeg for the videos (kept when already present)."""
import json, os, sqlite3, struct, subprocess, zipfile, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
ASSETS = os.path.join(HERE, "..", "..", "src", "main", "assets")

# id, mode, name, category, isVip, unlock_token (-1 ad, 0 free, >0 diamonds), hot, keywords, colour
ROWS = [
    ("w1", 0, "Red Sunset", 8, 0, 0, 980, "sunset,nature,red", (220, 60, 40)),
    ("w2", 0, "Blue Car", 3, 0, -1, 930, "car,blue", (40, 90, 220)),
    ("w3", 0, "Green Forest", 8, 0, 30, 610, "forest,nature,green", (40, 160, 70)),
    ("w4", 0, "Golden Hero", 1, 1, 0, 870, "people,hero,gold", (230, 180, 30)),
    ("w5", 1, "3D Castle", 9, 0, 0, 760, "castle,fantasy", (120, 60, 170)),
    ("w6", 1, "3D Racer", 3, 0, 20, 540, "car,racer", (240, 120, 20)),
    ("w7", 2, "4D Space", 9, 1, 0, 950, "space,cool", (20, 20, 90)),
    ("w8", 2, "4D Tiger", 8, 0, -1, 820, "tiger,animal", (250, 150, 60)),
    ("w9", 4, "Ocean Waves", 8, 0, 0, 900, "ocean,sea,video", (0, 150, 200)),
    ("w10", 4, "Movie Night", 12, 0, 50, 500, "movie,night", (60, 40, 40)),
    ("w11", 5, "Gravity Cube", 14, 0, -1, 700, "game,gravity,cube", (200, 40, 160)),
    ("w12", 5, "Cartoon World", 13, 1, 0, 660, "cartoon,gravity", (250, 220, 80)),
    ("w13", 6, "Screen Gradient", 10, 0, 0, 890, "gradient,moving", (255, 100, 150)),
    ("w14", 6, "Magic Line", 10, 0, -1, 720, "line,moving", (100, 255, 200)),
    ("w15", 6, "Fireworks", 9, 0, 0, 840, "fireworks,moving", (255, 60, 0)),
    ("w16", 6, "Fine Rain", 8, 0, 10, 580, "rain,moving", (90, 110, 140)),
    ("w17", 6, "Rain Snow", 13, 1, 0, 520, "snow,moving", (230, 240, 255)),
    # only in the server's catalogue (db version 6) and its recommend.json
    ("w18", 0, "New Arrival", 1, 0, 0, 990, "people,new", (0, 200, 120)),
    ("w19", 2, "4D Nebula", 12, 0, 40, 480, "nebula,space", (150, 0, 220)),
]
SHIPPED = 17
CANVAS = {"w13": "ScreenGradient", "w14": "MagicLine", "w15": "Fireworks", "w16": "FineRain", "w17": "RainSnow"}
CATEGORIES = [(1, "People", 1), (3, "Car", 0), (8, "Nature/Animals", 1), (9, "Cool/Fantasy", 0),
              (12, "Movies", 0), (13, "Cartoon", 0), (14, "Games", 0), (10, "Other", 0)]
CLEAR = (0, 0, 0, 0)


def png(w, h, colour, rect=None, fill=None):
    """RGBA PNG bytes: colour everywhere, or fill inside rect (x0, y0, x1, y1) on colour."""
    bg = bytes(colour) * w
    rows = []
    for y in range(h):
        row = bg
        if rect and rect[1] <= y < rect[3]:
            row = bytes(colour) * rect[0] + bytes(fill) * (rect[2] - rect[0]) + bytes(colour) * (w - rect[2])
        rows.append(b"\0" + row)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb" if isinstance(data, bytes) else "w") as f:
        f.write(data)


def download_url(wid, mode):
    return {0: "wallpapers/%s.png", 4: "wallpapers/%s.mp4", 6: ""}.get(mode, "wallpapers/%s.zip").replace("%s", wid)


def extra(wid, name, mode):
    if mode == 5:
        return json.dumps({"sceneName": name.replace(" ", "")})
    if mode == 6:
        e = {"customName": CANVAS[wid]}
        if CANVAS[wid] == "ScreenGradient":
            e["mode"] = 0
        return json.dumps(e)
    return ""


def make_files(wid, mode, c):
    rgba, other = c + (255,), (255 - c[0], 255 - c[1], 255 - c[2], 255)
    write(os.path.join(DATA, "thumbs", wid + ".png"), png(180, 320, rgba))
    W, H = 360, 640
    if mode == 0:
        write(os.path.join(DATA, "wallpapers", wid + ".png"), png(W, H, rgba))
    elif mode == 4:
        mp4 = os.path.join(DATA, "wallpapers", wid + ".mp4")
        if not os.path.exists(mp4):
            subprocess.run(["ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                            "color=c=0x%02x%02x%02x:s=180x320:d=1:r=10" % c, "-c:v", "libx264",
                            "-pix_fmt", "yuv420p", "-movflags", "+faststart", mp4], check=True)
    elif mode in (1, 2, 5):
        if mode == 1:  # older layer naming: back / middle / front
            layers = {"back.png": png(W, H, rgba), "middle.png": png(W, H, CLEAR, (60, 240, 300, 560), other),
                      "front.png": png(W, H, CLEAR, (130, 420, 230, 620), (255, 255, 255, 255))}
        elif mode == 2:  # newer naming: layer_<index>[mask]#x<powerX>,y<powerY>
            layers = {"layer_0#x1.0,y1.0.png": png(W, H, rgba),
                      "layer_1#x0.5,y0.5.png": png(W, H, CLEAR, (90, 200, 270, 460), other),
                      "layer_1mask#x0.5,y0.5.png": png(W, H, (0, 0, 0, 255), (90, 200, 270, 460), (255, 255, 255, 255))}
        else:  # Unity scene placeholder (the stand-in player does not read it)
            layers = {wid + ".scene": "placeholder Unity scene for %s\n" % wid}
        with zipfile.ZipFile(os.path.join(DATA, "wallpapers", wid + ".zip"), "w", zipfile.ZIP_DEFLATED) as z:
            for n, d in layers.items():
                z.writestr(n, d)


def make_db(path, rows):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("""
        create table wp_wallpaper(resourceId text primary key, resourceMode integer, resourceName text,
            downloadUrl text, thumbnail text, name text, keywords text, specialId text, animationUrl text,
            extra text, isVip integer, unlock_token integer, hot integer, category integer,
            update_date integer, enable integer default(1));
        create table wp_category(id integer primary key, title text, imgSrc text, isTheme integer, sort_index integer);
        create table wp_recommend(resourceId text, updateDate integer);
        create table wp_banner(url text, title text, isAd integer, wallpaperId text);
        create table wp_theme(id text, headline text, subhead text, headlineEn text, subheadEn text,
            imgSrc text, number integer, isFree integer, category text);""")
    for i, (wid, mode, name, cat, vip, token, hot, kw, c) in enumerate(rows):
        db.execute("insert into wp_wallpaper values(?,?,?,?,?,?,?,'','',?,?,?,?,?,?,1)",
                   (wid, mode, name.lower().replace(" ", "_"), download_url(wid, mode), "thumbs/%s.png" % wid,
                    name, kw, extra(wid, name, mode), vip, token, hot, cat, 1700000000000 - i * 3600000))
    for i, (cid, title, theme) in enumerate(CATEGORIES):
        thumb = next("thumbs/%s.png" % r[0] for r in rows if r[3] == cid)
        db.execute("insert into wp_category values(?,?,?,?,?)", (cid, title, thumb, theme, i))
    for i, wid in enumerate(["w7", "w13", "w9", "w1", "w11", "w5"]):
        db.execute("insert into wp_recommend values(?,?)", (wid, 1700000000000 - i * 1000))
    db.execute("insert into wp_banner values('thumbs/w7.png','4D Space',0,'w7')")
    db.execute("insert into wp_banner values('thumbs/w15.png','Fireworks',0,'w15')")
    db.execute("insert into wp_theme values('t1','Nature','Calm scenes','Nature','Calm scenes','thumbs/w1.png',1,1,'8,')")
    db.execute("insert into wp_theme values('t2','Speed','Cars and racers','Speed','Cars and racers','thumbs/w2.png',2,0,'3,9,')")
    db.commit()
    db.close()


def wallpaper_json(r):
    wid, mode, name, cat, vip, token, hot, kw, c = r
    return {"resourceId": wid, "resourceMode": mode, "resourceName": name.lower().replace(" ", "_"), "name": name,
            "downloadUrl": download_url(wid, mode), "thumbnail": "thumbs/%s.png" % wid, "isVip": vip,
            "unlockToken": token, "categoryId": cat, "keywords": kw, "specialId": "", "animationUrl": "",
            "isUnlocked": False, "downloaded": False, "isLike": False, "update_date": 1700000000000,
            "hot": hot, "extra": extra(wid, name, mode)}


def app_info(keyword):
    product = lambda pid, price, period, trial: {"id": pid, "price": price, "period": period, "trialPrice": trial,
                                                  "trialDayCount": 3, "firstPeriodPrice": ""}
    return {"lastVersion": 50, "force": False, "updateUrl": "market://details?id=com.wdzj.r4dwallpaper",
            "desc": "A new version is available.", "db": {"url": "wallpaper.db.zip", "version": 6},
            "config": {"adLevel": 1, "adCache": 1, "needGuide": 1, "interInterval": 60, "needGuideSet": 0,
                       "previewAdInterval": 3, "previewInsertAd": 5, "feedAdInterval": 8, "listAdDelay": 2,
                       "freeVipWallpaper": 0, "adKeyword": keyword, "adButton": "Open", "payTryCount": 2,
                       "payCancelButton": 3, "adClickReward": {"id": 1, "t": 0, "value": 2, "v": 1},
                       "wallpaperPrice": {"mode_0": -3, "mode_1": -3, "mode_2": -2, "mode_4": -1, "mode_5": -3, "mode_6": 0},
                       "wallpaperVip": {"mode_0": 0, "mode_1": 0, "mode_2": 1, "mode_4": 0, "mode_5": 0, "mode_6": 0}},
            "diamond": {"products": [{"productId": "diamond_10", "count": 100, "gift": 100, "price": "US$0.99"},
                                     {"productId": "diamond_20", "count": 500, "gift": 0, "price": "US$4.99"},
                                     {"productId": "diamond_40", "count": 1000, "gift": 0, "price": "US$9.99"}],
                        "tasks": [{"id": 1, "diamond": 5, "cd": 86400, "dayLimit": 1, "value": 0},
                                  {"id": 2, "diamond": 3, "cd": 86400, "dayLimit": 1, "value": 0},
                                  {"id": 3, "diamond": 2, "cd": 86400, "dayLimit": 1, "value": 0},
                                  {"id": 4, "diamond": 3, "cd": 60, "dayLimit": 5, "value": 0},
                                  {"id": 5, "diamond": 2, "cd": 0, "dayLimit": 4, "value": 5}],
                        "lottery": {"adGet": 2, "consume": 5, "arc": [
                            {"id": 1, "t": 0, "value": 2, "v": 0.7, "color": "#ffd26d"},
                            {"id": 2, "t": 0, "value": 5, "v": 0.2, "color": "#ffeec2"},
                            {"id": 3, "t": 0, "value": 20, "v": 0.03, "color": "#ffd26d"},
                            {"id": 4, "t": 0, "value": 100, "v": 0.01, "color": "#ffeec2"},
                            {"id": 5, "t": 1, "value": 3, "v": 0.04, "color": "#ffd26d"},
                            {"id": 6, "t": 2, "value": 1, "v": 0.02, "color": "#ffeec2"}]}},
            "products": {"standard": [product("vip.week", "$39.99", "week", "$0.09")],
                         "remove_ad": product("weekly.ads", "$39.99", "week", "$0.99"),
                         "two_step": product("vip.week.b", "$39.99", "week", "$0.49"),
                         "redeem": product("vip.year", "$99.99", "year", "$0.29")}}


def main():
    for r in ROWS:
        make_files(r[0], r[1], r[8])
    make_db(os.path.join(DATA, "wallpaper.db"), ROWS)
    make_db(os.path.join(ASSETS, "wallpaper.db"), ROWS[:SHIPPED])
    rec = [wallpaper_json(r) for r in ROWS if r[0] in ("w7", "w13", "w9", "w1", "w11", "w5", "w2", "w4")]
    dump = lambda p, o: write(p, json.dumps(o, indent=1) + "\n")
    dump(os.path.join(ASSETS, "recommend.json"), {"recommend": rec})
    dump(os.path.join(DATA, "recommend.json"), {"recommend": [wallpaper_json(ROWS[17])] + rec})
    msgs = [{"title": "New 4D wallpapers", "msg": "Fresh parallax scenes are waiting", "category": 9},
            {"title": "Nature picks", "msg": "Calm wallpapers for today", "category": 8}]
    dump(os.path.join(ASSETS, "notifies.json"), {"sleep": 120, "msg": msgs})
    dump(os.path.join(DATA, "notifies.json"), {"sleep": 60, "msg": [msgs[0],
        {"title": "Car lovers", "msg": "Speed up your home screen", "category": 3}, msgs[1]]})
    dump(os.path.join(DATA, "appInfo.json"), app_info("wallpaper,4d"))
    dump(os.path.join(DATA, "appInfo_us.json"), app_info("wallpaper,4d,us"))


if __name__ == "__main__":
    main()
