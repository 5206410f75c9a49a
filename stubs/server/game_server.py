#!/usr/bin/env python3
"""Stand-in for the GeoKing game server (the real one can't be had).

Serves the endpoints the game posts to, the pictures it loads, the app bar and the WebView house ad,
over HTTPS on 127.0.0.2:443, routing by path only (several host names point here), keeping its state
in memory. Regions, places, the intro places and the popups come from places.json beside this file.
Usage: game_server.py <dir holding server.crt and server.key>
It ends when the process that started it (the Maven run) ends.
"""
import base64
import hashlib
import json
import os
import random
import re
import struct
import sys
import threading
import time
import urllib.parse
import zlib

from https_serve import StandInHandler, serve

ADDRESS = ('127.0.0.2', 443)
# base of the URLs this server hands out for its own pictures
API = 'https://api.geoking.test/'

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'places.json'), encoding='utf-8') as f:
	DATA = json.load(f)
regions = {r['id']: r for r in DATA['regions']}
places = {p['id']: p for r in DATA['regions'] for p in r['places']}

GENDERS = ['MALE', 'FEMALE']
CATEGORIES = ['HAIR', 'FACE', 'EYES', 'MOUTH', 'CLOTHES']
COLOURS = {
	'HAIR': [(40, 30, 25), (120, 75, 35), (230, 195, 90), (190, 75, 35)],
	'FACE': [(255, 224, 189), (234, 192, 134), (198, 134, 66), (141, 85, 36)],
	'EYES': [(40, 90, 200), (40, 150, 60), (100, 60, 20), (110, 110, 120)],
	'MOUTH': [(200, 30, 40), (240, 120, 150), (120, 20, 30), (130, 50, 140)],
	'CLOTHES': [(40, 80, 200), (40, 160, 70), (210, 40, 40), (240, 200, 40)],
}
# avatar item id -> (gender, category, colour); id = gender * 100 + category * 10 + number, all from 1
ITEMS = {(g + 1) * 100 + (c + 1) * 10 + n + 1: (GENDERS[g], CATEGORIES[c], COLOURS[CATEGORIES[c]][n])
		for g in range(2) for c in range(5) for n in range(4)}
SKUS = {'geoking_premium': ('premium', 1), 'geoking_adfree': ('adfree', 1),
		'geoking_time_boosters_5': ('time_clues', 5), 'geoking_target_boosters_5': ('target_clues', 5)}
# the app's billing key (a placeholder in the app), which the purchase checksum s hashes in
BILLING_KEY = 'YOUR_BASE64_ENCODED_PUBLIC_KEY'
SHARE_TYPES = ['FACEBOOK', 'TWITTER', 'INSTAGRAM', 'SMS']
BOOSTER_COOLDOWN = 24 * 60 * 60
APPS = [('GeoKing', (40, 120, 200), 'market://details?id=com.zallavio.geoking'),
		('Flag King', (200, 60, 50), 'market://details?id=com.zallavio.flagking'),
		('Capital King', (60, 160, 80), 'market://details?id=com.zallavio.capitalking')]
# the order of plays in a match: (round index, player slot); the first player of a round creates it
PLAYS = [(0, 'user1'), (0, 'user2'), (1, 'user2'), (1, 'user1'), (2, 'user1'), (2, 'user2')]

lock = threading.Lock()
installations = {}  # installation id -> {'user_id': id of the linked user or None, 'locale', 'app_version', 'device_type', 'gcm_tokens', 'last_match'}
users = {}
matches = {}
rounds = {}
messages = []
purchases = []
last_ids = {'user': 0, 'match': 0, 'round': 0}


def new_id(kind):
	last_ids[kind] += 1
	return last_ids[kind]


def now():
	return int(time.time())


def error(text, code=1, **extra):
	return dict(error=text, code=code, **extra)


def number(form, key):
	try:
		return int(form.get(key))
	except (TypeError, ValueError):
		return None


def local(names, language):
	return (names or {}).get(language)


def installation_id(form):
	return form.get('i') or form.get('device_id')


def current_user(form):
	inst = installations.get(installation_id(form))
	return users.get(inst['user_id']) if inst else None


def signed_in(endpoint):
	"""Endpoints of the signed-in player get (form, user); an unlinked installation gets an error."""
	def call(form):
		user = current_user(form)
		return endpoint(form, user) if user else error('not signed in')
	return call


def link(form, user):
	installations.setdefault(installation_id(form), {'user_id': None})['user_id'] = user['id']
	return {'success': 1, 'user_id': user['id']}


def find_user(name):
	name = (name or '').strip().lower()
	return next((u for u in users.values() if name and name in (u['username'].lower(), (u['email'] or '').lower())), None)


def taken(key, value, user=None):
	return bool(value) and any(u is not user and (u[key] or '').lower() == value.lower() for u in users.values())


def default_avatar(gender):
	return dict({c: (GENDERS.index(gender) + 1) * 100 + (i + 1) * 10 + 1 for i, c in enumerate(CATEGORIES)}, gender=gender)


def new_user(username, email, password, locale):
	user = dict(id=new_id('user'), username=username, email=email, password=password, facebook_id=None, tp_id=None,
				first_name=None, last_name=None, gender='UNKNOWN', location=None, zip_code=None, year_of_birth=None,
				premium=0, adfree=0, use_fb_image=0, time_clues=3, target_clues=3, profile_clues_received=0,
				level=1, new_level_seen=1, locale=locale, avatar=default_avatar('MALE'), friends=set(), hidden=set(),
				popups=set(), boosters={})
	users[user['id']] = user
	return user


def user_row(user):
	return {'user_id': user['id'], 'username': user['username'], 'premium': user['premium']}


def gender_of(fb_gender):
	return (fb_gender or '').upper() if (fb_gender or '').upper() in GENDERS else 'UNKNOWN'


# Matches, rounds and what follows from them

def next_play(m):
	for no, slot in PLAYS:
		rid = m['rounds'][no]
		if rid is None or m[slot] not in rounds[rid]['results']:
			return no, m[slot]
	return None


def finished(m):
	return bool(m['surrender']) or next_play(m) is None


def action_user(m):
	return None if finished(m) else next_play(m)[1] or None


def other(m, uid):
	return m['user2'] if uid == m['user1'] else m['user1']


def round_total(rid, uid):
	results = rounds[rid]['results'].get(uid) if rid else None
	return round(sum(r['distance'] for r in results.values())) if results else None


def match_total(m, uid):
	return sum(round_total(rid, uid) or 0 for rid in m['rounds'])


def winner(m):
	if not finished(m):
		return None
	if m['surrender']:
		return next((u for u in (m['user1'], m['user2']) if u and u not in m['surrender']), None)
	t1, t2 = match_total(m, m['user1']), match_total(m, m['user2'])
	return None if t1 == t2 else m['user1'] if t1 < t2 else m['user2']


def matches_of(uid):
	return [m for m in matches.values() if uid in (m['user1'], m['user2'])]


def wins(uid):
	return sum(1 for m in matches_of(uid) if winner(m) == uid)


def level_for(w):
	"""Level L lasts from L(L-1)/2 wins to L(L+1)/2 wins."""
	level = 1
	while level * (level + 1) // 2 <= w:
		level += 1
	return level


def settle(m):
	"""Raises the players' levels after a match ends; returns the ids whose level rose."""
	risen = set()
	for uid in (m['user1'], m['user2']):
		if uid and level_for(wins(uid)) > users[uid]['level']:
			users[uid].update(level=level_for(wins(uid)), new_level_seen=0)
			risen.add(uid)
	return risen


def unread(sender, reader):
	return sum(1 for msg in messages if msg['from'] == sender and msg['to'] == reader and not msg['read'])


def username(uid):
	return users[uid]['username'] if uid else None


def premium(uid):
	return users[uid]['premium'] if uid else 0


def my_match(form, user):
	m = matches.get(number(form, 'm'))
	return m if m and user['id'] in (m['user1'], m['user2']) else None


def my_round(form, user):
	rnd = rounds.get(number(form, 'r'))
	return (rnd, matches[rnd['match']]) if rnd and user['id'] in (matches[rnd['match']]['user1'], matches[rnd['match']]['user2']) else (None, None)


def place_row(pid, language):
	p = places[pid]
	return {'id': pid, 'latitude': p['lat'], 'longitude': p['lng'], 'ascii_name': p['name'],
			'local_name': local(p.get('local'), language), 'region_ascii_name': p['country'],
			'region_local_name': local(p.get('country_local'), language)}


def region_box(region, language):
	b = region['bounds']
	return {'name': region['name'], 'local_name': local(region['local'], language), 'top_left_latitude': b[0],
			'top_left_longitude': b[1], 'bottom_right_latitude': b[2], 'bottom_right_longitude': b[3]}


def place_results(uid):
	return [r for rnd in rounds.values() for r in rnd['results'].get(uid, {}).values()]


# Installation and account

def save_install(form):
	iid = installation_id(form)
	if not iid:
		return error('no installation id')
	inst = installations.setdefault(iid, {'user_id': None})
	inst.update(locale=form.get('device_locale'), app_version=form.get('app_version'),
				device_type=form.get('device_type'))
	return {'code': 1 if inst['user_id'] is not None else 0}


def register_gcm_token(form):
	inst = installations.get(installation_id(form))
	if not inst or not form.get('gcm_token'):
		return error('unknown installation')
	inst.setdefault('gcm_tokens', set()).add(form['gcm_token'])
	return {'success': 1}


def unregister_gcm_token(form):
	inst = installations.get(installation_id(form))
	if not inst:
		return error('unknown installation')
	if form.get('gcm_token') not in inst.get('gcm_tokens', set()):
		return error('unknown token')
	inst['gcm_tokens'].discard(form['gcm_token'])
	return {'success': 1}


def create_account(form):
	name, password, email = form.get('username') or '', form.get('password') or '', form.get('email') or None
	if not re.fullmatch(r'[A-Za-z0-9_.-]{4,}', name) or len(password) < 5:
		return error('bad username or password')
	if taken('email', email):
		return error('email taken', 2)
	if taken('username', name):
		return error('username taken', 3)
	return link(form, new_user(name, email, password, form.get('current_locale')))


def login_account(form):
	user = find_user(form.get('email'))
	if not user or user['password'] is None or user['password'] != form.get('password'):
		return error('wrong username or password')
	return link(form, user)


def login_facebook(form):
	fb_id = form.get('fb_id')
	if not fb_id:
		return error('no facebook id')
	user = next((u for u in users.values() if u['facebook_id'] == fb_id), None)
	if not user:
		base = re.sub(r'[^A-Za-z0-9]', '', (form.get('fn') or '') + (form.get('ln') or '')) or 'player'
		base = base if len(base) >= 4 else base + 'user'
		name, n = base, 1
		while taken('username', name):
			name, n = base + str(n), n + 1
		email = form.get('e') if not taken('email', form.get('e')) else None
		user = new_user(name, email or None, None, form.get('cl'))
		user.update(facebook_id=fb_id, tp_id=form.get('tp_id'), first_name=form.get('fn'), last_name=form.get('ln'),
					gender=gender_of(form.get('g')), location=form.get('l') or None)
		if user['gender'] == 'FEMALE':
			user['avatar'] = default_avatar('FEMALE')
	return link(form, user)


def request_password(form):
	user = find_user(form.get('email'))
	if not user:
		return error('unknown account')
	return {'success': 1} if user['email'] else error('no email to send to', 2)


@signed_in
def log_out(form, user):
	installations[installation_id(form)]['user_id'] = None
	return {'success': 1}


@signed_in
def save_facebook_user(form, user):
	fb_id = form.get('fb_id')
	if not fb_id or any(u is not user and u['facebook_id'] == fb_id for u in users.values()):
		return error('facebook account missing or used by another player')
	user.update(facebook_id=fb_id, tp_id=form.get('tp_id'), first_name=form.get('fn'), last_name=form.get('ln'))
	if not user['email'] and form.get('e') and not taken('email', form['e']):
		user['email'] = form['e']
	if user['gender'] == 'UNKNOWN':
		user['gender'] = gender_of(form.get('g'))
	return {'success': 1}


@signed_in
def logout_facebook(form, user):
	user.update(facebook_id=None, tp_id=None, use_fb_image=0)
	return {'success': 1}


@signed_in
def settings_profile(form, user):
	return {'username': user['username']}


@signed_in
def account_profile(form, user):
	return {k: user[k] for k in ('username', 'email', 'location', 'zip_code', 'year_of_birth', 'gender', 'premium',
								'facebook_id', 'use_fb_image')} | {'user_id': user['id']}


@signed_in
def update_profile(form, user):
	name, email = (form.get('username') or '').strip(), (form.get('email') or '').strip() or None
	yob, password = (form.get('year_of_birth') or '').strip(), form.get('password')
	if not re.fullmatch(r'[A-Za-z0-9_.-]{4,}', name) or (password and len(password) < 5) or not re.fullmatch(r'\d*', yob):
		return error('bad username, password or year of birth')
	if taken('email', email, user):
		return error('email taken', 2)
	if taken('username', name, user):
		return error('username taken', 3)
	user.update(username=name, email=email, year_of_birth=int(yob) if yob else None,
				location=(form.get('location') or '').strip() or None, zip_code=(form.get('zip_code') or '').strip() or None)
	if form.get('gender') in GENDERS:
		user['gender'] = form['gender']
	if password:
		user['password'] = password
	# clues for a completed profile, once
	if not user['profile_clues_received'] and user['location'] and user['zip_code'] and user['year_of_birth'] and user['gender'] in GENDERS:
		user.update(profile_clues_received=1, time_clues=user['time_clues'] + 2, target_clues=user['target_clues'] + 2)
	return {'success': 1}


@signed_in
def set_use_fb_image(form, user):
	user['use_fb_image'] = 1 if form.get('use_fb') == '1' else 0
	return {'success': 1}


@signed_in
def main_menu_profile(form, user):
	return {k: user[k] for k in ('username', 'gender', 'premium', 'profile_clues_received', 'new_level_seen', 'location',
								'zip_code', 'year_of_birth')} | {'user_level': user['level'], 'user_id': user['id']}


@signed_in
def get_username(form, user):
	return {'username': user['username']}


@signed_in
def get_user_id(form, user):
	found = next((u for u in users.values() if u['username'].lower() == (form.get('u') or '').lower()), None)
	return {'u': found['id']} if found else error('unknown username')


@signed_in
def get_level(form, user):
	user['new_level_seen'] = 1
	return {'level': user['level']}


@signed_in
def get_popups(form, user):
	for popup in DATA['popups']:
		if popup['id'] not in user['popups']:
			texts = popup['texts'].get(form.get('l')) or popup['texts']['en']
			return {'data': {'popup_id': popup['id'], 'popup_key': popup['key'], 'title': texts['title'], 'text': texts['text'],
							'yes_button_text': texts['yes'], 'no_button_text': texts['no']}}
	return {}


@signed_in
def click_popup(form, user):
	popup = next((p for p in DATA['popups'] if p['id'] == number(form, 'p')), None)
	if not popup:
		return error('unknown popup')
	user['popups'].add(popup['id'])
	return {'target': popup['target']}


# Matches

def active_limit(user):
	limit = 50 if user['premium'] else 10
	if sum(1 for m in matches_of(user['id']) if not finished(m)) >= limit:
		return error('too many active matches', 3, max_active_matches=limit)
	return None


def new_match(user, user2, region):
	m = dict(id=new_id('match'), user1=user['id'], user2=user2, accepted=0 if user2 else 1, region=region,
			surrender={}, rounds=[None, None, None], last_action=now())
	matches[m['id']] = m
	return {'success': 1, 'match_id': m['id']}


def random_match(user, region):
	"""Joins the oldest open random match of another player in the same region, else opens one."""
	e = active_limit(user)
	if e:
		return e
	for m in sorted(matches.values(), key=lambda m: m['id']):
		if m['user2'] == 0 and m['user1'] != user['id'] and m['region'] == region and not finished(m):
			m.update(user2=user['id'], accepted=1, last_action=now())
			return {'success': 1, 'match_id': m['id']}
	return new_match(user, 0, region)


def opponent_match(form, user, region):
	opponent = users.get(number(form, 'u'))
	if not opponent or opponent is user:
		return error('unknown opponent')
	return active_limit(user) or new_match(user, opponent['id'], region)


def special_region(form):
	region = regions.get(number(form, 'r'))
	return region['id'] if region and region['special'] else None


@signed_in
def create_random_match(form, user):
	return random_match(user, None)


@signed_in
def create_special_random_match(form, user):
	region = special_region(form)
	return random_match(user, region) if region else error('unknown special region')


@signed_in
def create_opponent_match(form, user):
	return opponent_match(form, user, None)


@signed_in
def create_special_opponent_match(form, user):
	region = special_region(form)
	return opponent_match(form, user, region) if region else error('unknown special region')


@signed_in
def get_special_regions(form, user):
	return {'data': [{'region_id': r['id'], 'name': r['name'], 'local_name': local(r['local'], form.get('l'))}
					for r in regions.values() if r['special']]}


@signed_in
def accept_match(form, user):
	m = my_match(form, user)
	if not m or m['user2'] != user['id'] or m['accepted'] or finished(m):
		return error('no challenge to accept')
	m.update(accepted=1, last_action=now())
	return {'success': 1}


@signed_in
def decline_match(form, user):
	m = my_match(form, user)
	if not m or m['user2'] != user['id'] or m['accepted']:
		return error('no challenge to decline')
	for rid in m['rounds']:
		rounds.pop(rid, None)
	del matches[m['id']]
	return {'success': 1}


@signed_in
def surrender_match(form, user):
	m = my_match(form, user)
	if not m or finished(m):
		return error('no running match')
	m['surrender'][user['id']] = next_play(m)[0]
	m['last_action'] = now()
	settle(m)
	return {'success': 1}


@signed_in
def delete_all_matches(form, user):
	user['hidden'] |= {m['id'] for m in matches_of(user['id']) if finished(m)}
	return {'success': 1}


@signed_in
def get_matches(form, user):
	me, rows = user['id'], []
	for m in sorted(matches_of(me), key=lambda m: -m['last_action']):
		if m['id'] in user['hidden']:
			continue
		o, done, region = other(m, me), finished(m), regions.get(m['region'])
		rows.append({'match_id': m['id'], 'last_action': m['last_action'], 'messages_count': unread(o, me),
					'special_region_id': m['region'], 'special_region_name': region['name'] if region else None,
					'special_region_local_name': local(region['local'], form.get('l')) if region else None,
					'accepted': m['accepted'], 'action_user_id': action_user(m), 'user2_id': m['user2'],
					'other_user_id': o, 'other_user_username': username(o), 'my_user_id': me,
					'my_user_surrender': int(me in m['surrender']), 'other_user_surrender': int(o in m['surrender']),
					'my_user_premium': user['premium'], 'other_user_premium': premium(o),
					'my_user_distance': match_total(m, me) if done else None,
					'other_user_distance': match_total(m, o) if done and o else None})
	return {'data': rows}


@signed_in
def get_match_details(form, user):
	m = my_match(form, user)
	if not m:
		return error('unknown match')
	me, o, region = user['id'], other(m, user['id']), regions.get(m['region'])
	data = {'my_user_id': me, 'other_user_id': o, 'user1_id': m['user1'], 'user2_id': m['user2'],
			'my_user_username': user['username'], 'other_user_username': username(o), 'messages_count': unread(o, me),
			'my_user_premium': user['premium'], 'other_user_premium': premium(o), 'action_user_id': action_user(m),
			'accepted': m['accepted'], 'my_user_surrender': int(me in m['surrender']),
			'other_user_surrender': int(o in m['surrender']), 'region_id': m['region'],
			'region_name': region['name'] if region else None,
			'region_local_name': local(region['local'], form.get('l')) if region else None, 'rounds': {}}
	for no, rid in enumerate(m['rounds']):
		data['rounds']['round_%d' % (no + 1)] = {'round_id': rid or 0,
			'user1_distance': round_total(rid, m['user1']), 'user2_distance': round_total(rid, m['user2']),
			'user1_surrender': int(m['surrender'].get(m['user1']) == no),
			'user2_surrender': int(m['user2'] != 0 and m['surrender'].get(m['user2']) == no)}
	return {'data': data}


@signed_in
def get_previous_opponents(form, user):
	seen, rows = set(), []
	for m in sorted(matches_of(user['id']), key=lambda m: -m['last_action']):
		o = other(m, user['id'])
		if o and o not in seen:
			seen.add(o)
			rows.append(user_row(users[o]))
	return {'data': rows}


# Rounds

@signed_in
def get_round_id(form, user):
	m = my_match(form, user)
	if not m or finished(m) or next_play(m)[1] != user['id']:
		return error('not your turn')
	no = next_play(m)[0]
	installations[installation_id(form)]['last_match'] = m['id']
	o = other(m, user['id'])
	return {'my_user_id': user['id'], 'other_user_id': o, 'my_user_premium': user['premium'],
			'other_user_premium': premium(o), 'round_id': m['rounds'][no] or 0, 'next_round': no + 1}


@signed_in
def get_regions(form, user):
	"""Four regions: a special one first (the match's own in a special match), then three normal ones."""
	m = matches.get(installations[installation_id(form)].get('last_match'))
	first = regions.get(m['region']) if m else None
	first = first or random.choice([r for r in regions.values() if r['special']])
	picked = [first] + random.sample([r for r in regions.values() if not r['special']], 3)
	return {'data': [{'region_id': r['id'], 'region_name': r['name'], 'local_name': local(r['local'], form.get('l')),
					'is_special': r['special']} for r in picked]}


@signed_in
def start_region(form, user):
	m = my_match(form, user)
	if not m or finished(m) or next_play(m)[1] != user['id'] or number(form, 'rn') != next_play(m)[0] + 1:
		return error('not your turn')
	no = next_play(m)[0]
	if m['rounds'][no]:
		return {'success': 1, 'round_id': m['rounds'][no]}
	# a special match is played in its own region whatever was picked
	region = regions.get(m['region'] or number(form, 'r'))
	if not region:
		return error('unknown region')
	rnd = dict(id=new_id('round'), match=m['id'], no=no + 1, region=region['id'], creator=user['id'],
				places=[p['id'] for p in random.sample(region['places'], 5)], results={})
	rounds[rnd['id']] = rnd
	m['rounds'][no] = rnd['id']
	m['last_action'] = now()
	return {'success': 1, 'round_id': rnd['id']}


def clues(user):
	return {'time_clues': user['time_clues'], 'target_clues': user['target_clues']}


@signed_in
def get_round(form, user):
	rnd, m = my_round(form, user)
	if not rnd or rnd['match'] != number(form, 'm'):
		return error('unknown round')
	theirs = rnd['results'].get(other(m, user['id']), {})
	data = []
	for pid in rnd['places']:
		res = theirs.get(pid)
		data.append(place_row(pid, form.get('l')) | {'other_user_distance': round(res['distance']) if res else None,
				'other_user_latitude': res['latitude'] if res else None, 'other_user_longitude': res['longitude'] if res else None})
	return {'data': data, 'region': region_box(regions[rnd['region']], form.get('l')), 'clues': clues(user)}


@signed_in
def get_test_match(form, user):
	test = DATA['test']
	return {'data': [place_row(pid, form.get('l')) | {'other_user_distance': None} for pid in test['places']],
			'region': region_box(regions[test['region']], form.get('l')), 'clues': clues(user)}


@signed_in
def get_user_clues(form, user):
	return clues(user)


def use_clue(user, kind):
	if user[kind] <= 0:
		return error('no clues left', 1, clues=0)
	user[kind] -= 1
	return {'clues': user[kind]}


@signed_in
def use_time_clue(form, user):
	return use_clue(user, 'time_clues')


@signed_in
def use_target_clue(form, user):
	return use_clue(user, 'target_clues')


@signed_in
def save_round_results(form, user):
	rnd, m = my_round(form, user)
	if not rnd or finished(m) or next_play(m) != (rnd['no'] - 1, user['id']):
		return error('not your turn')
	try:
		sent = json.loads(form.get('p') or '')
		results = {pid: {'time': float(r['time']), 'distance': float(r['distance']), 'latitude': float(r['latitude']),
						'longitude': float(r['longitude']), 'target': int(r.get('used_target_booster', 0)),
						'extra_time': int(r.get('used_time_booster', 0))}
					for pid, r in ((pid, sent[str(pid)]) for pid in rnd['places'])}
	except (ValueError, TypeError, KeyError, AttributeError):
		return error('bad results')
	rnd['results'][user['id']] = results
	m['last_action'] = now()
	reply = {'success': 1}
	if finished(m) and user['id'] in settle(m):
		reply['new_level'] = 1
	return reply


@signed_in
def get_round_details(form, user):
	rnd, m = my_round(form, user)
	if not rnd or m['user1'] not in rnd['results'] or m['user2'] not in rnd['results']:
		return error('round not played by both')
	me, o, region = user['id'], other(m, user['id']), regions[rnd['region']]
	rows = []
	for pid in rnd['places']:
		p = places[pid]
		row = {'ascii_name': p['name'], 'local_name': local(p.get('local'), form.get('l')), 'population': p['population'],
				'place_latitude': p['lat'], 'place_longitude': p['lng'], 'user1_id': m['user1'], 'user2_id': m['user2']}
		for k in (1, 2):
			res = rnd['results'][m['user%d' % k]][pid]
			row.update({'user%d_distance' % k: round(res['distance']), 'user%d_latitude' % k: res['latitude'],
						'user%d_longitude' % k: res['longitude'], 'user%d_time' % k: round(res['time'], 1),
						'user%d_extra_time' % k: res['extra_time'], 'user%d_target' % k: res['target']})
		rows.append(row)
	return {'data': {'my_user_id': me, 'other_user_id': o, 'user1_id': m['user1'], 'user2_id': m['user2'],
					'my_user_premium': user['premium'], 'other_user_premium': premium(o),
					'my_user_username': user['username'], 'other_user_username': username(o), 'round_no': rnd['no'],
					'region_name': region['name'], 'region_local_name': local(region['local'], form.get('l')), 'places': rows}}


# Friends, chat and sharing

@signed_in
def get_user_friends(form, user):
	return {'data': [user_row(users[f]) for f in sorted(user['friends'], key=lambda f: users[f]['username'].lower())]}


@signed_in
def search_users(form, user):
	s = (form.get('s') or '').replace('%', '').strip().lower()
	if len(s) < 4:
		return error('search text too short')
	return {'data': [user_row(u) for u in users.values() if s in u['username'].lower() and u is not user][:20]}


@signed_in
def add_friend(form, user):
	friend = users.get(number(form, 'u'))
	if not friend or friend is user:
		return error('unknown user')
	if friend['id'] in user['friends']:
		return error('already a friend', 4)
	user['friends'].add(friend['id'])
	return {'success': 1}


@signed_in
def delete_friend(form, user):
	if number(form, 'u') not in user['friends']:
		return error('not a friend')
	user['friends'].discard(number(form, 'u'))
	return {'success': 1}


@signed_in
def get_facebook_friends(form, user):
	try:
		ids = {str(f) for f in json.loads(form.get('f') or '[]')}
	except ValueError:
		return error('bad facebook ids')
	return {'data': [user_row(u) | {'firstname': u['first_name'] or '', 'lastname': u['last_name'] or ''}
					for u in users.values() if u['facebook_id'] in ids and u is not user]}


@signed_in
def get_link_challenge_profile(form, user):
	found = users.get(number(form, 'u'))
	return {'username': found['username'], 'premium': found['premium'], 'user_level': found['level']} if found else error('unknown user')


@signed_in
def get_conversation(form, user):
	o = users.get(number(form, 'u'))
	if not o:
		return error('unknown user')
	rows = []
	for msg in messages:
		if (msg['from'], msg['to']) in ((user['id'], o['id']), (o['id'], user['id'])):
			rows.append({'user_id': msg['from'], 'username': users[msg['from']]['username'],
						'premium': users[msg['from']]['premium'], 'message': msg['text'], 'created': msg['created']})
			if msg['to'] == user['id']:
				msg['read'] = 1
	return {'data': rows}


@signed_in
def send_chat_message(form, user):
	o, text = users.get(number(form, 'u')), (form.get('m') or '').strip()
	if not o or o is user or not text:
		return error('no receiver or no text')
	messages.append({'from': user['id'], 'to': o['id'], 'text': text, 'created': now(), 'read': 0})
	return {'success': 1}


@signed_in
def get_invite_boosters(form, user):
	kind = form.get('t')
	if kind not in SHARE_TYPES or now() - user['boosters'].get(kind, 0) < BOOSTER_COOLDOWN:
		return error('no boosters for this share now', 2)
	user['boosters'][kind] = now()
	user.update(time_clues=user['time_clues'] + 1, target_clues=user['target_clues'] + 1)
	return {'boosters': 2}


# Statistics, toplists, achievements

@signed_in
def statistics_profile(form, user):
	shown = users.get(number(form, 'u')) if form.get('u') else user
	return {'username': shown['username'], 'user_level': shown['level'], 'premium': shown['premium']} if shown else error('unknown user')


@signed_in
def get_user_statistics(form, user):
	shown = users.get(number(form, 'u')) if form.get('u') else user
	if not shown:
		return error('unknown user')
	uid, kms = shown['id'], [r['distance'] for r in place_results(shown['id'])]
	done = [m for m in matches_of(uid) if finished(m)]
	totals = [match_total(m, uid) for m in done if not m['surrender']]
	w = sum(1 for m in done if winner(m) == uid)
	data = {'match_wins': w, 'match_losses': len(done) - w, 'bullseyes': sum(1 for k in kms if k < 50),
			'awesomes': sum(1 for k in kms if 50 <= k < 150), 'answered_places': len(kms),
			'min_match_distance': min(totals, default=0), 'max_match_distance': max(totals, default=0),
			'avg_match_distance': round(sum(totals) / len(totals)) if totals else 0, 'total_match_distance': sum(totals),
			'closest_place': round(min(kms, default=0)), 'furthest_place': round(max(kms, default=0)),
			'avg_place': round(sum(kms) / len(kms)) if kms else 0,
			'level_start': (shown['level'] - 1) * shown['level'] // 2, 'level_end': shown['level'] * (shown['level'] + 1) // 2,
			'individual_wins': -1, 'individual_losses': -1}
	if shown is not user:
		against = [m for m in done if user['id'] in (m['user1'], m['user2'])]
		data['individual_wins'] = sum(1 for m in against if winner(m) == user['id'])
		data['individual_losses'] = len(against) - data['individual_wins']
	return {'data': data, 'messages_count': unread(uid, user['id']) if shown is not user else 0}


def toplist(form, pool):
	ranked = sorted(pool, key=lambda u: (-u['level'], -wins(u['id']), u['id']))
	o, c = number(form, 'o') or 0, number(form, 'c') or 10
	return {'data': [{'id': u['id'], 'position': i + 1, 'username': u['username'], 'level': u['level'],
					'premium': u['premium']} for i, u in enumerate(ranked)][o:o + c]}


@signed_in
def get_toplist(form, user):
	return toplist(form, users.values())


@signed_in
def get_friends_toplist(form, user):
	return toplist(form, [user] + [users[f] for f in user['friends']])


@signed_in
def get_achievements_stats(form, user):
	kms = [r['distance'] for r in place_results(user['id'])]
	data = {'wins': wins(user['id']), 'bullseyes': sum(1 for k in kms if k < 50), 'awesomes': sum(1 for k in kms if 50 <= k < 150)}
	played = [round_total(rid, user['id']) for rid in rounds if user['id'] in rounds[rid]['results']]
	if played:
		data['best_round'] = min(played)
	return {'data': data}


# Purchases

@signed_in
def log_purchase_android(form, user):
	if form.get('p') not in SKUS:
		return error('unknown product')
	# s = SHA1(Base64(t + oj + o + SHA1(Base64(key)))), both SHA-1 in hex
	sha1 = lambda text: hashlib.sha1(text.encode('iso-8859-1')).hexdigest()
	b64 = lambda text: base64.b64encode(text.encode('utf-8')).decode('ascii')
	if form.get('s') != sha1(b64((form.get('t') or '') + (form.get('oj') or '') + (form.get('o') or '') + sha1(b64(BILLING_KEY)))):
		return error('bad checksum')
	key, amount = SKUS[form['p']]
	user[key] = amount if key in ('premium', 'adfree') else user[key] + amount
	purchases.append({'user_id': user['id'], 'order_id': form.get('o'), 'sku': form['p'], 'time': form.get('t'), 'source': form.get('l')})
	return {'success': 1}


# Avatars and pictures

@signed_in
def get_avatar(form, user):
	a = user['avatar']
	return {'current_gender': a['gender']} | {c.lower() + '_id': a[c] for c in CATEGORIES}


@signed_in
def get_avatar_items(form, user):
	if form.get('t') not in GENDERS:
		return error('unknown gender')
	return {c: [{'id': i, 'path': '/avatar-item.php?id=%d' % i} for i, item in ITEMS.items() if item[:2] == (form['t'], c)]
			for c in CATEGORIES}


def avatar_from(old, form):
	"""The avatar with the part ids in the form put on old; the gender follows the parts chosen (-1 = none)."""
	ids = {c: number(form, c.lower() + '_id') for c in CATEGORIES}
	chosen = [ITEMS[i][0] for i in ids.values() if i in ITEMS]
	gender = chosen[0] if chosen else old['gender']
	new = {'gender': gender}
	for c in CATEGORIES:
		if ids[c] in ITEMS and ITEMS[ids[c]][:2] == (gender, c):
			new[c] = ids[c]
		else:
			new[c] = old[c] if ITEMS[old[c]][0] == gender else default_avatar(gender)[c]
	return new


@signed_in
def save_avatar(form, user):
	user['avatar'] = avatar_from(user['avatar'], form)
	return {'success': 1}


def png(size, pixel):
	"""A size x size RGB PNG whose colours come from pixel(x, y)."""
	rows = b''.join(b'\0' + bytes(v for x in range(size) for v in pixel(x, y)) for y in range(size))
	chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	return ('image/png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def figure(background, colour):
	"""A plain head-and-shoulders figure: the unknown player, or a Facebook picture."""
	return png(64, lambda x, y: colour if (x - 32) ** 2 + (y - 24) ** 2 < 144 or (y > 42 and (x - 32) ** 2 + (y - 64) ** 2 < 576) else background)


def draw_avatar(a):
	col = {c: ITEMS[a[c]][2] for c in CATEGORIES}
	female = a['gender'] == 'FEMALE'

	def pixel(x, y):
		head = (x - 32) ** 2 + (y - 28) ** 2
		if (23 <= x < 28 or 36 <= x < 41) and 23 <= y < 28:
			return col['EYES']
		if 26 <= x < 38 and 35 <= y < 38:
			return col['MOUTH']
		if head < 17 * 17 and y < 19:
			return col['HAIR']
		if head < 16 * 16:
			return col['FACE']
		if y >= 47 and 10 <= x < 54:
			return col['CLOTHES']
		if female and 13 <= x < 51 and 12 <= y < 46:
			return col['HAIR']
		return (250, 215, 230) if female else (205, 225, 250)
	return png(64, pixel)


def avatar_image(form):
	"""The player of u= or i=, with any part ids in the query put on (not saved)."""
	if form.get('u'):
		user = users.get(number(form, 'u'))
	else:
		user = current_user(form)
	parts = any(number(form, c.lower() + '_id') in ITEMS for c in CATEGORIES)
	if not user and not parts:
		return figure((215, 215, 215), (160, 160, 160))
	if user and user['use_fb_image'] and user['facebook_id'] and form.get('force_avatar') != '1' and not parts:
		return figure((59, 89, 152), (255, 255, 255))
	return draw_avatar(avatar_from(user['avatar'] if user else default_avatar('MALE'), form))


def test_avatar_image(form):
	"""The editor's preview: the installation's player with the part ids of the query."""
	return avatar_image(form)


def avatar_item_image(form):
	item = ITEMS.get(number(form, 'id'))
	if not item:
		return figure((215, 215, 215), (160, 160, 160))
	return png(64, lambda x, y: item[2] if (x - 32) ** 2 + (y - 32) ** 2 < 26 * 26 else (255, 255, 255))


# The app bar and the house ad

def app_bar(form):
	return [{'name': name, 'image': API + 'app-bar-image.php?a=%d' % k, 'url': url} for k, (name, colour, url) in enumerate(APPS)]


def app_bar_image(form):
	k = number(form, 'a')
	if k is None or not 0 <= k < len(APPS):
		return figure((215, 215, 215), (160, 160, 160))
	return png(60, lambda x, y: (255, 255, 255) if 18 <= x < 42 and 18 <= y < 42 else APPS[k][1])


def house_ad(form):
	"""The WebView adapter's ad: none for a player who bought premium or ad-free."""
	user = current_user(form)
	if user and (user['premium'] or user['adfree']):
		return ('text/plain; charset=utf-8', b'No ad found')
	return ('text/html; charset=utf-8', ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>GeoKing Premium</title></head>'
			'<body style="margin:0;background:#2a78c8;color:#fff;font-family:sans-serif;text-align:center">'
			'<h1>GeoKing Premium</h1><p>No ads, special regions and up to 50 matches at once.</p>'
			'<p><a style="color:#fff" href="https://play.google.com/store/apps/details?id=com.zallavio.geoking">Get it now</a></p>'
			'</body></html>').encode('utf-8'))


ENDPOINTS = {
	'save-install.php': save_install,
	'register-gcm-token.php': register_gcm_token,
	'unregister-gcm-token.php': unregister_gcm_token,
	'create-account.php': create_account,
	'login-account.php': login_account,
	'login-facebook.php': login_facebook,
	'request-password.php': request_password,
	'log-out.php': log_out,
	'save-facebook-user.php': save_facebook_user,
	'logout-facebook.php': logout_facebook,
	'settings-profile.php': settings_profile,
	'account-profile.php': account_profile,
	'update-profile.php': update_profile,
	'set-use-fb-image.php': set_use_fb_image,
	'main-menu-profile.php': main_menu_profile,
	'get-username.php': get_username,
	'get-user-id.php': get_user_id,
	'get-level.php': get_level,
	'get-popups.php': get_popups,
	'click-popup.php': click_popup,
	'get-matches.php': get_matches,
	'create-random-match.php': create_random_match,
	'create-special-random-match.php': create_special_random_match,
	'create-opponent-match.php': create_opponent_match,
	'create-special-opponent-match.php': create_special_opponent_match,
	'get-special-regions.php': get_special_regions,
	'accept-match.php': accept_match,
	'decline-match.php': decline_match,
	'surrender-match.php': surrender_match,
	'delete-all-matches.php': delete_all_matches,
	'get-match-details.php': get_match_details,
	'get-previous-opponents.php': get_previous_opponents,
	'get-round-id.php': get_round_id,
	'get-regions.php': get_regions,
	'start-region.php': start_region,
	'get-round.php': get_round,
	'get-test-match.php': get_test_match,
	'get-user-clues.php': get_user_clues,
	'use-time-clue.php': use_time_clue,
	'use-target-clue.php': use_target_clue,
	'save-round-results.php': save_round_results,
	'get-round-details.php': get_round_details,
	'get-user-friends.php': get_user_friends,
	'search-users.php': search_users,
	'add-friend.php': add_friend,
	'delete-friend.php': delete_friend,
	'get-facebook-friends.php': get_facebook_friends,
	'get-link-challenge-profile.php': get_link_challenge_profile,
	'get-conversation.php': get_conversation,
	'send-chat-message.php': send_chat_message,
	'get-invite-boosters.php': get_invite_boosters,
	'statistics-profile.php': statistics_profile,
	'get-user-statistics.php': get_user_statistics,
	'get-toplist.php': get_toplist,
	'get-friends-toplist.php': get_friends_toplist,
	'get-achievements-stats.php': get_achievements_stats,
	'log-purchase-android.php': log_purchase_android,
	'get-avatar.php': get_avatar,
	'get-avatar-items.php': get_avatar_items,
	'save-avatar.php': save_avatar,
	'avatar.php': avatar_image,
	'test-avatar.php': test_avatar_image,
	'avatar-item.php': avatar_item_image,
	'app-bar.php': app_bar,
	'app-bar-image.php': app_bar_image,
	'house-ad': house_ad,
}


class Handler(StandInHandler):
	# HTTP/1.1, so that a client's "Expect: 100-continue" gets its answer at once
	protocol_version = 'HTTP/1.1'

	def do_POST(self):
		length = int(self.headers.get('Content-Length') or 0)
		body = self.rfile.read(length).decode('iso-8859-1')
		url = urllib.parse.urlparse(self.path)
		form = {}
		for text in (url.query, body):
			form.update({k: v[-1] for k, v in urllib.parse.parse_qs(text, keep_blank_values=True, encoding='iso-8859-1').items()})
		handler = ENDPOINTS.get(url.path.lstrip('/'))
		with lock:
			reply = handler(form) if handler else {'error': 'unknown endpoint ' + url.path}
		if isinstance(reply, tuple):
			content_type, data = reply
		else:
			content_type, data = 'application/json; charset=utf-8', json.dumps(reply).encode('utf-8')
		self.reply(200, content_type, data)

	do_GET = do_POST


if __name__ == '__main__':
	serve(ADDRESS, Handler, sys.argv[1])
