#!/usr/bin/env python3
"""Stand-in for the GeoKing game server (the real one can't be had).

Serves the endpoints the game posts to, over HTTPS on 127.0.0.2:443, keeping its state in memory.
Usage: game_server.py <dir holding server.crt and server.key>
It ends when the process that started it (the Maven run) ends.
"""
import json
import os
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ADDRESS = ('127.0.0.2', 443)

lock = threading.Lock()
installations = {}  # installation id -> {'user_id': id of the linked user or None, 'locale', 'app_version', 'device_type'}


def installation_id(form):
	return form.get('i') or form.get('device_id')


def save_install(form):
	iid = installation_id(form)
	if not iid:
		return {'error': 'no installation id', 'code': 1}
	inst = installations.setdefault(iid, {'user_id': None})
	inst.update(locale=form.get('device_locale'), app_version=form.get('app_version'),
				device_type=form.get('device_type'))
	return {'code': 1 if inst['user_id'] is not None else 0}


ENDPOINTS = {
	'save-install.php': save_install,
}


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		length = int(self.headers.get('Content-Length') or 0)
		body = self.rfile.read(length).decode('iso-8859-1')
		form = {k: v[-1] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()}
		handler = ENDPOINTS.get(urllib.parse.urlparse(self.path).path.lstrip('/'))
		with lock:
			reply = handler(form) if handler else {'error': 'unknown endpoint ' + self.path}
		data = json.dumps(reply).encode('utf-8')
		self.send_response(200)
		self.send_header('Content-Type', 'application/json; charset=utf-8')
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def log_message(self, fmt, *args):
		pass


def watch_parent():
	parent = os.getppid()
	while os.getppid() == parent:
		time.sleep(1)
	os._exit(0)


def main():
	keys = sys.argv[1]
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(os.path.join(keys, 'server.crt'), os.path.join(keys, 'server.key'))
	server = ThreadingHTTPServer(ADDRESS, Handler)
	server.socket = context.wrap_socket(server.socket, server_side=True)
	threading.Thread(target=watch_parent, daemon=True).start()
	server.serve_forever()


if __name__ == '__main__':
	main()
