#!/usr/bin/env python3
"""Writes the game's data pack (<outdir>/index and <outdir>/df0_0) from data/pack.json.

Usage: python3 tools/makepack.py OUTDIR [DESCRIPTION] [-v]
The bytes are what the readers in src/main/java/unnamed expect (PackStream index, Animation
readHeader/readPalettes, Settings.loadTileSet/loadCellMap, the readFrom/load record readers,
ScriptStream, ArrayReader matrices); object 0 is the contents matrix Game starts from.
Everything is little-endian except script objects (big-endian, as ScriptStream reads them).
"""
import json, os, struct, sys
from collections import deque

TILE = 32                      # map tile size in px (16 in level kinds 2 and 3); one tile = 4 x 4 collision cells
MAP_TILE = {'.': 0, '#': 1, '=': 2}   # map char -> tile byte (-> group in the tile sheet)
MAP_CELL = {'.': 15, '#': 0, '=': 1}  # map char -> collision cell: floor, wall, low cover
PICKUPS = {'rifle_ammo': 0, 'first_aid': 6}   # ground pickup -> its state, what it gives
REMAPS = 12                    # identity tile remaps per sheet (palette selectors go up to 11)
FRAME_TABLES = ('walkFrames chargeFrames attackFrames idleFrames moveFrames walkFrames2 coverFrames '
    'coverIdleFrames coverMoveFrames standFrames runFrames guardFrames guardCoverFrames castFrames '
    'castCoverFrames deathFrames deathCoverFrames castFramesAlt deathFramesAlt deathCoverFramesAlt '
    'guardFramesAlt guardCoverFramesAlt castFramesB deathFramesB deathCoverFramesB stepFrames '
    'stepCoverFrames stepAltFrames chargeAltFrames chargeCoverAltFrames ragFrames ragCoverFrames '
    'drownFrames effectFrames extraFrames attackFrames2 chaseFrames bowFrames markerFrames '
    'recoilFrames powerShotDeathFrames explodeFrames windUpFrames seatDx seatDy').split()
SIXTEEN = ('markerFrames', 'seatDx', 'seatDy')


def le(fmt, *v):
    return struct.pack('<' + fmt, *v)


def matrix(rows):
    """ArrayReader.readIntMatrix: s16 rows; per row s16 length, then s32 values."""
    return le('h', len(rows)) + b''.join(le('h%di' % len(r), len(r), *r) for r in rows)


def labels(table):
    """u16 N, (N+1) u16 absolute offsets, Latin-1 label bytes."""
    n = max(int(k) for k in table) + 1
    texts = [table.get(str(i), '').encode('latin-1') for i in range(n)]
    offs, pos = [], 2 + 2 * (n + 1)
    for t in texts:
        offs.append(pos)
        pos += len(t)
    offs.append(pos)
    assert pos < 65536, 'label table too big'
    return le('H%dH' % (n + 1), n, *offs) + b''.join(texts)


def sheet(s, count):
    """Indexed Animation sheet (flags 1, 8 bpp, ARGB palettes). Animation a = 1 frame of group a.
    A "groups" key is one group "G" or a range "FIRST-LAST"; cells are [x, y(, tile)]."""
    tiles = s['tiles']
    t = len(tiles)
    own = {}
    for k, o in s.get('groups', {}).items():
        first, _, last = k.partition('-')
        own.update((g, o) for g in range(int(first), int(last or first) + 1))
    groups = []
    for g in range(count):
        o = own.get(g, {})
        tile = o.get('tile', 0)
        groups.append([(c[0], c[1], c[2] if len(c) > 2 else tile) for c in o.get('cells', s['cells'])])
    cells = [c for g in groups for c in g]
    assert all(len(g) >= 3 for g in groups) and t < 256
    c = len(cells)
    h = le('BH', 0, t) + le('%dh' % t, *[x[0] for x in tiles]) + le('%dh' % t, *[x[1] for x in tiles])
    h += le('H%dB' % count, count, *map(len, groups))
    h += le('H%dh%dh' % (c, c), c, *[x[0] for x in cells], *[x[1] for x in cells])
    h += bytes(x[2] for x in cells) + bytes(c)                       # cell tiles, cell flags
    h += le('H', count) + bytes([1] * count)                          # one frame per animation
    h += le('H', count) + bytes(2 * count) + le('%dh' % count, *range(count))
    h += bytes([1] * count) + bytes(count)                            # delay 1 tick, unused byte
    h += le('h', REMAPS) + bytes(range(t)) * REMAPS
    colours = [int(x[2], 16) for x in tiles]
    alt = [int(x, 16) for x in s.get('alt_colours', [])] or colours
    pal = [0xFF000000 | x for x in colours + alt]
    p = le('4B', 24, 129, 2, t) + le('%dI' % len(pal), *pal)
    sizes = [w * hh for w, hh, _ in tiles]
    assert max(sizes) < 65536
    p += le('%dH' % t, *sizes) + b''.join(bytes([i]) * n for i, n in enumerate(sizes))
    return h + p


def midi(snd):
    """Format-0 MIDI, 96 ticks per quarter: program change, then the notes ([pitch, ticks], pitch 0 = rest)."""
    def vlq(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, 0x80 | (n & 0x7F))
        return bytes(out)
    track, rest = bytes([0, 0xC0, snd.get('program', 0)]), 0
    for pitch, ticks in snd['notes']:
        if pitch == 0:
            rest += ticks
            continue
        track += vlq(rest) + bytes([0x90, pitch, 100]) + vlq(ticks) + bytes([0x80, pitch, 0])
        rest = 0
    track += vlq(rest) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Script assembler. Code lines: "name:" is a jump label; otherwise "op [operand...]".
OPS = {'pop': 8, 'add': 9, 'sub': 10, 'mul': 11, 'div': 12, 'mod': 13, 'gt': 17, 'ge': 18, 'lt': 19,
       'le': 20, 'eq': 21, 'ne': 22, 'yield': 27, 'return': 28, 'nop': 29, 'and': 35, 'or': 36,
       'not': 37, 'xor': 38, 'shl': 41, 'shr': 42, 'sleep': 45, 'self': 49}
BYTE_OPS = {'load': 4, 'store': 5, 'gload': 6, 'gstore': 7, 'option': 31, 'setoption': 32}
WORD_OPS = {'jz': 14, 'jnz': 15, 'jump': 16, 'call': 23, 'spawn': 24}
USER = {'objective': (0, 'bb'), 'message': (1, 'h'), 'win': (2, ''), 'lose': (3, ''), 'reinforce': (4, 'b')}  # opcode 25 handlers


def script(s):
    """ScriptStream object: big-endian s16 id, s16 stack size, s8 args, s8 locals, then the code."""
    def enc(op, args, pc, where, final):
        if op == 'push':
            v = int(args[0])
            return struct.pack('>bb', 1, v) if -128 <= v < 128 else struct.pack('>bi', 3, v)
        if op in OPS:
            return bytes([OPS[op]])
        if op in BYTE_OPS:
            return struct.pack('>Bb', BYTE_OPS[op], int(args[0]))
        if op in ('jz', 'jnz', 'jump'):                     # target = opcode address + 3 + offset
            if final and args[0] not in where:
                sys.exit('script %d: no label %r' % (s['id'], args[0]))
            return struct.pack('>Bh', WORD_OPS[op], where.get(args[0], pc + 3) - (pc + 3))
        if op in WORD_OPS:
            return struct.pack('>Bh', WORD_OPS[op], int(args[0]))
        if op in USER:
            return struct.pack('>BB' + USER[op][1], 25, USER[op][0], *map(int, args))
        sys.exit('script %d: unknown op %r' % (s['id'], op))
    lines = [l.split() for l in s['code']]
    where = {}
    for final in (False, True):                            # pass 1 only finds the label addresses
        code = b''
        for l in lines:
            if l[0].endswith(':'):
                where[l[0][:-1]] = 6 + len(code)
            else:
                code += enc(l[0], l[1:], 6 + len(code), where, final)
    return struct.pack('>hhbb', s['id'], s.get('stack', 8), s.get('args', 0), s.get('locals', 0)) + code


def tile_map(rows, layer):
    """Settings.loadTileSet: layer (index into modes), 3 tile kinds -> groups 0..2, cols, rows, (tile, flags) per tile."""
    return le('BB3hBB', layer, 3, 0, 1, 2, len(rows[0]), len(rows)) + \
        b''.join(bytes([MAP_TILE[ch], 0]) for r in rows for ch in r)


def cell_map(rows):
    """Settings.loadCellMap: 4 s16 (0, 0, cols, rows), then rows of two 4-bit cells per byte."""
    cols = 4 * len(rows[0])
    out = le('4h', 0, 0, cols, 4 * len(rows))
    for r in rows:
        line = bytes(MAP_CELL[ch] * 0x11 for ch in r for _ in range(2))   # two equal cells per byte
        out += line * 4
    return out


def px(at):
    return at[0] * TILE + TILE // 2, at[1] * TILE + TILE // 2


def unit(e):
    """Entity2.load record (player and allies)."""
    w = (list(e['weapons']) + [[-1, 0]] * 3)[:3]
    return le('B5bHBBBB4b', e.get('variant', 0), *e['shape'], e['health'], e['heal_rate'],
              e['heal_interval'], e['stamina'], e['sheet'], *e.get('palettes', [-1] * 4)) + \
        b''.join(le('bh', *x) for x in w) + le('4H', *e['speeds'])


def entity(e):
    """(type byte, record) of one level object. Routes: enemy [col, row, pause ticks, script, flags],
    ally [col, row, flags (bit 0 = stop there)]; crate items: [crate link item, count]."""
    k, g = e['type'], e.get
    if k == 'player':
        return 2, le('hh', *px(e['at'])) + unit(e)
    if k == 'enemy':
        route = [list(px(p[:2])) + (list(p[2:]) + [-1, 0])[:3] for p in e['route']]   # pause, script, flags
        return 4, le('Hhh BBbb bbbb hB', e['sub'], *px(e['at']), e['template'], e['facing'], g('flags', 0),
                     g('palette', -1), g('flee', 50), g('throws', 0), g('dash', 0), g('d3', 0), g('death_script', -1),
                     len(route)) + b''.join(le('hhbhb', *p) for p in route)
    if k == 'mounted_gun':
        return 14, le('hhhbh', *px(e['at']), e['range'], e['facing'], e['link'])
    if k == 'ally':
        route = [list(px(p[:2])) + [p[2], -1] for p in e['route']]
        return 16, unit(e) + le('bbbbbhhhB', g('kind', 0), g('ai_flags', 0), e['damage'], e['hit_chance'],
                                e['fire_delay'], g('death_script', -1), *px(e['at']), len(route)) + \
            b''.join(le('hhhh', *p) for p in route)
    if k == 'crate':
        items = (list(e['items']) + [[-1, 0]] * 3)[:3]
        return 11, le('hhb6b', *px(e['at']), e['radius'], *[v for i in items for v in i])
    if k == 'spawner':
        return 13, le('Bhhbbbh', e['sub'], *px(e['at']), e['spawns'], e['first_delay'], e['reload'],
                      g('death_script', -1))
    if k == 'pickup':
        return 25, le('hhB', *px(e['at']), PICKUPS[e['gives']])
    if k == 'decoration':
        return 15, le('Bhhh', e['sub'], *px(e['at']), e['group'])
    if k == 'emplacement':
        return 26, le('hh6b', *px(e['at']), *e['idle'], *e['active'], e['radius'], e['reach'])
    if k == 'bomb':
        return 27, le('hhhBBbbb4h', e['sub'], *px(e['at']), e['canvas'], e['group'], e['group_after'], e['radius'],
                      e['seconds'], g('objective_on_prime', -1), g('objective_on_fire', -1),
                      g('script_on_prime', -1), g('script_on_fire', -1))
    c, r, w, h = e['area']
    shape = (2, 0, 0, w * TILE, h * TILE)
    if k == 'zone_once':
        a = g('args', [])
        return 6, le('Bbhh5Bh%dh' % len(a), e['sub'], len(a), c * TILE, r * TILE, *shape, e['script'], *a)
    if k == 'zone_enter_leave':
        a, b = g('enter_args', []), g('leave_args', [])
        return 24, le('bhh5Bhbhb%dh' % (len(a) + len(b)), len(a) + len(b), c * TILE, r * TILE, *shape,
                      g('enter_script', -1), len(a), g('leave_script', -1), len(b), *a, *b)
    sys.exit('unknown entity type %r' % k)


def check_level(n, lv):
    """Every object stands on floor and every object and zone is reachable from the player."""
    m = lv['map']
    assert all(len(r) == len(m[0]) for r in m) and len(m[0]) >= 8 and len(m) >= 10, 'level %d: map size' % n
    start = next(e['at'] for e in lv['entities'] if e['type'] == 'player')
    seen, todo = {tuple(start)}, deque([tuple(start)])
    while todo:
        x, y = todo.popleft()
        for p in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
            if 0 <= p[1] < len(m) and 0 <= p[0] < len(m[0]) and m[p[1]][p[0]] != '#' and p not in seen:
                seen.add(p)
                todo.append(p)
    for e in lv['entities'] + [dict(o, type='objective') for o in lv['objectives'] if 'at' in o]:
        spots = [e['at']] if 'at' in e else []
        spots += [p[:2] for p in e.get('route', [])]
        if 'area' in e:
            c, r, w, h = e['area']
            spots += [(x, y) for x in range(c, c + w) for y in range(r, r + h)]
        for x, y in spots:
            assert m[y][x] == '.' and (x, y) in seen, 'level %d: %s at %s is not on reachable floor' % (n, e['type'], (x, y))


def level(lv, ids, scripts):
    """Level entity list: kind, bounds, objects, objectives, script object ids, start script, lights.
    Kinds 2 and 3 are drawn at half scale: a map tile is 16 px there, so positions are too."""
    global TILE
    TILE = 32 if lv.get('kind', 1) == 1 else 16
    order = {'player': 0, 'enemy': 1, 'mounted_gun': 2}   # player, then enemies, then guns, then the rest
    ents = sorted(lv['entities'], key=lambda e: order.get(e['type'], 3))
    out = le('B4hH', lv.get('kind', 1), *(lv['bounds'] or (0, -1, 0, -1)), len(ents))
    out += b''.join(le('B', t) + rec for t, rec in map(entity, ents))
    out += le('B', len(lv['objectives']))
    for o in lv['objectives']:
        g = o.get
        out += le('bb10h', o['kind'], o['state'], o['name'], g('msg_new', -1), g('msg_done', -1),
                  g('msg_failed', -1), g('next', -1), g('select', -1), g('script_done', -1), g('script_failed', -1),
                  *(px(o['at']) if 'at' in o else (-1, -1)))          # HUD arrow target
    out += le('B%dh' % len(lv['scripts']), len(lv['scripts']), *[ids['script:%d' % s] for s in lv['scripts']])
    # every script the level can start must be one it loads
    used = [lv['start_script']] + [o.get(k, -1) for o in lv['objectives'] for k in ('script_done', 'script_failed')]
    for e in ents:
        used += [e.get(k, -1) for k in ('script', 'enter_script', 'leave_script', 'death_script',
                                        'script_on_prime', 'script_on_fire')]
        used += [p[3] for p in e.get('route', []) if e['type'] == 'enemy' and len(p) > 3]
    used += [int(l.split()[1]) for s in scripts if s['id'] in lv['scripts']
             for l in s['code'] if l.split()[0] in ('spawn', 'call')]
    missing = set(used) - set(lv['scripts']) - {-1}
    assert not missing, 'level %s uses scripts it does not load: %s' % (lv['name'], sorted(missing))
    lights = lv.get('lights', {'entries': []})
    out += le('hB', lv['start_script'], len(lights['entries']))
    if lights['entries']:                                       # Settings.readColorHeader, readColorEntry
        out += le('6h', 0, 0, 0, 0, 0, int(lights['ambient'], 16))
        for k, (col, row, group, rgb, levels, mode) in enumerate(lights['entries']):
            out += le('5h5B', k, *px([col, row]), 0, group, *bytes.fromhex(rgb), levels, mode)
    return out


def build(d):
    levels, scripts = d['levels'], d['scripts']
    names = (['contents'] + ['labels%d' % i for i in range(len(d['labels']))] +
             ['templates', 'weapons', 'crate_links', 'frame_tables', 'layout'] +
             ['sheet:' + s for s in d['sheets']] + ['sound:' + s for s in d['sounds']] +
             ['%s:%d' % (k, i) for i in range(len(levels)) for k in ('tiles', 'cells', 'level')] +
             ['script:%d' % s['id'] for s in scripts])
    ids = {n: i for i, n in enumerate(names)}
    assert list(d['frame_tables']) == FRAME_TABLES, 'frame_tables: names or order differ from the spec'
    for name, row in d['frame_tables'].items():
        assert len(row) == (16 if name in SIXTEEN else 8), name
    assert len(d['canvases']) == 18 and d['canvases'][13]
    assert len(d['flags']) == 20, 'flags: the Flags screen takes entries from 20 on as the levels\' flags'

    def obj(n):
        if n == 'contents':
            return matrix([
                [ids['sheet:' + s] if s else -1 for s in d['canvases']], d['canvas_variants'],
                [ids['labels%d' % i] for i in range(len(d['labels']))],
                [ids[k] for k in ('templates', 'weapons', 'crate_links', 'frame_tables', 'layout')],
                d['menus']['main'], d['menus']['pause'], d['menus']['settings'], d['modes'],
                d['flags'] + [d['level_flag']] * len(levels),           # flag 20 + l: level l complete
                [ids['sound:%d' % i] if str(i) in d['sounds'] else -1 for i in range(23)]])
        if n.startswith('labels'):
            return labels(d['labels'][int(n[6:])])
        if n == 'templates':
            return le('B', len(d['templates'])) + b''.join(
                le('B5bhbbbhbhhhhhbbh', t['sub'], *t['shape'], t['health'], t['sheet'], t['damage'], t['ammo'],
                   t['v1'], t['speed'], t['v2'], t['strike'], t['reach'], t['view'], t['alert'],
                   t['cooldown'], t['aim_delay'], t['explosion']) for t in d['templates'])
        if n == 'weapons':
            return le('B', len(d['weapons'])) + b''.join(
                le('B5bh', w['sub'], w['kind'], w['damage'], w['power'], w['d3'], w['capacity'], w['range'])
                for w in d['weapons'])
        if n == 'crate_links':
            return le('B', len(d['crate_links'])) + b''.join(le('Bbb', c['sub'], c['item'], c['d1'])
                                                              for c in d['crate_links'])
        if n == 'frame_tables':
            return matrix(list(d['frame_tables'].values()))
        if n == 'layout':
            return matrix([[ids['tiles:%d' % i], ids['cells:%d' % i], ids['level:%d' % i], lv['start_mode'],
                            lv['name'], 0, lv['flags'], lv['listed']] for i, lv in enumerate(levels)])
        if n.startswith('sheet:'):
            return sheet(d['sheets'][n[6:]], d['sheet_groups'])
        if n.startswith('sound:'):
            return midi(d['sounds'][n[6:]])
        if n.startswith('script:'):
            return script(next(s for s in scripts if s['id'] == int(n[7:])))
        kind, lv = n.split(':')[0], levels[int(n.split(':')[1])]
        if kind == 'tiles':
            return tile_map(lv['map'], 1 if lv.get('kind') == 2 else 0)     # kind 2 maps: modes[1]
        if kind == 'cells':
            return cell_map(lv['map'])
        return level(lv, ids, scripts)

    for i, lv in enumerate(levels):
        check_level(i + 1, lv)
    return names, [obj(n) for n in names]


def main():
    args = [a for a in sys.argv[1:] if a != '-v']
    if not args:
        sys.exit(__doc__)
    src = args[1] if len(args) > 1 else os.path.join(os.path.dirname(__file__), '..', 'data', 'pack.json')
    with open(src, encoding='utf-8') as f:
        names, objs = build(json.load(f))
    offs, pos = [], 0
    for o in objs:
        offs.append(pos)
        pos += len(o)
    n = len(objs)
    index = le('BHBBHII', 0, 1, 4, 0, n - 1, pos, 0) + le('H%dI' % n, n, *offs)
    os.makedirs(args[0], exist_ok=True)
    with open(os.path.join(args[0], 'index'), 'wb') as f:
        f.write(index)
    with open(os.path.join(args[0], 'df0_0'), 'wb') as f:
        f.write(b''.join(objs))
    if '-v' in sys.argv:
        for i, (name, o) in enumerate(zip(names, objs)):
            print('%3d %-16s %6d bytes at %d' % (i, name, len(o), offs[i]))
    print('makepack: %d objects, df0_0 %d bytes, index %d bytes' % (n, pos, len(index)))


if __name__ == '__main__':
    main()
