"""The start of the stand-in servers here (the real game and ad servers can't be had): HTTPS on
their loopback address with the key pair the build makes (plain HTTP for a server given no keys),
until the process that started them (the Maven run) ends; and the handler they answer with.
"""
import os
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class StandInHandler(BaseHTTPRequestHandler):
	"""The stand-in servers' handlers: reply() answers (no body to a HEAD request); nothing is logged."""

	def reply(self, status, content_type, data):
		self.send_response(status)
		if content_type:
			self.send_header('Content-Type', content_type)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		if self.command != 'HEAD':
			self.wfile.write(data)

	def log_message(self, fmt, *args):
		pass


def watch_parent():
	parent = os.getppid()
	while os.getppid() == parent:
		time.sleep(1)
	os._exit(0)


def serve(address, handler, keys=None):
	"""Serves handler's requests on address with server.crt and server.key of the folder keys."""
	server = ThreadingHTTPServer(address, handler)
	if keys:
		context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
		context.load_cert_chain(os.path.join(keys, 'server.crt'), os.path.join(keys, 'server.key'))
		server.socket = context.wrap_socket(server.socket, server_side=True)
	threading.Thread(target=watch_parent, daemon=True).start()
	server.serve_forever()
