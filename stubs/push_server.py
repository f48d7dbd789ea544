# Stand-in for the push SDK's server (PNSM.BASE_URL, -Dpnsm.apiUrl, e.g. http://127.0.0.1:8082/api/v1/;
# any path prefix before "device" is accepted). Devices live in memory, keyed by the identifier
# from POST device and by the "device" header afterwards; every change is printed to stdout.
#   POST device                   the full device item (identifier, locale, timezone, token, ...)
#   PUT  device/<part>            language | timezone | version | token | location | categories |
#                                 message | tester, header "device: <identifier>"
#   GET  device/categories        the push categories from data/categories.json
# Every request needs the "apikey" header.
#
#   python3 stubs/push_server.py --port 8082
import json
import threading

from stubutil import Handler, load_json, serve

CATEGORIES = sorted(load_json("categories.json"), key=lambda c: c["index"])
HASHES = {c["hash"] for c in CATEGORIES}
# The device item's fields that make up each part the SDK later sends on its own.
PARTS = {"language": ("locale", "language", "appLang"), "timezone": ("timezone",),
         "version": ("appVersion", "systemVersion"), "token": ("token", "name")}
PUT_PARTS = ("language", "timezone", "version", "token", "location", "categories", "message", "tester")

devices = {}
lock = threading.Lock()


def report(identifier, text):
    print("device %s: %s" % (identifier, text), flush=True)


def compact(obj):
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":"))


def valid(part, body):
    """Whether a PUT body has the shape the SDK sends for that part."""
    if not isinstance(body, dict):
        return False
    if part == "categories":
        return isinstance(body.get("categories"), list) and all(h in HASHES for h in body["categories"])
    if part == "tester":
        return isinstance(body.get("tester"), bool)
    if part == "location":
        return all(isinstance(body.get(k), (int, float)) and not isinstance(body.get(k), bool)
                   for k in ("lat", "lon"))
    return True


class PushHandler(Handler):

    def route(self):
        """The path after the first "device" segment, or None; answers 401 without an apikey."""
        self.parse()
        if "device" not in self.segments:
            self.send_json(404, {"message": "not found"})
            return None
        if not self.headers.get("apikey"):
            self.send_json(401, {"message": "apikey header missing"})
            return None
        return "/".join(self.segments[self.segments.index("device") + 1:])

    def known_device(self):
        """The device named by the "device" header, or None after answering 400/404."""
        identifier = self.headers.get("device")
        if not identifier:
            self.send_json(400, {"message": "device header missing"})
            return None
        if identifier not in devices:
            self.send_json(404, {"message": "unknown device %s" % identifier})
            return None
        return identifier

    def do_POST(self):
        rest = self.route()
        if rest is None:
            return
        if rest != "":
            self.send_json(404, {"message": "not found"})
            return
        body = self.read_json()
        if not isinstance(body, dict) or not body.get("identifier"):
            self.send_json(400, {"message": "device item with identifier expected"})
            return
        identifier = body["identifier"]
        with lock:
            # Gson leaves out null fields, so the parts keep only the fields that are set.
            parts = {part: {k: body[k] for k in keys if body.get(k) is not None} for part, keys in PARTS.items()}
            devices[identifier] = dict(parts, device=body, messages=[])
            report(identifier, "registered %s" % compact(body))
        self.send_json(201, {"identifier": identifier})

    def do_PUT(self):
        rest = self.route()
        if rest is None:
            return
        if rest not in PUT_PARTS:
            self.send_json(404, {"message": "not found"})
            return
        body = self.read_json()
        with lock:
            identifier = self.known_device()
            if identifier is None:
                return
            if not valid(rest, body):
                self.send_json(400, {"message": "invalid %s" % rest})
                return
            state = devices[identifier]
            if rest == "message":
                state["messages"].append(body)
                report(identifier, "message = %s" % compact(body))
            else:
                unchanged = state.get(rest) == body
                state[rest] = body
                report(identifier, "%s = %s%s" % (rest, compact(body), " (unchanged)" if unchanged else ""))
        self.send_json(200, body)

    def do_GET(self):
        rest = self.route()
        if rest is None:
            return
        if rest != "categories":
            self.send_json(404, {"message": "not found"})
            return
        with lock:
            if self.known_device() is None:
                return
        self.send_json(200, CATEGORIES)


if __name__ == "__main__":
    serve(PushHandler, 8082)
