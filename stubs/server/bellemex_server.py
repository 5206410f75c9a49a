#!/usr/bin/env python3
"""Stand-in for the Bellemex ad servers, engine.adserver.example and engine.bellemex.com (the real ones can't be had).

Answers the Bellemex SDK (com.bellemex) over HTTPS on 127.0.0.4:443, routing by path:
  /map/provisioning           the SDK's settings: enabled, with a session key and its index
  /map/engine/sdk             an ad for a known ad space (sid) of the type its settings give it,
                              made for the request's screen and city; {"status": "noAd"} for any other
  /map/engine/adnotification  the media tracking notifications, kept
  /map/engine/click           the ads' click tracking (the calendar ad's), kept
  /map/engine/dscript/mraid/2.0/nva/android/2.0.0/mraid.js
                              the MRAID 2.0 bridge the MRAID markup loads (it calls window.ws_ad)
  /media/<file>               the media, calendars (ICS) and pictures the ads use, from the media
                              folder beside this file (GET and HEAD)
  /map/engine/last-request    reads back the parameters last received (of the ad space ?sid=, on
                              the path ?path=, default /map/engine/sdk), as a JSON object
Usage: bellemex_server.py <dir holding server.crt and server.key>
It ends when the process that started it (the Maven run) ends.
"""
import html
import json
import os
import secrets
import subprocess
import sys
import threading
import urllib.parse

from https_serve import StandInHandler, serve

ADDRESS = ('127.0.0.4', 443)
SDK_PATH = '/map/engine/sdk'
MRAID_PATH = '/map/engine/dscript/mraid/2.0/nva/android/2.0.0/mraid.js'
MEDIA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')
MEDIA_TYPES = {'.wav': 'audio/wav', '.mp4': 'video/mp4', '.png': 'image/png', '.ics': 'text/calendar; charset=utf-8'}

# ad space (sid) -> its settings: ad type, refresh (and splash time-out) in seconds, size, markup,
# and the media (contentObject) if any
SPACES = {
	'geoking_interstitial': {'type': 'splash', 'updateFrequency': 5, 'width': 'auto', 'height': 'auto',
							 'markup': '<div style="background:navy;color:white;height:100%">'
									   '<h1>GeoKing Premium</h1><p>{greeting} Play without ads.</p>'
									   '<button onclick="/*SDK Close*/">Close</button></div>'},
	'geoking_takeover': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '50',
						 'markup': '<div style="background:darkgreen;color:white">{greeting} Challenge a friend today. '
								   '<button onclick="/*SDK Close*/">Close</button></div>'},
	'geoking_halfscreen': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '240',
						   'markup': '<html><head><script src="mraid.js"></script></head><body style="margin:0;background:maroon;color:white">'
									 '<h2>GeoKing</h2><p>{greeting} New regions every week.</p>'
									 '<button onclick="mraid.close()">Close</button></body></html>'},
	'geoking_expandable': {'type': 'expandable', 'updateFrequency': 30, 'width': '320', 'height': '50',
						   'markup': '<div style="background:teal;color:white">{greeting} Find the place! '
									 '<button onclick="/*SDK Expand*/">More</button> <button onclick="/*SDK COLLAPSE*/">Less</button> '
									 '<button onclick="/*SDK Close*/">Close</button></div>'},
	'geoking_mraid': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '50',
					  'markup': '<html><head><script src="mraid.js"></script></head><body style="margin:0;background:purple;color:white">'
								'{greeting} See the world! <button onclick="mraid.expand()">More</button> '
								'<button onclick="mraid.close()">Close</button></body></html>'},
	'geoking_banner': {'type': 'normal', 'updateFrequency': 20, 'width': '320', 'height': '50',
					   'markup': '<div style="background:olive;color:white">{greeting} GeoKing ad {number}.</div>'},
	# the SDK writes the user's latitude and longitude into the markers
	'geoking_nearby': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '50',
					   'markup': '<div style="background:darkslateblue;color:white">{greeting} Guess the places around you! '
								 '<span id="here"></span> <button onclick="/*SDK Close*/">Close</button></div>'
								 '<script>var here = [/*SDK Latitude*/, /*SDK Longitude*/];'
								 'if (here.length == 2) document.getElementById("here").textContent = here.join(", ");</script>'},
	# a voice ad: the page listens through the SDK's wr_ad (Nuance SpeechKit); the app key (hex) goes out
	# DES-encrypted with the session key
	'geoking_voice': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '50',
					  'nuance_credential': {'ndevAppId': 'GeoKing_Voice_Quiz', 'ndevAppKey': secrets.token_hex(64),
											'description': 'GeoKing voice quiz', 'defaultLanguage': 'en_US',
											'logicalName': 'geoking_quiz', 'defaultPort': 443, 'defaultServer': 'speech.geoking.test'},
					  'markup': '<html><head><script src="mraid.js"></script></head><body style="margin:0;background:darkred;color:white">'
								'{greeting} Say the capital of France! <button onclick="wr_ad.startRecording()">Speak</button> '
								'<button onclick="wr_ad.stopRecording()">Done</button> <span id="heard"></span>'
								'<script>mraid.addEventListener("recognitionResult", function(text) {{ '
								'document.getElementById("heard").textContent = /paris/i.test(text) ? "Right!" : text; }});</script>'
								'</body></html>'},
	# a rich media ad over the "sdk" JSON-RPC bridge: plays the jingle or the trailer, adds the cup final
	# to the device's calendar
	'geoking_rpc': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '180',
					'markup': '<div style="background:sienna;color:white">{greeting} The GeoKing cup final! '
							  '<button onclick="play(\'wisp.ai.Audio\', \'jingle.wav\')">Listen</button> '
							  '<button onclick="play(\'wisp.ai.Video\', \'clip.mp4\')">Watch</button> '
							  '<button onclick="remind()">Remind me</button></div>'
							  '<script>var media = "https://engine.adserver.example/media/", n = 0, answers = {{}};'
							  'var wisp = {{rpc: {{receive: function(m) {{ if (answers[m.id]) answers[m.id](m.result); delete answers[m.id]; }}}}}};'
							  'function rpc(method, params, then) {{ answers[++n] = then; sdk.send(JSON.stringify({{jsonrpc: "2.0", id: n, method: method, params: params}})); }}'
							  'function play(cls, file) {{ rpc("construct", [cls], function(id) {{ rpc("set", [id, "src", media + file], function() {{ rpc("call", [id, "play"]); }}); }}); }}'
							  'function remind() {{ rpc("callStatic", ["wisp.ai.calendar", "addEventFromICS", media + "cup.ics"]); }}</script>'},
	# legacy media markers: audio and video played by name; the audio named autoPlay plays as the ad shows
	'geoking_media': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '50',
					  'contentObject': {'audio': {'autoPlay': {'src': 'https://engine.adserver.example/media/jingle.wav'}},
										'video': {'trailer': {'src': 'https://engine.adserver.example/media/clip.mp4',
															  'width': '320', 'height': '180'}}},
					  'markup': '<div style="background:indigo;color:white">{greeting} Hear the anthem. '
								'<button onclick="/*SDK Audio play autoPlay*/">Play</button> <button onclick="/*SDK Audio pause autoPlay*/">Pause</button> '
								'<button onclick="/*SDK Video play trailer*/">Trailer</button> <button onclick="/*SDK Close*/">Close</button></div>'},
	# the legacy calendar marker: the ICS to add and the click to track
	'geoking_calendar': {'type': 'normal', 'updateFrequency': 30, 'width': '320', 'height': '50',
						 'markup': '<div style="background:purple;color:white">{greeting} The GeoKing cup final. '
								   '<button onclick="/*SDK Calendar https://engine.adserver.example/media/cup.ics '
								   'https://engine.adserver.example/map/engine/click?sid=geoking_calendar*/">Remind me</button></div>'},
}
# the voice ad as a transfer that lost the last byte of its encrypted app key
SPACES['geoking_voice_damaged'] = dict(SPACES['geoking_voice'], damaged=True)

# The MRAID 2.0 bridge: the page's mraid object over the SDK's window.ws_ad; the SDK calls the
# set*/fire* functions back.
MRAID_JS = '''(function() {
	var native = window.ws_ad;
	var state = "loading", placement = "inline", viewable = false, supports = {};
	var sizes = {screen: {width: 0, height: 0}, max: {width: 0, height: 0}, current: {}, defaults: {}};
	var expandProperties = {useCustomClose: false, isModal: true};
	var listeners = {};
	function fire(event, args) { (listeners[event] || []).slice().forEach(function(l) { l.apply(null, args); }); }
	function query(o) { return Object.keys(o).map(function(k) { return k + "=" + encodeURIComponent(o[k]); }).join("&"); }
	window.mraid = {
		getVersion: function() { return "2.0"; },
		getState: function() { return state; },
		getPlacementType: function() { return placement; },
		isViewable: function() { return viewable; },
		supports: function(feature) { return !!supports[feature]; },
		addEventListener: function(event, l) { (listeners[event] = listeners[event] || []).push(l); },
		removeEventListener: function(event, l) { listeners[event] = (listeners[event] || []).filter(function(x) { return x !== l; }); },
		open: function(url) { native.mraid_open(encodeURIComponent(url)); },
		close: function() { native.mraid_close(); },
		expand: function(url) { native.mraid_expand(url ? encodeURIComponent(url) : "undefined"); },
		getExpandProperties: function() { return expandProperties; },
		setExpandProperties: function(p) { for (var k in p) expandProperties[k] = p[k]; native.mraid_setExpandProperties(query(expandProperties)); },
		useCustomClose: function(custom) { if (custom !== undefined) mraid.setExpandProperties({useCustomClose: !!custom}); },
		resize: function() { native.mraid_resize(); },
		setResizeProperties: function(p) { native.mraid_setResizeProperties(query(p), "false"); },
		setOrientationProperties: function(p) { native.mraid_setOrientationProperties(query(p)); },
		playVideo: function(url) { native.mraid_playVideo(url); },
		storePicture: function(url) { native.mraid_storePicture(url); },
		createCalendarEvent: function(e) { native.mraid_createCalendarEntry(encodeURIComponent(JSON.stringify(e))); },
		getCurrentPosition: function() { return JSON.parse(native.mraid_getCurrentPosition()); },
		getOrientation: function() { return native.mraid_getOrientation(); },
		getDefaultPosition: function() { return sizes.defaults; },
		getScreenSize: function() { return sizes.screen; },
		getMaxSize: function() { return sizes.max; },
		getSize: function() { return {width: sizes.current.width, height: sizes.current.height}; },
		// called by the SDK
		setState: function(s) { state = s; },
		setPlacementType: function(p) { placement = p; },
		setViewable: function(v) { viewable = v == "true"; },
		setSupports: function(feature, value) { supports[feature] = value; },
		setScreenSize: function(s) { sizes.screen = s; },
		setMaxSize: function(s) { sizes.max = s; },
		setCurrentPosition: function(p) { sizes.current = p; },
		setDefaultPosition: function(p) { sizes.defaults = p; },
		fireEvent: function(event) { fire(event, []); },
		fireChangeEvent: function(event, value) {
			if (event == "stateChange") state = value;
			if (event == "viewableChange") viewable = value == "true";
			fire(event, [event == "viewableChange" ? value == "true" : value]);
		},
		fireSizeChangeEvent: function(w, h) { sizes.current.width = w; sizes.current.height = h; fire("sizeChange", [w, h]); },
		fireErrorEvent: function(message, action) { fire("error", [message, action]); },
		// voice ads: what the SDK's wr_ad hears
		fireVoiceStateChangeEvent: function(s) { fire("voiceStateChange", [s]); },
		fireRecognitionResultEvent: function(text) { fire("recognitionResult", [text]); },
		fireVoiceErrorEvent: function() { fire("voiceError", []); },
		fireAudioLevelChangeEvent: function(level) { fire("audioLevelChange", [level]); },
		fireBackgroundAudioLevelEvent: function(level) { fire("backgroundAudioLevel", [parseFloat(level)]); },
		fireCustomVoiceWordsAdded: function() { fire("customVoiceWordsAdded", []); },
		fireCustomVoiceWordsDeleted: function() { fire("customVoiceWordsDeleted", []); }
	};
})();
'''

lock = threading.Lock()
received = []  # (path, parameters) of every request, in order
counter = [0]
SESSION = {'key': secrets.token_hex(8), 'keyIndex': '1'}


def speech_credential(credential, damaged):
	"""The SpeechKit credential with its app key DES/ECB/PKCS5-encrypted (hex) with the session key, whose
	first 8 bytes are the DES key, as the SDK decrypts it; a damaged one lacks the last byte."""
	cipher = subprocess.run(['openssl', 'enc', '-des-ecb', '-provider', 'legacy', '-provider', 'default',
							 '-K', SESSION['key'].encode('utf-8')[:8].hex()],
							input=credential['ndevAppKey'].encode('ascii'), capture_output=True, check=True).stdout
	return dict(credential, ndevAppKey=(cipher[:-1] if damaged else cipher).hex().upper())


def ad_reply(params):
	space = SPACES.get(params.get('sid'))
	if space is None:
		return {'status': 'noAd'}
	with lock:
		counter[0] += 1
		number = counter[0]
	city = params.get('city')
	greeting = 'Hello %s!' % html.escape(city) if city else 'Hello!'
	width, height = space['width'], space['height']
	if width == 'auto':
		width, height = params.get('screenWidthPx', '320'), params.get('screenHeightPx', '480')
	reply = {'status': 'ok', 'reqId': 'r%d' % number, 'adId': '%s-%d' % (params['sid'], number), 'type': space['type'],
			 'updateFrequency': space['updateFrequency'],
			 'adLayout': {'width': width, 'height': height, 'autoScale': True},
			 'code': space['markup'].format(greeting=greeting, number=number)}
	if 'contentObject' in space:
		reply['contentObject'] = space['contentObject']
	if 'nuance_credential' in space:
		reply['nuance_credential'] = speech_credential(space['nuance_credential'], space.get('damaged'))
	return reply


class Handler(StandInHandler):
	# HTTP/1.1, so that a client's "Expect: 100-continue" gets its answer at once
	protocol_version = 'HTTP/1.1'

	def do_GET(self):
		url = urllib.parse.urlparse(self.path)
		params = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
		if url.path == '/map/engine/last-request':
			return self.json(last_request(params.get('path', SDK_PATH), params.get('sid')))
		if url.path == MRAID_PATH:
			return self.reply(200, 'application/javascript; charset=utf-8', MRAID_JS.encode('utf-8'))
		if url.path.startswith('/media/'):
			return self.media(os.path.basename(url.path))
		if url.path not in ('/map/provisioning', SDK_PATH, '/map/engine/adnotification', '/map/engine/click'):
			return self.reply(404, 'text/plain', b'not found')
		with lock:
			received.append((url.path, params))
		if url.path == '/map/provisioning':
			return self.json({'sdkEnabled': 'true', 'sessionInfo': SESSION})
		if url.path == SDK_PATH:
			return self.json(ad_reply(params))
		self.reply(204, None, b'')

	def do_HEAD(self):
		url = urllib.parse.urlparse(self.path)
		if url.path.startswith('/media/'):
			return self.media(os.path.basename(url.path))
		self.reply(404, 'text/plain', b'not found')

	def media(self, name):
		path = os.path.join(MEDIA_DIR, name)
		content_type = MEDIA_TYPES.get(os.path.splitext(name)[1])
		if content_type is None or not os.path.isfile(path):
			return self.reply(404, 'text/plain', b'not found')
		with open(path, 'rb') as f:
			self.reply(200, content_type, f.read())

	def json(self, value):
		self.reply(200, 'application/json; charset=utf-8', json.dumps(value).encode('utf-8'))


def last_request(path, sid):
	with lock:
		for got_path, params in reversed(received):
			if got_path == path and (sid is None or params.get('sid') == sid):
				return params
	return {}


if __name__ == '__main__':
	serve(ADDRESS, Handler, sys.argv[1])
