#!/usr/bin/env python3
"""Stand-in for the ad server of the MRAID ad view SDK, com.evvario.mraid (the real one can't be had).

Answers the SDK's ad request (POST /ad, body "json=<request>", see JSONUtility.getJSONParameters)
over HTTPS on 127.0.0.3:443: for a known zone an MRAID ad made for the request's screen and
alignment, else {"status": "noad"}. It also serves the MRAID bridge script the ads load
(/mraid.js) and takes the trackers they fire (/track/...).
Usage: mraid_server.py <dir holding server.crt and server.key>
It ends when the process that started it (the Maven run) ends.
"""
import html
import json
import sys
import urllib.parse

from https_serve import StandInHandler, serve

ADDRESS = ('127.0.0.3', 443)

# zone id -> creative
ZONES = {
	'geoking_interstitial': {'title': 'GeoKing Premium', 'text': 'Play without ads and start as many matches as you like.',
							 'color': 'navy'},
	'geoking_banner': {'title': 'GeoKing', 'text': 'Challenge a friend today.', 'color': 'darkgreen'},
}

MARKUP = '''<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1"><script src="mraid.js"></script></head>
<body style="margin:0;background:{color};color:white;font-family:sans-serif;text-align:{align}">
<h1>{title}</h1><p>{text}</p>
<button onclick="mraid.expand()">More</button> <button onclick="mraid.close()">Close</button>
<img src="{impression}" width="1" height="1" alt="">
</body></html>
'''

# The bridge between the ad's script and the SDK's OrmmaDisplayController (window.ORMMADisplayControllerBridge)
MRAID_JS = '''(function() {
	var bridge = window.ORMMADisplayControllerBridge;
	var state = "loading";
	var listeners = {};
	window.mraid = {
		getVersion: function() { return "2.0"; },
		getState: function() { return state; },
		isViewable: function() { return state == "default" || state == "expanded" || state == "resized"; },
		addEventListener: function(event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
		removeEventListener: function(event, listener) {
			listeners[event] = (listeners[event] || []).filter(function(l) { return l !== listener; });
		},
		close: function() { bridge.close(); },
		expand: function(url) { bridge.expand(url || null); },
		useCustomClose: function(custom) { bridge.useCustomClose(!!custom); },
		setOrientationProperties: function(p) { bridge.setOrientationProperties(p.allowOrientationChange !== false, p.forceOrientation || "none"); },
		open: function(url) { window.location.href = url; },
		fireEvent: function(event) {
			var args = Array.prototype.slice.call(arguments, 1);
			if (event == "ready") state = "default";
			if (event == "stateChange") state = args[0];
			(listeners[event] || []).forEach(function(l) { l.apply(null, args); });
		}
	};
})();
'''

def ad_reply(request, host):
	zone = ZONES.get((request.get('zone') or {}).get('id'))
	if zone is None:
		return {'status': 'noad'}
	zone_id = request['zone']['id']
	screen = (request.get('device') or {}).get('screen') or {}
	align = (request.get('adspace') or {}).get('align', 'center')
	query = urllib.parse.urlencode({'zone': zone_id})
	track = {'impression': 'https://%s/track/impression?%s' % (host, query),
			 'click': 'https://%s/track/click?%s' % (host, query)}
	markup = MARKUP.format(color=zone['color'], align=html.escape(align), title=html.escape(zone['title']),
						   text=html.escape(zone['text']), impression=html.escape(track['impression']))
	return {'status': 'ok', 'type': 'mraid', 'network': 'mads', 'ad': markup, 'track': track,
			'config': {'position': 'center', 'alignment': align,
					   'size': {'scale': 1.0, 'width': screen.get('width', 320), 'height': screen.get('height', 480)},
					   'close': {'type': 'button', 'delay': 0, 'autoCloseTime': 0}}}


def parse_request(body):
	"""The body is json=<JSON>, raw as the SDK sends it, or form-encoded."""
	value = body[len('json='):] if body.startswith('json=') else body
	try:
		return json.loads(value)
	except ValueError:
		return json.loads(urllib.parse.unquote_plus(value))


class Handler(StandInHandler):
	# HTTP/1.1, so that a client's "Expect: 100-continue" gets its answer at once
	protocol_version = 'HTTP/1.1'

	def do_POST(self):
		length = int(self.headers.get('Content-Length') or 0)
		body = self.rfile.read(length).decode('utf-8')
		if urllib.parse.urlparse(self.path).path != '/ad':
			return self.reply(404, 'text/plain', b'not found')
		try:
			request = parse_request(body)
		except ValueError:
			return self.reply(400, 'text/plain', b'bad request')
		data = json.dumps(ad_reply(request, self.headers.get('Host', 'localhost'))).encode('utf-8')
		self.reply(200, 'application/json; charset=utf-8', data)

	def do_GET(self):
		path = urllib.parse.urlparse(self.path).path
		if path == '/mraid.js':
			return self.reply(200, 'application/javascript; charset=utf-8', MRAID_JS.encode('utf-8'))
		if path.startswith('/track/'):
			return self.reply(204, None, b'')
		self.reply(404, 'text/plain', b'not found')


if __name__ == '__main__':
	serve(ADDRESS, Handler, sys.argv[1])
