# Stand-in for the video and trade-news portal (RetrofitInstance.BASE_URL, -Dkrammer.apiUrl):
# its JSON API under api/, the HTML pages the app parses with jsoup or shows in a WebView
# (api/push/<id>, api/branchenpost/<nid>, /<section>/<nid>, kataloge), the SVG logos under
# logos/, placeholder images under images/ and YouTube's video thumbnails under vi/<id>/0.jpg
# (-Dkrammer.thumbnailUrl). Every answer is computed from data/portal.json and data/logos/.
# The app appends _format=json to every request; it is ignored here.
#
#   python3 stubs/portal_server.py --port 8080
import hashlib
import html
import os
import re
import struct
import zlib

from stubutil import DATA_DIR, Handler, distance_km, load_json, serve

DATA = load_json("portal.json")
VIDEOS = DATA["videos"]
FEED = DATA["feed"]

# Item types the app asks for (VideoType.item) and the list section each one reads.
ITEM_SECTIONS = {"nachrichten": "nachrichten", "reportage": "reportage", "markt": "markt",
                 "montage": "montage", "montagevideo": "montage",
                 "produkte": "produkte", "produktvideo": "produkte"}
LIST_SECTIONS = ("nachrichten", "reportage", "markt", "montage", "produkte")
# Dashboard order of the one newest video per display type in api/overview.
OVERVIEW_TYPES = ("Nachrichten", "Reportage", "Montage", "Markt", "Produkt im Blickpunkt")


def german_date(iso):
    """"2024-03-08" -> "08.03.2024"."""
    y, m, d = iso.split("-")
    return "%s.%s.%s" % (d, m, y)


def newest_first(items):
    return sorted(items, key=lambda i: (i["date"], i["nid"]), reverse=True)


def title_key(item):
    # Umlauts sort with their base letter, so the app's letter headers stay in order.
    t = item["title"].casefold()
    return t.translate(str.maketrans({"ä": "a", "ö": "o", "ü": "u", "ß": "ss"}))


def page_of(items, query):
    """Page `page` (0-based) of `items_per_page` items; ValueError on a bad number."""
    page = int(query.get("page") or 0)
    size = int(query.get("items_per_page") or 10)
    if page < 0 or size <= 0:
        raise ValueError
    return items[page * size:(page + 1) * size]


def teaser(content, limit=140):
    """Plain text of the body's first paragraph, cut at a word boundary (the feed list shows it
    as text)."""
    first = re.search(r"<p>(.*?)</p>", content, re.S)
    text = " ".join(html.unescape(re.sub(r"<[^>]+>", " ", first.group(1) if first else content)).split())
    if len(text) <= limit:
        return text
    return text[:limit].rsplit(" ", 1)[0] + " …"


# ---------------------------------------------------------------------------------------------
# JSON items

def video_json(v, base):
    return {"nid": v["nid"], "title": v["title"], "content": v["content"], "date": german_date(v["date"]),
            "type": v["type"], "nr": v.get("nr"), "thumbnail": v["thumbnail"], "youtube": v["youtube"],
            "path": "%s%s/%s" % (base, v["section"], v["nid"])}


def feed_json(f, full):
    return {"nid": f["nid"], "title": f["title"], "date": german_date(f["date"]),
            "content": f["content"] if full else teaser(f["content"]), "type": f["type"]}


def overview(base):
    items = [{"nid": b["nid"], "thumbnail": b["thumbnail"], "type": "Fremdbanner", "path": "",
              "title": b["title"], "youtube": b["youtube"], "link": b["link"], "banner": b["banner"]}
             for b in DATA["banners"]]
    for kind in OVERVIEW_TYPES:
        for v in newest_first(v for v in VIDEOS if v["type"] == kind)[:1]:
            item = video_json(v, base)
            items.append({"nid": item["nid"], "thumbnail": item["thumbnail"], "type": item["type"],
                          "path": item["path"], "title": item["title"], "youtube": item["youtube"],
                          "link": "", "banner": ""})
    return items


def locations(query):
    lat, lng = float(query["lat"]), float(query["lng"])
    code = query.get("type") or ""
    found = []
    for loc in DATA["locations"]:
        # "Alle" sends no type; a literal "null" is read the same way.
        if code and code != "null" and code not in loc["type"].split(","):
            continue
        dist = distance_km(lat, lng, float(loc["lat"]), float(loc["lng"]))
        found.append((dist, dict(loc, dist="%.1f" % dist)))
    found.sort(key=lambda pair: pair[0])
    return page_of([loc for _, loc in found], query)


# ---------------------------------------------------------------------------------------------
# HTML pages

PAGE = """<!DOCTYPE html>
<html lang="de"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>%s</title>
<style>body{font-family:sans-serif;margin:16px} img,iframe{max-width:100%%} .content-footer span{margin-right:4px}</style>
</head><body>
%s
</body></html>
"""


def video_article(v):
    """The video page: .datetime for montage/produkte, else a .content-footer of spans
    "<type> <nr> <date>"; one h2, .content-body and the YouTube iframe."""
    e = html.escape
    date = german_date(v["date"])
    header = footer = ""
    if v["section"] in ("montage", "produkte"):
        header = '<div class="content-header"><span class="datetime">%s</span></div>\n' % date
    else:
        footer = ('<div class="content-footer"><span>%s</span> <span>%s</span> <span>%s</span></div>\n'
                  % (e(v["type"]), e(v["nr"]), date))
    return ('<article class="video video-%s">\n%s<h2>%s</h2>\n'
            '<div class="content-youtube"><iframe width="560" height="315" '
            'src="https://www.youtube.com/embed/%s?rel=0" frameborder="0" allowfullscreen></iframe></div>\n'
            '<div class="content-body">%s</div>\n%s</article>'
            % (v["section"], header, e(v["title"]), v["youtube"], v["content"], footer))


def branchenpost_article(f):
    """The article page: the YouTube thumbnail (images/youtube/<id>.jpg) inside a link to the video."""
    e = html.escape
    youtube = ""
    if f.get("youtube"):
        youtube = ('<div class="content-youtube"><a href="https://www.youtube.com/watch?v=%s">'
                   '<img src="/images/youtube/%s.jpg" alt="Video"></a></div>\n' % (f["youtube"], f["youtube"]))
    return ('<article class="branchenpost">\n<h1>%s</h1>\n<p class="date">%s</p>\n%s'
            '<div class="content-body">%s</div>\n</article>'
            % (e(f["title"]), german_date(f["date"]), youtube, f["content"]))


def push_page(push):
    """An aggregator page: the .aggregator-feed link to the pushed item, then the item itself."""
    if "video" in push:
        v = find(VIDEOS, push["video"])
        href, title, article = "/%s/%s" % (v["section"], v["nid"]), v["title"], video_article(v)
    else:
        f = find(FEED, push["feed"])
        href, title, article = "/api/branchenpost/%s" % f["nid"], f["title"], branchenpost_article(f)
    feed = ('<div class="aggregator-feed"><div class="feed-item"><a href="%s">%s</a></div></div>\n'
            % (href, html.escape(title)))
    return PAGE % (html.escape(title), feed + article)


def catalogue_page():
    rows = "".join('<li class="katalog"><img src="/%s" alt=""><span>%s</span> <small>%s Seiten</small></li>\n'
                   % (c["cover"], html.escape(c["title"]), c["pages"]) for c in DATA["catalogues"])
    body = ('<h1>Kataloge</h1>\n<ul class="kataloge">\n%s</ul>\n'
            '<form class="anfrage"><label>Foto zur Anfrage anhängen '
            '<input type="file" name="foto" accept="image/*"></label></form>' % rows)
    return PAGE % ("Kataloge", body)


def find(items, nid, section=None):
    return next((i for i in items if i["nid"] == nid and section in (None, i.get("section"))), None)


def find_push(push_id):
    return next((p for p in DATA["push"] if p["id"] == push_id), None)


# ---------------------------------------------------------------------------------------------
# Images: every images/... path named in the data, plus the YouTube thumbnails of the feed pages,
# is a small solid-colour PNG made at start (colour from the path's hash, size from its prefix).
# A video thumbnail, vi/<id>/0.jpg, is made the same way when it is asked for.

# The size of a YouTube thumbnail: the feed pages' images/youtube/<id>.jpg and vi/<id>/0.jpg.
YOUTUBE_SIZE = (480, 360)


def png(width, height, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def make_images():
    with open(os.path.join(DATA_DIR, "portal.json"), encoding="utf-8") as f:
        paths = set(re.findall(r"images/[\w.-]+\.png", f.read()))
    paths.update("images/youtube/%s.jpg" % f["youtube"] for f in FEED if f.get("youtube"))
    images = {}
    for path in paths:
        name = path[len("images/"):]
        size = ((640, 250) if name.startswith("banner-") else (240, 340) if name.startswith("katalog-")
                else YOUTUBE_SIZE if name.startswith("youtube/") else (320, 180))
        images[path] = placeholder(path, size)
    return images


def placeholder(path, size):
    digest = hashlib.md5(path.encode()).digest()
    return png(size[0], size[1], [40 + b % 160 for b in digest[:3]])


IMAGES = make_images()
LOGOS = {name: open(os.path.join(DATA_DIR, "logos", name), "rb").read()
         for name in os.listdir(os.path.join(DATA_DIR, "logos")) if name.endswith(".svg")}


# ---------------------------------------------------------------------------------------------

class PortalHandler(Handler):

    def do_GET(self):
        self.parse()
        base = "http://%s/" % (self.headers.get("Host") or "127.0.0.1")
        seg = self.segments
        page = "/".join(seg)
        try:
            if seg and seg[0] == "api":
                self.api(seg[1:], base)
            elif len(seg) == 2 and seg[0] == "logos" and seg[1] in LOGOS:
                self.send_bytes(200, "image/svg+xml; charset=utf-8", LOGOS[seg[1]])
            elif page in IMAGES:
                self.send_bytes(200, "image/png", IMAGES[page])
            elif len(seg) == 3 and seg[0] == "vi" and seg[2] == "0.jpg":
                self.send_bytes(200, "image/png", placeholder(page, YOUTUBE_SIZE))
            elif seg == ["kataloge"]:
                self.send_html(200, catalogue_page())
            elif len(seg) == 2 and seg[0] in LIST_SECTIONS and find(VIDEOS, seg[1], seg[0]):
                v = find(VIDEOS, seg[1], seg[0])
                self.send_html(200, PAGE % (html.escape(v["title"]), video_article(v)))
            else:
                self.not_found()
        except (KeyError, ValueError):
            self.send_json(400, {"message": "bad request parameters"})

    do_HEAD = do_GET

    def not_found(self):
        if self.segments[:1] == ["api"] and self.segments[1:2] not in (["push"], ["branchenpost"]):
            self.send_json(404, [])
        else:
            self.send_html(404, PAGE % ("Seite nicht gefunden", "<h1>Seite nicht gefunden</h1>"))

    def api(self, seg, base):
        q = self.query
        name, rest = (seg[0] if seg else ""), seg[1:]
        # api/<section>[/<filter>]: a list when paged or the filter is "" or "all", else one item.
        is_list = not rest or rest[0] in ("", "all") or "page" in q or "items_per_page" in q
        if name == "overview" and not rest:
            self.send_json(200, overview(base))
        elif name == "news" and is_list:
            self.send_json(200, [feed_json(f, False) for f in page_of(newest_first(FEED), q)])
        elif name == "news" and len(rest) == 1:
            self.one([feed_json(f, True) for f in FEED if f["nid"] == rest[0]])
        elif name in LIST_SECTIONS and is_list and len(rest) <= 1:
            wanted = rest[0] if rest and rest[0] not in ("", "all") else None
            videos = [v for v in VIDEOS if v["section"] == name
                      and (wanted is None or v.get("producer") == wanted)]
            self.send_json(200, [video_json(v, base) for v in page_of(newest_first(videos), q)])
        elif (name in ITEM_SECTIONS or name == "") and len(rest) == 1:
            # An empty type (VideoType.Overview.item) matches a video of any section.
            self.one([video_json(v, base) for v in VIDEOS if v["nid"] == rest[0]
                      and (name == "" or v["section"] == ITEM_SECTIONS[name])])
        elif name in DATA["companies"] and not rest:
            self.send_json(200, sorted(DATA["companies"][name], key=title_key))
        elif name == "hersteller" and len(rest) == 1 and rest[0] in ("montage", "produkte"):
            producers = [{"nid": p["nid"], "title": p["title"], "svg": p["svg"]}
                         for p in DATA["producers"] if rest[0] in p["sections"]]
            self.send_json(200, sorted(producers, key=title_key))
        elif name == "standorte" and not rest:
            self.send_json(200, locations(q))
        elif name == "push" and len(rest) == 1 and find_push(rest[0]):
            self.send_html(200, push_page(find_push(rest[0])))
        elif name == "branchenpost" and len(rest) == 1 and find(FEED, rest[0]):
            f = find(FEED, rest[0])
            self.send_html(200, PAGE % (html.escape(f["title"]), branchenpost_article(f)))
        else:
            self.not_found()

    def one(self, items):
        """Item endpoints answer a JSON array of one element, or 404."""
        if items:
            self.send_json(200, items[:1])
        else:
            self.send_json(404, [])


if __name__ == "__main__":
    serve(PortalHandler, 8080)
