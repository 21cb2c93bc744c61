#!/usr/bin/env python3
# Writes the jar-root resources into ../resources (python3 make_resources.py; standard library only).
# Formats: the readers in Graphics2/GameScreen2/GameScreen/BattleScreen.
#  /l          image records for image slots 0-14, 11 sounds (one WAV per sound event 0-10), level table 6x2
#  /lang       language codes ("en");  /l18n__en  55 framework strings and 153 game texts, English
#  /font       7 text styles: colour, bold, size
#  /spr        7 sprite sheet images, 13 tiles, 71 sprite templates;  /s0../s6  the sheet images (records)
#  /a0         mission 1 (room 0 stage 0): path nodes, player, cover (type 5 "boss"), 2 walking
#              shooters, crate, pickup, background /bg0, script 0 (intro dialog, setup), script 1 (wave, end)
#  /a1         room 0 stage 1: a boss (grenade thrower with a hit-point bar) walks in; the end leads to room 2
#  /a2         room 2: endless random waves at difficulty 3 (its game-over score is the Info page's best)
#  /bg0        map background;  /br0 /br1 /splash /st  splash and title pictures (plain PNG files)
#  /i1-/i4 /i6 rules-page icons;  /i8  2-cell dialog portrait (image records)
# Art is flat-colour placeholder PNGs; the HUD digits and the soft-key strip carry 3x5 pixel glyphs.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def p(fmt, *v):
    return struct.pack('>' + fmt, *v)


def png(w, h, px):  # px(x, y) -> 0xAARRGGBB
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', (c << 8 | c >> 24) & 0xffffffff)
                                    for c in (px(x, y) for x in range(w))) for y in range(h))

    def chunk(t, d):
        return p('I', len(d)) + t + d + p('I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', p('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(w, h, rgb):
    return png(w, h, lambda x, y: 0xff000000 | rgb)


GLYPH = dict(zip('0123456789NOKBACSET', '75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 '
                 '65555 25552 55655 65656 25755 34443 34216 74647 72222'.split()))


def lit(s, x0, y0):  # pixels of text s in the 3x5 glyphs, 4 px per character
    return set((x0 + 4 * i + c, y0 + r) for i, ch in enumerate(s) for r in range(5)
               for c in range(3) if int(GLYPH[ch][r]) >> (2 - c) & 1)


def cells(cw, h, labels, fg=0xffffffff):  # one cell per (text, background) side by side
    on = set()
    for i, (s, bg) in enumerate(labels):
        on |= lit(s, i * cw + (cw - 4 * len(s) + 1) // 2, (h - 5) // 2)
    return png(cw * len(labels), h, lambda x, y: fg if (x, y) in on else labels[x // cw][1])


def rec(data):  # image record: header 0, s16 length, PNG; empty record 00 00 00
    return p('bh', 0, len(data)) + data if data else b'\0\0\0'


def utf(s):
    b = s.encode('utf-8')
    return p('H', len(b)) + b


def table(d, n):  # string table of n entries from {index: text}, unknown indices empty
    return p('h', n) + b''.join(utf(d.get(i, '')) for i in range(n))


def wav(hz, n=800):  # 8 kHz, 8-bit mono square wave, n samples
    d = bytes(168 if i * hz * 2 // 8000 % 2 else 88 for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + d)


# ---- /l: image slots 1 in-game soft key, 3 soft-key strip, 5 scroll arrows, 7 digits, 8 blinking icon,
# 9 panel frame (3x3 cells), 11 ammo icon, 12 score label, 14 power-up icons boost/slow/shield; others empty
digits = lit('0123456789', 0, 0)
slots = {
    1: flat(12, 8, 0x808080),
    3: cells(18, 7, [('NO', 0xffc03030), ('OK', 0xff30a030), ('BACK', 0xffd08020), ('SET', 0xff3050c0)]),
    5: flat(7, 12, 0xffffff),
    7: png(40, 5, lambda x, y: 0xffffffff if (x, y) in digits else 0),
    8: png(24, 12, lambda x, y: 0xffffffff if x < 12 else 0),
    9: png(12, 12, lambda x, y: 0xff404040 if x in (0, 11) or y in (0, 11) else 0xfff0e8d0),
    11: flat(10, 10, 0xffd000),
    12: cells(8, 7, [('SC', 0)]),
    14: png(30, 10, lambda x, y: [0xffff8000, 0xff40e0e0, 0xff3060ff][x // 10]),
}
sounds = p('h', 11) + b''.join(p('bh', 1, len(w)) + w + p('hbh', 1, ev, 0)
                               for ev, w in enumerate(wav(300 + 90 * e) for e in range(11)))
# level table 6 rooms x 2 stages: (map A, map B) per cell, no tags; room 2 is the endless map /a2
levels = p('hh', 0, 6) + b''.join(p('hh', 0, 2) + p('bbhbbh', m, m, 0, n, n, 0)
                                  for m, n in [(0, 1), (0, 1), (2, 2), (0, 1), (0, 1), (0, 1)])
L = p('B', 15) + b''.join(rec(slots.get(i)) for i in range(15)) + sounds + levels

# ---- /spr: sheet images, tiles (image, x, y, w, h), templates
SHEETS = [(24, 32, 0x4060c0), (16, 24, 0xc03030), (8, 8, 0xffe060), (48, 16, 0x806040), (20, 20, 0xb08840),
          (12, 12, 0x40c040), (24, 36, 0x701020)]
TILES = [(0, 0, 0, 24, 32), (0, 0, 12, 24, 20), (1, 0, 0, 16, 24), (1, 0, 12, 16, 12), (1, 0, 0, 6, 6),
         (2, 0, 0, 8, 8), (3, 0, 0, 48, 16), (3, 0, 8, 48, 8), (4, 0, 0, 20, 20), (4, 0, 10, 20, 10),
         (5, 0, 0, 12, 12), (6, 0, 0, 24, 36), (6, 0, 18, 24, 18)]
# tile numbers: 0 player standing, 1 player in cover, 2 enemy, 3 enemy down, 4 damage marker, 5 effect,
# 6 cover, 7 cover damaged, 8 crate, 9 crate broken, 10 pickup, 11 boss, 12 boss down


def frame(t):  # one part, anchored at the bottom centre; header: flags, left, top, right, bottom
    w, h = TILES[t][3:]
    return p('h', 1) + p('bbbbb', 0, -(w // 2), -h, w - w // 2, 0) + p('bbH', -(w // 2), -h, t)


def anim(f0, f1=None, loop=0, flags=0):  # 2 steps of kind 4: (wait 1, frame)
    return p('hbbb', 2, 4, loop, flags) + p('hhhh', 1, f0, 1, f0 if f1 is None else f1)


def tmpl(frames, anims):
    return b'\0' * 12 + p('h', len(frames)) + b''.join(map(frame, frames)) + p('h', len(anims)) + b''.join(anims)


T = [tmpl([5], [anim(0), anim(0, loop=1, flags=2)])] * 71  # effects: bursts 31, smoke 32, spark 66, pulse 70
T[1] = tmpl([4], [anim(0), anim(0)])  # damage marker
T[2] = tmpl([1, 0], [anim(0 if a in (0, 7, 8, 15) else 1, loop=a == 15) for a in range(16)])  # player
T[3] = tmpl([2, 3], [anim(0)] * 5 + [anim(0, 1, loop=1)])  # shooter: 0-4, 5 dies (must end)
T[4] = tmpl([6, 7], [anim(0), anim(0), anim(1)])  # cover ("boss")
T[5] = tmpl([8, 9], [anim(0), anim(1)])  # crate
T[6] = tmpl([10], [anim(0), anim(0, loop=1)])  # pickup
T[7] = tmpl([11, 12], [anim(0)] * 4 + [anim(0, loop=1), anim(0, 1, loop=1)])  # boss: 4 throws a grenade, 5 dies (both end)
T[37] = tmpl([5], [anim(0, loop=1, flags=2)])  # fire flash
groups = b''.join(p('hB', sum(t[0] == i for t in TILES), i)
                  + b''.join(p('BBBB', *t[1:]) for t in TILES if t[0] == i) for i in range(len(SHEETS)))
SPR = p('h', len(SHEETS)) + p('hh', len(TILES), len(SHEETS)) + groups + p('h', len(T)) + b''.join(T)

# ---- maps /a0 /a1 /a2: no cells (tileset byte -1), slot 0, 11-px cells, 16x20 = 176x220 px, empty palette,
# background /bg0; nodes (x, y, link kind, arrival act, links), actors (type, template, x, y), scripts
def amap(NODES, ACTORS, SCRIPTS):
    nodes = p('HH', len(NODES), sum(len(n[4]) for n in NODES)) + b''.join(
        p('i', n[0] // 2 | n[1] // 2 << 12 | (n[2] << 6 | n[3]) << 24) + b''.join(p('h', l) for l in n[4]) for n in NODES)
    actors = p('H', len(ACTORS)) + b''.join(p('BBhhBBBbh', k, t, x, y, 0, 0, 0, 0, 0) for k, t, x, y in ACTORS)
    scripts = p('h', len(SCRIPTS)) + b''.join(p('h', 2 * len(s)) + p('%dh' % len(s), *s) for s in SCRIPTS)
    return p('bbbhhB', -1, 0, 11, 16, 20, 0) + p('hH', 0, 0) + nodes + actors + p('HBhh', 1, 0, 0, 0) + scripts


NODES = [(0, 70, 1, 2, [1]), (60, 70, 0, 0, []), (174, 130, 1, 2, [3]), (110, 130, 0, 0, [])]
ACTORS = [(1, 2, 150, 219), (5, 4, 140, 219), (2, 3, 0, 70), (2, 3, 174, 130), (4, 5, 30, 190), (3, 6, 30, 190)]
A0 = amap(NODES, ACTORS, [  # mission 1, room 0 stage 0; script: loop limit 1, then (op, wait, args...)
    [1, 12, 1, 0, 51, 0, 0,        # difficulty 0, intro dialog texts[51] with portrait 0 (/i8)
     0, 1, 0, 0,                   # dialog texts[73+0]
     16, 0, 4, 5, -1, -1, -1,      # crate (actor 4): 5 hit points
     23, 0, 4, 5,                  # crate drops the pickup (actor 5)
     24, 0, 5, 5,                  # pickup kind 5: first aid
     8, 1, 1],                     # start script 1
    [1, 17, 40, 2, 0, 3,           # shooter 2 walks from node 0
     17, 1, 3, 2, 3,               # shooter 3 walks from node 2
     20, 1,                        # wait until every spawned enemy is down
     0, 1, 2, 0,                   # dialog texts[73+2]
     7, 0, 0, 1, 0]])              # level end; next: room 0, stage 1, same mission
A1 = amap([(174, 110, 1, 2, [1]), (120, 110, 0, 0, [])],  # boss level, room 0 stage 1
          [(1, 2, 150, 219), (5, 4, 140, 219), (2, 7, 174, 110)], [
    [1, 0, 1, 3, 0,                # dialog texts[73+3]
     16, 0, 2, 40, 4, -1, -1,      # boss (actor 2): 40 hit points (thick bar from 15), variant 4: grenades
     17, 1, 2, 0, 3,               # boss walks from node 0
     20, 1,                        # wait until the boss is down
     0, 1, 4, 0,                   # dialog texts[73+4]
     7, 0, 2, 0, 1]])              # level end; next: room 2, stage 0, mission 2 (a demo stops here)
A2 = amap(NODES, ACTORS[:4], [     # endless waves, room 2 stage 0
    [1, 12, 1, 3, 52, 0, 0,        # difficulty 3 (endless), intro dialog texts[52]
     8, 1, 1],                     # a random wave
    [1, 17, 20, 2, 0, 3, 20, 1, 0, 1, 5, 0, 8, 1, 2],  # shooter 2 walks in; when down, dialog texts[73+5], next wave
    [1, 17, 20, 3, 2, 3, 20, 1, 8, 1, 1]])             # shooter 3 walks in; when down, next wave

# ---- /font: colour, (ignored), bold, size (8 small, 0 medium)
STYLES = [(0x808080, 0, 8), (0xe05000, 1, 8), (0x000000, 1, 0), (0xffffff, 0, 8), (0x000000, 1, 8),
          (0x000000, 0, 8), (0xffe000, 1, 8)]
FONT = p('h', len(STYLES)) + b''.join(p('ibbb', c, 0, b, s) for c, b, s in STYLES)

# ---- texts
STRINGS = {1: 'Exit', 2: 'Help', 3: 'About', 4: 'Main menu', 5: 'Back', 7: 'On', 8: 'Off', 9: 'Yes', 10: 'No',
           11: 'Select', 12: 'Change', 13: 'Resume', 14: 'Version', 15: 'Loading...', 17: 'Settings', 19: 'OK',
           21: 'Sound', 23: 'Health', 25: 'Licence:', 29: 'Controls', 31: 'Open', 32: 'High score',
           33: 'Restart level', 34: 'Turn the sound on?', 35: 'Exit the game?', 36: 'Reset all scores?',
           37: 'Paused', 38: 'Start', 46: 'Get the full version?', 47: 'Get it', 48: 'Ammo', 54: 'Reset scores'}
KEYS = '0 1 2 3 4 5 6 7 8 9'.split() + ['Right soft key', 'Left soft key', '*', '#', 'Left', 'Right', 'Up',
                                        'Down', 'Fire', 'Clear']
TEXTS = dict(enumerate(KEYS, 104))
TEXTS.update({
    0: 'Score', 1: 'Try again?', 2: 'Life lost!', 3: 'Quit to the main menu?', 4: 'Training complete',
    5: 'Open the web page?', 6: 'Cursor', 7: 'Keypad', 8: 'complete!', 10: 'Mission 1', 11: 'Mission 2',
    12: 'Mission 3', 13: 'Mission 4', 14: 'Enemies hit', 15: 'Accuracy', 16: 'Hits taken', 18: 'How to play',
    22: 'Out of ammo!', 23: 'Press', 24: 'to reload.', 25: 'to continue.', 26: 'Power-ups', 27: 'Shield',
    28: 'Grenades', 29: 'Slow motion', 30: 'Unlimited ammo', 32: 'First aid',
    34: 'Takes the next hits for you.', 35: 'Three grenades; each clears a whole square.',
    36: 'Slows the action for a while.', 37: 'Shooting uses no ammo for a while.', 39: 'Restores your health.',
    41: 'Level complete', 42: 'Game over', 43: 'Enemies hit', 44: 'Accuracy', 45: 'Hits taken',
    49: 'Enemies appear on a 3x3 grid over the screen. Press 1-9 to shoot into a square and 0 to duck into '
        'cover. In cover your gun reloads, and you heal while your cover holds. Shoot crates to find '
        'power-ups. Clear each wave to finish the level.',
    50: 'A shooting game for MIDP 2 phones.|Placeholder art and sound.',
    51: 'Mission 1: hold the street. Two gunmen are coming. Press 5 to begin.',
    52: 'Mission 2: hold out against endless waves for as long as you can. Press 5 to begin.',
    67: 'Tip: take cover with 0 to reload your gun.', 68: 'Tip: while your cover holds, you heal in cover.',
    69: 'Tip: shoot crates to find power-ups.', 70: 'Tip: a bar over an enemy shows when it will fire.',
    71: 'Tip: change the controls in Settings.', 72: 'Area cleared. Moving on...',
    73: 'Enemies ahead! Keys 1-9 shoot at the nine squares of the screen, 0 takes cover and reloads.',
    75: 'Wave cleared! Well done.', 76: 'Their leader is coming. Shoot him down!',
    77: 'The leader is down!', 78: 'Another wave is coming!', 90: 'The end. Press 5 to see the credits.',
    91: 'Taking cover!', 92: 'Reloading...', 93: 'Phew!', 94: 'Close one!', 95: 'Stay down!',
    96: 'Wait for it...', 97: 'Catch your breath.', 98: 'Almost had them!', 99: 'Keep your head down!',
    100: 'Back in cover!', 101: 'Hold on!', 102: 'Ready soon.', 103: 'Grenades running low!',
    124: 'Keys 1-9 aim at the nine squares of the screen.', 125: 'Shoot', 126: 'Take cover',
    127: '(in cover you reload and heal)', 128: 'Pause', 129: 'Grid', 131: 'This is a demo version.',
    134: 'Achievements', 136: 'Licence', 140: 'Move the cursor', 141: 'Shoot', 142: 'Credits',
    143: 'Score 10,000 points', 144: 'Reach mission 2', 145: 'Finish a level with 4 health or less',
    146: 'Defeat 10 enemies', 147: 'Collect 10 bonuses', 148: 'Score 100,000 points', 149: 'Defeat 50 enemies',
    150: 'Defeat 100 enemies', 151: 'Defeat 300 enemies', 152: 'Reach mission 4'})
L18N = p('hi', 0, 0) + p('h', 0) + table(STRINGS, 55) + p('h', 0) + table(TEXTS, 153)

FILES = {
    'l': L, 'lang': table({0: 'en'}, 1), 'l18n__en': L18N, 'font': FONT, 'spr': SPR, 'a0': A0, 'a1': A1, 'a2': A2,
    'bg0': flat(176, 220, 0x304030), 'br0': flat(64, 32, 0x909090), 'br1': flat(64, 32, 0x606060),
    'splash': flat(128, 20, 0x2050a0), 'st': flat(60, 24, 0x2050a0),
    'i1': rec(flat(16, 16, 0x3060ff)), 'i2': rec(flat(16, 16, 0x707070)), 'i3': rec(flat(16, 16, 0x40e0e0)),
    'i4': rec(flat(16, 16, 0xff8000)), 'i6': rec(flat(16, 16, 0x40c040)),
    'i8': rec(png(64, 32, lambda x, y: 0xffc08060 if x < 32 else 0xff80a0c0)),
}
FILES.update(('s%d' % i, rec(flat(w, h, c))) for i, (w, h, c) in enumerate(SHEETS))

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(FILES.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
