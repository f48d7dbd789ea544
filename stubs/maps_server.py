# Stand-in for Google's Geocoding and Places "Nearby Search" web services (-Dkrammer.mapsUrl),
# answering from a small gazetteer (data/gazetteer.json) and a list of places (data/places.json).
#   GET maps/api/geocode/json?address=A&key=K
#   GET maps/api/place/nearbysearch/json?location=LAT,LNG&radius=METRES&type=T&key=K[&pagetoken=TOKEN]
# Like the real service, an unknown address gives ZERO_RESULTS, and a page token alone continues
# the search it came from. The token is this server's own: base64url of the search as JSON.
#
#   python3 stubs/maps_server.py --port 8081
import base64
import json

from stubutil import Handler, distance_km, load_json, serve

GAZETTEER = load_json("gazetteer.json")
PLACES = load_json("places.json")
PAGE_SIZE = 5


def normalise(text):
    return " ".join(text.replace("+", " ").split()).casefold()


def geocode(query):
    if not query.get("address", "").strip():
        return {"results": [], "status": "INVALID_REQUEST"}
    address = normalise(query["address"])
    results = [{"formatted_address": g["formatted_address"],
                "geometry": {"location": {"lat": g["lat"], "lng": g["lng"]}}}
               for g in GAZETTEER if address in (normalise(n) for n in g["names"])]
    return {"results": results, "status": "OK" if results else "ZERO_RESULTS"}


def encode_token(search):
    return base64.urlsafe_b64encode(json.dumps(search).encode()).decode().rstrip("=")


def decode_token(token):
    """The search a token stands for, or None if it is not one of ours."""
    try:
        search = json.loads(base64.urlsafe_b64decode(token + "=" * (-len(token) % 4)))
        str(search["type"]), float(search["lat"]), float(search["lng"]), float(search["radius"]), int(search["offset"])
        return search
    except (ValueError, TypeError, KeyError):
        return None


def nearby(query):
    if query.get("pagetoken"):
        search = decode_token(query["pagetoken"])
    else:
        try:
            lat, lng = (float(x) for x in query["location"].split(","))
            search = {"type": query.get("type", ""), "lat": lat, "lng": lng,
                      "radius": float(query["radius"]), "offset": 0}
        except (KeyError, ValueError):
            search = None
    if search is None:
        return {"html_attributions": [], "results": [], "status": "INVALID_REQUEST"}

    found = []
    for p in PLACES:
        dist = distance_km(search["lat"], search["lng"], p["lat"], p["lng"]) * 1000
        if (not search["type"] or search["type"] in p["types"]) and dist <= search["radius"]:
            found.append((dist, p))
    found.sort(key=lambda pair: pair[0])

    start = search["offset"]
    results = []
    for _, p in found[start:start + PAGE_SIZE]:
        item = {"name": p["name"], "vicinity": p["vicinity"], "types": p["types"],
                "geometry": {"location": {"lat": p["lat"], "lng": p["lng"]}}}
        if "open_now" in p:
            item["opening_hours"] = {"open_now": p["open_now"]}
        results.append(item)
    answer = {"html_attributions": [], "results": results, "status": "OK" if results else "ZERO_RESULTS"}
    if start + PAGE_SIZE < len(found):
        answer["next_page_token"] = encode_token(dict(search, offset=start + PAGE_SIZE))
    return answer


class MapsHandler(Handler):

    def do_GET(self):
        self.parse()
        path = "/".join(self.segments)
        if path == "maps/api/geocode/json":
            self.send_json(200, geocode(self.query))
        elif path == "maps/api/place/nearbysearch/json":
            self.send_json(200, nearby(self.query))
        else:
            self.send_json(404, {"status": "NOT_FOUND"})


if __name__ == "__main__":
    serve(MapsHandler, 8081)
