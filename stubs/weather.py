#!/usr/bin/env python3
"""Stand-in for the weather service the program asks for outdoor weather (geocoding, forecast
and archive). No outside service can be reached here, so this HTTP server on loopback answers
the three paths the program calls: /v1/search finds a place of stubs/places.json by name or
postal code; /v1/forecast and /v1/archive give hourly values for the requested dates, computed
from latitude, longitude and hour. Like the service's, the archive lags behind: its values for
the last two days are null. Point the program at it with -Drdt.weather.url=http://127.0.0.1:PORT

    python3 stubs/weather.py --port 8765
"""
import argparse
import datetime
import json
import math
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PLACES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json")))


def search(name):
    wanted = name.split(",")[0].strip().lower()
    found = [p for p in PLACES if p["name"].lower() == wanted or wanted in p.get("postcodes", [])]
    return {"results": found} if found else {"generationtime_ms": 0.1}


def hourly(lat, lon, start, end, archive):
    times, temp, hum, pres, wind, rain = [], [], [], [], [], []
    recent = datetime.datetime.now() - datetime.timedelta(days=2)
    t = datetime.datetime.combine(start, datetime.time())
    while t.date() <= end:
        h = t.hour + (t - datetime.datetime(2000, 1, 1)).days * 24
        times.append(t.strftime("%Y-%m-%dT%H:%M"))
        temp.append(round(25 - abs(lat) / 3 + 6 * math.sin(2 * math.pi * (t.hour - 9) / 24), 1))
        hum.append(round(60 + 20 * math.cos(2 * math.pi * t.hour / 24), 1))
        pres.append(round(1013 + 8 * math.sin(h / 37.0 + lon / 50), 1))
        wind.append(round(10 + 5 * abs(math.sin(h / 11.0)), 1))
        rain.append(round(max(0.0, math.sin(h / 7.0 + lat)) * 0.8, 2))
        if archive and t > recent:
            for column in (temp, hum, pres, wind, rain):
                column[-1] = None
        t += datetime.timedelta(hours=1)
    return {"latitude": lat, "longitude": lon, "hourly": {"time": times, "temperature_2m": temp,
            "relativehumidity_2m": hum, "pressure_msl": pres, "windspeed_10m": wind, "precipitation": rain}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/v1/search":
            body = search(query.get("name", ""))
        elif url.path in ("/v1/forecast", "/v1/archive"):
            try:
                body = hourly(float(query["latitude"]), float(query["longitude"]),
                              datetime.date.fromisoformat(query["start_date"]),
                              datetime.date.fromisoformat(query["end_date"]), url.path == "/v1/archive")
            except (KeyError, ValueError) as ex:
                self.answer(400, {"error": True, "reason": str(ex)})
                return
        else:
            self.answer(404, {"error": True, "reason": "unknown path"})
            return
        self.answer(200, body)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("weather listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
