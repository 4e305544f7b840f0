#!/usr/bin/env python3
# Stand-in for the recipe server, written from the app's calls. It answers
# GET /recipes/recipebook/detailsdisplay.php?id=ID&imei=IMEI with {"data":[recipe]} from recipes.json
# ("fav" is "f" when that imei, the Android ID the app sends, keeps the recipe as a favourite;
# a request with fav makes it one),
# and serves the placeholder images under images/. It listens on 127.0.0.1 port 80.
import json, os
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "recipes.json")) as f:
    RECIPES = json.load(f)
favourites = set()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        image = os.path.join(HERE, "images", os.path.basename(url.path))
        if url.path == "/recipes/recipebook/detailsdisplay.php":
            key = (query.get("id", ""), query.get("imei", ""))
            data = []
            if key[0] in RECIPES:
                if "fav" in query:
                    favourites.add(key)
                data.append(dict(RECIPES[key[0]], fav="f" if key in favourites else ""))
            self.answer(json.dumps({"data": data}).encode(), "application/json")
        elif url.path.startswith("/images/") and os.path.isfile(image):
            with open(image, "rb") as f:
                self.answer(f.read(), "image/png")
        else:
            self.send_error(404)

    def answer(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", 80), Handler).serve_forever()
