#!/usr/bin/env python3
"""Stand-in for the Supersonic mediation ad server (the real one can't be had).

Answers the SDK's request for its providers' settings (GET /api/rest/v6/ultra/cpv?platform=android
&applicationKey=<key>&applicationUserId=<user>, see com.supersonic.server.ServerURL) over plain
HTTP on 127.0.0.5:80 (www.adserver.example): {"providers": {<provider name>: {<setting>: <value>}}}
for a known application key, else a 404 with {"error": ...}.
Usage: supersonic_server.py
It ends when the process that started it (the Maven run) ends.
"""
import json
import urllib.parse

from https_serve import StandInHandler, serve

ADDRESS = ('127.0.0.5', 80)

# application key -> the settings of each provider the app plays ads through
APPS = {
	'YOUR_SUPERSONIC_APP_KEY': {
		'AdColony': {'appId': 'app_geoking_adcolony', 'zoneIds': 'vz_geoking_rewarded', 'zoneId': 'vz_geoking_rewarded',
					 'clientOptions': 'version:1.0,store:google', 'maxVideos': '20'},
	},
}


class Handler(StandInHandler):

	def do_GET(self):
		url = urllib.parse.urlsplit(self.path)
		query = urllib.parse.parse_qs(url.query)
		app = APPS.get(query.get('applicationKey', [''])[0])
		if url.path == '/api/rest/v6/ultra/cpv' and app is not None:
			status, body = 200, {'providers': app}
		else:
			status, body = 404, {'error': 'unknown application key'}
		self.reply(status, 'application/json', json.dumps(body).encode())


if __name__ == '__main__':
	serve(ADDRESS, Handler)
