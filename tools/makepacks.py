#!/usr/bin/env python3
"""Writes the data packs the game loads from its jar: su, s0..s4, l, snd.

Run from anywhere: python3 tools/makepacks.py   (writes src/main/resources/).
Everything here is a plain placeholder: flat-colour boxes for the art, a 5x7 font
drawn below, short English strings, two simple level layouts and six tiny MIDI files.
The output is deterministic.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def pack(entries):
    """Pack container: u16 offset count, u32 offsets, then the entries back to back."""
    offs, o = [0], 0
    for e in entries:
        o += len(e)
        offs.append(o)
    return u16(len(offs)) + b''.join(struct.pack('<I', x) for x in offs) + b''.join(entries)


# ---------------------------------------------------------------- sprites
class Sprite:
    """SpriteRenderer format built from flat-colour rectangles.

    Every rectangle is a part drawing a one-colour bitmap; a group is a list of rectangles
    (x, y, w, h, colour) around the group's origin; an animation is a list of groups.
    Colours are ARGB4444; tint(c, p) gives colour c in palette p.
    """

    def __init__(self, palettes=2, tint=None):
        self.cols, self.bmps, self.bkey = [], [], {}
        self.parts, self.groups, self.mods, self.anims = [], [], [], []
        self.npal, self.tint = palettes, tint or (lambda c, p: c)

    def image(self, w, h, pixels, flag=0):
        """A bitmap from w*h colours, row by row; equal bitmaps are stored once."""
        for c in pixels:
            if c not in self.cols:
                self.cols.append(c)
        k = (w, h, tuple(pixels), flag)
        if k not in self.bkey:
            self.bkey[k] = len(self.bmps)
            self.bmps.append(k)
        return self.bkey[k]

    def bitmap(self, w, h, c):
        if c is None:  # a zone marker: BattleUnit takes its box as an open hit zone
            return self.image(w, h, (0,) * (w * h), 1)
        return self.image(w, h, (c,) * (w * h))

    def group(self, rects):
        for x, y, w, h, c in rects:
            self.parts.append((self.bitmap(w, h, c), x, y))
        self.groups.append(len(rects))
        return len(self.groups) - 1

    def anim(self, frames, ticks=1):
        for g in frames:
            self.mods.append((g, ticks, 0, 0, 0))
        self.anims.append(len(frames))

    def build(self):
        n = len(self.cols)
        shift = (n - 1).bit_length()
        maxrun = (255 >> shift) + 1
        b = [u16(len(self.bmps)), bytes(m[3] for m in self.bmps),
             bytes(m[0] for m in self.bmps), bytes(m[1] for m in self.bmps)]
        b += [u16(len(self.parts)), bytes(p[0] & 255 for p in self.parts),
              bytes(p[1] & 255 for p in self.parts), bytes(p[2] & 255 for p in self.parts),
              bytes((p[0] >> 8) << 6 for p in self.parts)]
        b += [u16(len(self.groups)), bytes(self.groups)]
        b += [u16(len(self.mods))] + [bytes(m[i] & 255 for m in self.mods) for i in range(5)]
        b += [u16(len(self.anims)), bytes(self.anims), u16(0x4444), bytes([self.npal, n])]
        for p in range(self.npal):
            b += [u16(self.tint(c, p)) for c in self.cols]
        b.append(u16(0x64F0))
        for w, h, pix, flag in self.bmps:
            data, i = b'', 0
            while i < len(pix):
                run = 1
                while i + run < len(pix) and run < maxrun and pix[i + run] == pix[i]:
                    run += 1
                data += bytes([(run - 1) << shift | self.cols.index(pix[i])])
                i += run
            b += [u16(len(data)), data]
        return b''.join(b)


def shade(c, p):
    """Palette 1 (and up): a warmer, brighter variant, for highlighted units."""
    if p == 0 or c >> 12 != 15:
        return c
    r, g, bl = c >> 8 & 15, c >> 4 & 15, c & 15
    return 0xF000 | min(15, r + 5) << 8 | max(0, g - 1) << 4 | max(0, bl - 2)


# ---------------------------------------------------------------- font
# 5x7 glyphs, one hex number per row, bit 4 = left column. Lower case uses the capitals.
GLYPHS = {
    ' ': '', '!': '04040404040004', '"': '0a0a', '#': '0a0a1f0a1f0a0a',
    '$': '040f140e051e04', '%': '18190204081303', '&': '0c12140815120d', "'": '0404',
    '(': '02040808080402', ')': '08040202020408', '*': '0004150e150400', '+': '0004041f040400',
    ',': '00000000000408', '-': '0000000e', '.': '00000000000004', '/': '01010204081010',
    '0': '0e11131519110e', '1': '040c040404040e', '2': '0e11010204081f', '3': '1f02040201110e',
    '4': '02060a121f0202', '5': '1f101e0101110e', '6': '0608101e11110e', '7': '1f010204080808',
    '8': '0e11110e11110e', '9': '0e11110f01020c', ':': '00000400000400', ';': '00000400000408',
    '<': '02040810080402', '=': '00001f001f', '>': '08040201020408', '?': '0e110102040004',
    '@': '0e11171517100e', 'A': '0e11111f111111', 'B': '1e11111e11111e', 'C': '0e11101010110e',
    'D': '1e11111111111e', 'E': '1f10101e10101f', 'F': '1f10101e101010', 'G': '0e11101711110f',
    'H': '1111111f111111', 'I': '0e04040404040e', 'J': '0702020202120c', 'K': '11121418141211',
    'L': '1010101010101f', 'M': '111b1515111111', 'N': '11111915131111', 'O': '0e11111111110e',
    'P': '1e11111e101010', 'Q': '0e11111115120d', 'R': '1e11111e141211', 'S': '0f10100e01011e',
    'T': '1f040404040404', 'U': '1111111111110e', 'V': '11111111110a04', 'W': '1111111515150a',
    'X': '11110a040a1111', 'Y': '11110a04040404', 'Z': '1f01020408101f', '[': '0e08080808080e',
    ']': '0e02020202020e', '^': '040a11', '_': '0000000000001f', '`': '0804',
    '{': '02040408040402', '|': '04040404040404', '}': '08040402040408',
}


def glyph_rows(ch):
    h = GLYPHS[ch]
    return [int(h[i:i + 2], 16) for i in range(0, len(h), 2)]


def glyph_rects(ch):
    """The glyph as rectangles: horizontal runs, merged downwards, trimmed to the left edge."""
    rows = glyph_rows(ch)
    used = [x for x in range(5) if any(r >> (4 - x) & 1 for r in rows)]
    left = used[0] if used else 0
    width = used[-1] - left + 1 if used else 2
    runs = []
    for y, r in enumerate(rows):
        x = 0
        while x < 5:
            if r >> (4 - x) & 1:
                s = x
                while x < 5 and r >> (4 - x) & 1:
                    x += 1
                runs.append([s - left, y, x - s, 1])
            else:
                x += 1
    rects = []
    for run in runs:
        for q in rects:
            if q[0] == run[0] and q[2] == run[2] and q[1] + q[3] == run[1]:
                q[3] += 1
                break
        else:
            rects.append(run)
    return width, rects


FONT_COLOURS = [0xCCC, 0xFFF, 0xC66, 0xFD5, 0xFFF, 0xFA3, 0x888, 0xFF4]  # body colour per palette
FONT_ORDER = ' !"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_`{|}'


def font():
    """Compact font: palettes (shadow, body), glyph count, ascent, then per glyph
    advance byte, rect counts and the shadow and body rectangles."""
    out = bytearray([0x82])
    for c in FONT_COLOURS:
        out += bytes([0x00, 0x00, c >> 8, c & 0xFF])
    out += bytes([len(FONT_ORDER), 8])
    for ch in FONT_ORDER:
        w, rects = glyph_rects(ch)
        out += bytes([(w + 1) << 4, len(rects) << 4 | len(rects)])
        for dx in (1, 0):  # shadow one pixel right and down, then the body
            for x, y, rw, rh in rects:
                out += bytes([(x + dx) << 4 | (y + dx), rw << 4 | rh])
    return bytes(out)


def char_index():
    idx = bytearray(256)
    for c in range(256):
        ch = chr(c).upper() if 32 <= c < 127 else ' '
        idx[c] = FONT_ORDER.index(ch) if ch in FONT_ORDER else 0
    return bytes(idx)


def text_rects(s, x0=0, y0=0, col=0xFFFF):
    """Rectangles that write s with the font's glyph shapes (for icons)."""
    out, x = [], x0
    for ch in s:
        w, rects = glyph_rects(ch)
        out += [(x + rx, y0 + ry, rw, rh, col) for rx, ry, rw, rh in rects]
        x += w + 1
    return out


# ---------------------------------------------------------------- strings
# Table 0, ids 0..298: "id text", one per line; "|" is a line break, "_" a space kept at an end.
STRINGS = r'''
0 LOADING...
1 MAIN MENU
2 CONTINUE
3 PLAY
4 TUTORIAL
5 MORE MODES
6 GAME MENU
7 HELP
8 ABOUT
9 EXIT
10 RESUME
11 RESTART
12 QUIT TO MENU
13 START A NEW RUN?
14 EXIT THE GAME?
15 QUIT TO THE MENU?
16 RESET ALL PROGRESS?
17 RESTART THE STAGE?
18 PLAY THE TUTORIAL?
19 ENABLE SOUND?
20 YES
21 NO
22 CONTINUE RUN
23 AREAS
24 STAGES
25 COMING SOON
26 INVERT UP/DOWN
27 ANIMAL NEAR!
28 STATISTICS
29 OPTIONS
30 RESET GAME
31 MORE
32 HOW TO PLAY
33 CONTROLS
34 SCORING
35 SOUND
36 ON
37 OFF
38 BACK
39 OK
40 NEXT
41 PREVIOUS
42 SELECT
43 NEXT
44 EXPERIENCE
45
46 _PTS
47 Welcome to hunting school! Press 5 to read on.
48 Animals will walk across the scene in front of you.
49 Move the sight with the arrow keys and wait for an animal to come close.
50 Here comes one! Put the sight on it and press 5 to shoot.
51 Your dog has picked up a scent. Keep your eyes open.
52 Good shot! The animal is down.
53 Hits on the body score best. Missed shots lower your accuracy.
54 Each gun holds only a few rounds. Hold 5 for a moment to reload.
55 Your rounds are shown at the bottom of the screen.
56 You can carry more than one gun.
57 Press * to switch to the shotgun.
58 This is the shotgun. One shot can hit several targets.
59 Birds fly over this field. Try the shotgun on them.
60 Nice shooting!
61 When the map icon shows at the bottom left, press the left soft key to open the map.
62 This is the map. Move the cursor with the arrow keys.
63 Animals roam the map. When one is close, a message blinks at the top.
64 An animal is near! Press 5 to go after it.
65 You will then see its area in the aim view.
66 Some animals run off quickly, so be ready.
67 You are in the area. Find the animal and take your shot.
68 The animal has stopped. Aim carefully.
69 Press # to use a game call. It brings an animal closer.
70 Got it! A clean shot.
71 You have three calls for each hunt.
72 Your calls are shown at the bottom right of the screen.
73 Use a call when no animal is in sight.
74 A called animal is on its way!
75 Well done! You bagged them all.
76 Now let's go fishing. Press 5 to cast your line.
77 Watch the gauge on the right while the line is out.
78 When a fish bites, hold 5 to reel it in.
79 Let go of 5 when the fish pulls hard, or the line will snap.
80 Use left and right to follow the fish.
81 Keep the marker in the safe part of the gauge.
82 Reel in slowly and be patient.
83 Try to land a fish now.
84 You caught a fish! That is the end of the tutorial.
85 Stage goal: bag one animal before the time runs out.
86 Well done! You bagged your animal.
87 Time is up! The animals got away.
88 Stage goal: bag five animals.
89 Search the map and go after every animal you find.
90 Watch your ammo. Reload when the area is quiet.
91 Five animals bagged. Great hunting!
92 Out of ammo! The hunt is over.
93 Time is up! You did not bag five animals.
94 Stage goal: hit twelve birds with the shotgun.
95 The shotgun is loaded. Good luck!
96 Stage goal: your dog will track down a trophy animal. Follow it and take the shot.
97 Press # to send your dog out.
98 Pick a place on the map and press 5 to enter it.
99 Your dog is looking for the trophy.
100 That is not the trophy. Let it go and keep searching.
101 Keep looking. Press # to send your dog again.
102 The trophy has stopped. Shoot now!
103 A hit, but it is still running! Follow it.
104 Stay on its trail.
105 A strong hit! It cannot run far now.
106 Find it and finish the hunt.
107 The trophy is down!
108 What a fine animal.
109 Your dog has brought back the trophy.
110 Trophy hunt complete.
111 Stage goal: catch three fish before you run out of bait.
112 Good luck!
113 Stage goal: catch five fish before you run out of bait.
114 Good luck!
115 Stage goal: catch a fish. Press 5 to cast, then hold 5 to reel in.
116 A bite! Hold 5 to reel it in.
117 The line snapped! The fish got away.
118 Keep the line tight.
119 Nice catch!
120 Stage goal: animals cross in front of you as you move along. Bag eight of them.
121 Stage goal: a fast drive through the woods. Bag fourteen animals.
122 Animals come in two lanes.
123 Shoot quickly, they will not wait for you.
124 Stage goal: bag five animals.
125 Five animals bagged. Well done!
126 Time is up!
127 Stage goal: a dangerous beast hides near one of four marked spots on the map.
128 Go to a marked spot, enter it and shoot at the spot to search it.
129 Nothing here. Try another spot.
130 Fresh tracks! The beast is close.
131 Get the scope rifle ready. Press 0 to steady your aim.
132 The beast is down. You did it!
133 The area is safe again.
134 Stage goal: follow the herd and bag the leader.
135 The herd is on the move.
136 You bagged the leader!
137 Stage goal: bag three big animals.
138 Big animals are rare. Search the whole map.
139 Three big animals bagged. Well done!
140 Time is up! You did not find enough big game.
141 You did not reach the goal.
142 Better luck next time.
143 Stage goal: protect your camp. Wild animals will attack it.
144 Go to your camp on the map and press 5 to enter it.
145 Animals are heading for the camp!
146 They are here! Defend the camp.
147 More are coming!
148 Keep them away from the camp.
149 All attackers driven off!
150 The camp is safe.
151 The camp was overrun.
152 BONUS ROUNDS
153 Get ready!
154 Round over.
155 Double bag!
156 Keep going!
157 Round goal: bag_
158 _animals.
159 BEST BONUS
160 ROUND CLEARED
161 HITS
162 LEFT
163 Round 10 done! From now on they come in pairs.
164 Round 20 done! Keep it up!
165 Round 30 done! You are a true legend.
166 New record!
167 Goal reached! Well done.
168 You did not make it this time.
169 No bait left! The fishing is over.
170 Out of ammo! The hunt is over.
171 The drive is over. Not enough animals bagged.
172 Time is up!
173 No calls left.
174 Press 0 to hold your breath and steady the scope.
175 RIFLE
176 SHOTGUN
177 FISHING ROD
178 SCOPE RIFLE
179 NO WEAPON
180 ARROWS MOVE, 5 ENTERS
181 MAP
182 AIM
183 CAMP
184 SPOT
185 TIME
186 YDS
187 PRESS 5
188 ROUND SCORE
189 ROUND
190 ANIMALS
191 TROPHIES
192 BIRDS
193 SHOTS
194 ACCURACY
195 FISH
196 STAGE RESULTS
197 SCORE:_
198 TOTAL:_
199 EXPERIENCE:_
200 EXP GAINED:_
201 RANK:_
202 NEW RANK:_
203 NEXT RANK AT_
204 Pick a stage from the stage list. Every stage has its own goal, shown when it starts.
205 On the map, move the cursor close to an animal. When the alert blinks at the top, press 5 to go after it.
206 In the aim view, move the sight onto an animal and press 5 to shoot.
207 Clean hits give more points. Missed shots lower your accuracy.
208 Reach the goal before your time or ammo runs out to clear the stage.
209 Arrows or 2 4 6 8:|move the sight|5: shoot or select|hold 5: reload
210 *: switch weapon|0: steady the scope|#: send the dog or use a game call
211 Left soft key: map|Right soft key: pause menu
212 Points open new stages, weapons and the bonus rounds. The stage list shows what each one needs.
213 Experience raises your rank. Bigger animals give more experience.
214 WEAPON 1
215 WEAPON 2
216 HELPER
217 DOG
218 GAME CALLS
219 AREA
220 QUICK HUNT
221 BONUS ROUNDS
222 WOODLANDS
223 Stages 1 to 6: woods and lakes.
224 HIGHLANDS
225 Stages 7 to 12: wild country.
226 FIRST HUNT
227 Bag one animal in time.
228 LAKE FISHING
229 Catch a fish.
230 TROPHY TRAIL
231 Follow your dog to a trophy.
232 DRIVEN HUNT
233 Bag eight animals on the drive.
234 BIRD SHOOT
235 Hit twelve birds.
236 RIVER FISHING
237 Catch three fish.
238 BIG BAG
239 Bag five animals.
240 DANGER ZONE
241 Find the dangerous beast.
242 FAST DRIVE
243 Bag fourteen animals.
244 DEEP WATER
245 Catch five fish.
246 BIG GAME
247 Bag three big animals.
248 CAMP DEFENSE
249 Defend your camp.
250 LOCKED
251 NEW
252 CLEARED
253 STAGE
254 AREA 1
255 AREA 2
256 EXTRA
257 BONUS
258 NEW UNLOCKS
259 UNLOCKS AT|
260 LOCKED
261 NEW STAGE:
262 NEW WEAPON:
263 NEW AREA:
264 NEW MODE:
265 Congratulations!|You have cleared every stage.
266 The bonus rounds and quick hunts are still waiting for you.
267 AREA CLEARED!
268 NOVICE
269 BEGINNER
270 HUNTER
271 TRACKER
272 MARKSMAN
273 EXPERT
274 LEGEND
275 A HUNTING GAME
276 A HUNTING GAME|Version ~||Hunt, track and fish across the wild.
277 Travel to wild places, find animals on the map and take clean shots in the aim view.
278 SMALL GAME|Quick and shy. Wait until they come close.
279 MEDIUM GAME|The most common animals. Aim for the body.
280 BIG GAME|Strong animals. They may take more than one hit.
281 TROPHY ANIMALS|Rare and proud. Your dog can help you find one.
282 DANGEROUS ANIMALS|Keep your distance and use the scope rifle.
283 BIRDS|They fly in flocks. The shotgun works best.
284 FISH|Cast, wait for a bite, then reel in slowly.
285 RIFLE|Four rounds, quick to reload. Good for most game.
286 SHOTGUN|Two rounds. Hits several targets at close range.
287 FISHING ROD|For the fishing stages.
288 SCOPE RIFLE|One round and a slow reload, but very accurate. Press 0 to steady it.
289 YOUR DOG|It finds animals and drives them toward you. Press # to send it.
290 GAME CALLS|A call brings an animal closer. You get three per hunt.
291 RANKS|Earn experience in every stage to rise from Novice to Legend.
292 UNLOCKS|Score points to open new stages, weapons and the bonus rounds.
293 BONUS ROUNDS|Bag enough animals each round to go on. How far can you get?
294 QUICK HUNT|Pick an area, two weapons and a helper, then hunt for five minutes.
295 PROGRAMMING
296 ART AND SOUND
297 You have cleared every stage! Look in EXTRAS for more.
298 EXTRAS
'''


def string_table():
    lines = [ln for ln in STRINGS.split('\n') if ln]
    texts = []
    for i, ln in enumerate(lines):
        num, _, text = ln.partition(' ')
        assert int(num) == i, ln
        texts.append(text.replace('|', '\n').replace('_', ' ').encode('ascii'))
    data = b''.join(t + b'\0' for t in texts)
    index, end = u16(len(texts)), 0
    for t in texts:
        end += len(t) + 1
        index += u16(end)
    return data, index


# ---------------------------------------------------------------- art
def sprite_of(groups, anims=((0,),), palettes=2, tint=shade):
    s = Sprite(palettes, tint)
    for g in groups:
        s.group(g)
    for a in anims:
        s.anim(a)
    return s.build()


def centred_text(s, col, y=-8):
    w = sum(glyph_rects(ch)[0] + 1 for ch in s) - 1
    return text_rects(s, -(w // 2), y, col)


def tile(base, *details):
    return [(0, 0, 11, 11, base)] + list(details)


def logo():  # slot 0, group 0 at the screen centre, on white
    return sprite_of([[(-40, -16, 80, 32, 0xF263), (-38, -14, 76, 28, 0xF4A3)]
                      + centred_text('HUNTING', 0xFFFF, -10) + centred_text('GAME', 0xFFE8, 0)])


def title():  # slot 1: bitmap 0 is drawn top-left at the centre; kept blank
    return sprite_of([[(0, 0, 1, 1, 0x0000)]])


def ui():  # slot 24: soft-key icons 0 OK, 1 back, 2 next, 3 map; 6 the menu cursor
    mapicon = [(-5, -9, 11, 8, 0xF6B4), (-1, -7, 4, 3, 0xF37D), (-5, -9, 11, 1, 0xF9D6)]
    return sprite_of([centred_text('OK', 0xF8F8), centred_text('<', 0xFFFF),
                      centred_text('>', 0xFFFF), mapicon, [(0, 0, 1, 1, 0xF000)], [(0, 0, 1, 1, 0xF000)],
                      text_rects('>', -2, 2, 0xFFF4)])


def hud():  # slot 12: HUD icons 0..21
    tan, brown, grey, brass, dark = 0xFDA6, 0xF853, 0xF999, 0xFEC4, 0xF444
    animal = [(-4, -7, 8, 4, tan), (3, -9, 3, 3, tan), (-4, -3, 1, 3, tan), (3, -3, 1, 3, tan)]
    fish = [(-4, -6, 7, 3, 0xF8CE), (3, -7, 2, 5, 0xF8CE)]
    big = [(-5, -8, 10, 5, brown), (4, -10, 3, 4, brown), (-5, -3, 2, 3, brown), (3, -3, 2, 3, brown)]
    bird = [(-5, -8, 3, 1, grey), (-3, -7, 2, 1, grey), (-1, -6, 2, 2, grey), (1, -7, 2, 1, grey), (3, -8, 3, 1, grey)]
    rifle = [(-15, -5, 22, 2, grey), (7, -6, 8, 5, brown)]
    shotgun = [(-13, -7, 18, 3, grey), (5, -7, 8, 6, brown)]
    rod = [(-15, -3, 30, 1, brown), (4, -5, 4, 4, grey)]
    scope = rifle + [(-7, -8, 9, 2, dark)]
    empty = [(0, -14, 3, 6, dark)]
    full = [(0, -14, 3, 6, brass)]
    up = [(2, -3, 1, 1, 0xFFF4), (1, -2, 3, 1, 0xFFF4), (0, -1, 5, 1, 0xFFF4)]
    mapicon = [(0, -12, 12, 11, 0xF6B4), (5, -9, 5, 4, 0xF37D), (0, -12, 12, 1, 0xF9D6)]
    dog = [(-14, -6, 9, 5, 0xFB85), (-6, -8, 4, 4, 0xFB85), (-14, -1, 2, 3, 0xFB85), (-8, -1, 2, 3, 0xFB85)]
    call = [(-24, -4, 8, 4, brown), (-16, -5, 3, 6, grey)]
    reticle = [(-32, 0, 28, 1, 0xF000), (5, 0, 28, 1, 0xF000), (0, -32, 1, 28, 0xF000),
               (0, 5, 1, 28, 0xF000)]
    cursor = [(-7, -7, 15, 1, 0xFFFF), (-7, 7, 15, 1, 0xFFFF), (-7, -6, 1, 13, 0xFFFF),
              (7, -6, 1, 13, 0xFFFF), (-1, -1, 3, 3, 0xFF44)]
    return sprite_of([animal, fish, big, bird, rifle, shotgun, rod, scope, empty, empty, empty, empty,
                      full, full, full, full, up, mapicon, dog, call, reticle, cursor])


def rod(tx, ty, n=12):
    """The rod as n steps from (2, -6) up to its tip (tx, ty), drawn at (0, 141); the tip is part 3."""
    brown, line = 0xF742, 0xF963
    xs = [2 + (tx - 2) * i // n for i in range(n + 1)]
    ys = [-6 + (ty + 6) * i // n for i in range(n + 1)]
    steps = [(xs[i], ys[i + 1], max(2, xs[i + 1] - xs[i]), ys[i] - ys[i + 1], brown) for i in range(n)]
    return steps[:3] + [(tx, ty, 2, 2, line)] + steps[3:]


def fishing():  # slot 14: rod poses, gauges and hints of the fishing stages
    brown = 0xF742
    # The line end hangs 35 + lineSpanY below the rest tip (lineSpanY 28..0 as the cast power goes
    # -8..48) and hooks a fish 26 above the line end, in play-area y (units are drawn 29 lower):
    # with the tip at 141 - 99 = 42 that is y 51..79, across the fish lanes (a fish fills the 7 rows
    # above its y: 56, 69, 81); power 40..48 reaches the farthest lane, 16..24 the middle one, -8..0
    # the nearest. The held rod's tip is 30 lower, where the reeling line starts. The fish swim to
    # and fro near where they start, x 10 to 178, so some pass the line at x 28.
    rest, held, up = rod(28, -99), rod(28, -69), rod(10, -99)
    g = [[(0, 0, 1, 1, brown)] for _ in range(39)]
    g[10], g[34], g[35], g[36] = rest, up, rest, held
    g[25] = [(0, 0, 10, 50, 0xF222)]
    g[37] = [(2, 0, 6, 48, 0xF4C4)]
    g[26] = [(0, 0, 12, 62, 0xF226)]
    g[27] = [(0, 0, 12, 62, 0xF333)]
    g[38] = [(0, 0, 12, 6, 0xFE22)]
    g[30] = [(0, 0, 12, 2, 0xFFFF)]
    g[28] = [(-2, 0, 16, 2, 0xF4F4)]
    g[29] = [(-2, 0, 16, 2, 0xFF44)]
    g[31] = centred_text('5', 0xFFF4, 0)
    g[32] = centred_text('<', 0xFFF4, 0)
    g[33] = centred_text('>', 0xFFF4, 0)
    return sprite_of(g, [(35,), (35, 36, 36, 10, 10, 35, 36, 10), (35,)])


def pointer(size, col, fill):
    """A triangle pointer whose tip is the top-left pixel, where the shot lands."""
    return [col if x + y < size and (x == 0 or y == 0 or x + y == size - 1) else
            fill if x + y < size else 0x0000 for y in range(size) for x in range(size)]


def crosshair():  # slot 15: bitmaps (and groups) 0..11 drawn top-left at the aim point
    def tint(c, p):  # palette 1 is the normal sight, palette 0 the sight over a live target
        return {0xFFFF: 0xFF33 if p == 0 else 0xFFFF}.get(c, c)
    s = Sprite(2, tint)
    shapes = [(9, 0xFFFF, 0xF4C4), (9, 0xFFFF, 0xFC84), (5, 0xFFFF, 0x0000),
              (7, 0xFFFF, 0x0000), (7, 0xFFFF, 0xF888), (11, 0xFFFF, 0x0000), (11, 0xFFFF, 0xF888),
              (7, 0xFFFF, 0xF38C), (7, 0xFFFF, 0xF8CE), (9, 0xFFFF, 0x0000), (9, 0xFFFF, 0xF888),
              (9, 0xFFFF, 0xFFF4)]
    for size, col, fill in shapes:
        b = s.image(size, size, pointer(size, col, fill))
        s.parts.append((b, 0, 0))
        s.groups.append(1)
    for a in ((0, 1, 2), (1,), (2,)):
        s.anim(a)
    return s.build()


def pictures():  # slot 16: the two area pictures of menu 2
    return sprite_of([[(0, 0, 46, 30, 0xF8BF), (0, 16, 46, 14, 0xF4A2), (6, 8, 6, 10, 0xF263)],
                      [(0, 0, 46, 30, 0xF9CF), (0, 12, 46, 18, 0xFA96), (20, 6, 14, 8, 0xF875)]])


def marker():  # slot 17: blinking marker next to EXTRAS
    return sprite_of([text_rects('*', 0, 1, 0xFFA3)])


SKY, CLOUD, FAR, TREE, TRUNK, MEADOW, GRASS, BUSH = (0xF8BF, 0xFEEF, 0xF364, 0xF253, 0xF742,
                                                     0xF6B3, 0xF4A2, 0xF281)
WATER, WAVE, SHORE = 0xF36C, 0xF59E, 0xFCB7


def tiles_a():  # slot 7: battle tiles of layout set 0
    return sprite_of([tile(SKY), tile(FAR, (0, 0, 11, 3, SKY)), tile(FAR, (3, 0, 5, 11, TREE)),
                      tile(MEADOW), tile(GRASS), tile(GRASS, (1, 4, 9, 7, BUSH)),
                      tile(WATER, (2, 4, 5, 1, WAVE)), tile(SHORE, (0, 8, 11, 3, WATER)),
                      tile(SKY, (2, 4, 7, 3, CLOUD))])


def tiles_front():  # slot 8: foreground bushes (layout set 0, play 2)
    return sprite_of([[(0, 4, 11, 7, BUSH), (2, 1, 7, 3, BUSH)], [(1, 2, 2, 9, GRASS), (6, 0, 2, 11, GRASS)]])


DRY, DIRT, ROCK, HILL, OLIVE, SKY2 = 0xFCB5, 0xFA84, 0xF888, 0xF986, 0xF673, 0xF9CF


def tiles_b():  # slot 18: battle tiles of layout set 1
    return sprite_of([tile(SKY2), tile(HILL, (0, 0, 11, 4, SKY2)), tile(HILL, (3, 0, 5, 11, OLIVE)),
                      tile(0xFDC6), tile(DRY), tile(DRY, (2, 5, 7, 6, ROCK)),
                      tile(WATER, (2, 4, 5, 1, WAVE)), tile(SHORE, (0, 8, 11, 3, WATER)),
                      tile(SKY2, (2, 4, 7, 3, CLOUD))])


def backdrop(dry):  # slots 10 and 19: overworld map cells 0..5
    g, f = (DRY, OLIVE) if dry else (MEADOW, TREE)
    return sprite_of([tile(g), tile(g, (1, 1, 4, 4, f), (6, 5, 4, 4, f)), tile(WATER, (2, 3, 5, 1, WAVE)),
                      tile(HILL, (2, 3, 7, 5, 0xFBA8)), tile(0xFDC6, (0, 5, 11, 1, 0xFBA4)),
                      tile(g, (2, 2, 7, 7, 0xFB74), (4, 4, 3, 3, 0xF742))])


def arrow():  # slot 13: the off-screen target arrow, anim 2 at the left edge, anim 3 at the right
    left = [(i, -i, 1, 2 * i + 1, 0xFF64) for i in range(6)]
    right = [(-i, -i, 1, 2 * i + 1, 0xFF64) for i in range(6)]
    return sprite_of([left, right, [(0, 0, 1, 1, 0x0000)]], [(0,), (1,), (0, 2), (1, 2)])


def units(poses, palettes=6):
    """Unit art for BattleUnit: groups are the poses (stand, step, graze, alert, down), the
    animations follow its states: 0 idle, 1 graze, 2 walk, 3 alert, 4 attack, 5 hit, 6 flee,
    7 down. A unit faces right; flag 1 mirrors it."""
    stand, step, graze, alert, down = poses
    s = Sprite(palettes, shade)
    for g in poses:
        s.group(g)
    for ticks, frames in ((8, (0,)), (12, (2, 0)), (4, (0, 1)), (8, (3,)), (3, (1, 3)),
                          (2, (3, 0)), (2, (0, 1)), (8, (4,))):
        s.anim(frames, ticks)
    return s.build()


def beast(w, h, c, dark, zone=True):
    """A four-legged animal standing on its origin, head to the right, in five poses."""
    lh, bh, hw, hh = h * 3 // 8, h * 3 // 8, w // 4, h // 3
    x0, bw = -w // 2, w * 3 // 4
    body = [(x0, -lh - bh, bw, bh, c), (x0 - 2, -lh - bh, 2, 2, dark)]
    if zone:  # the chest: a shot there fells it at once
        body.append((x0 + bw - 7, -lh - bh + 1, 5, bh - 2, None))
    head_up = [(x0 + bw - 2, -h + hh - 1, 3, h - hh - lh - bh + 2, c), (w // 2 - hw, -h, hw, hh, c),
               (w // 2 - 2, -h + 1, 1, 1, dark)]
    head_low = [(x0 + bw - 1, -lh - bh, 3, bh, c), (x0 + bw, -lh - hh // 2, hw, hh, c)]
    legs = [(x0 + 1, -lh, 2, lh, dark), (x0 + bw - 4, -lh, 2, lh, dark)]
    step = [(x0 + 3, -lh, 2, lh, dark), (x0 + bw - 6, -lh, 2, lh, dark)]
    raised = [(x0 + bw - 2, -h - 2, 3, h - hh - lh - bh + 4, c), (w // 2 - hw, -h - 3, hw, hh, c)]
    down = [(x0, -bh, bw + 2, bh, c), (x0 + bw + 2, -hh, hw, hh - 1, c), (x0 + 2, -2, bw - 2, 1, dark)]
    return [body + legs + head_up, body + step + head_up, body + legs + head_low,
            body + legs + raised, down]


def flyer(w, c, dark):
    """A bird (or a flying target) in wings-up, wings-down, glide and falling poses."""
    body = [(-w // 2, -5, w - 3, 4, c), (w // 2 - 3, -6, 3, 3, dark)]
    up = body + [(-2, -9, 4, 4, dark)]
    low = body + [(-2, -2, 4, 4, dark)]
    fall = [(-w // 2, -6, w - 4, 5, c), (-2, -9, 4, 3, dark)]
    return [up, low, body + [(-4, -5, 8, 1, dark)], up, fall]


def still(rects):
    return [rects] * 4 + [[(x, y + h // 2, w, h - h // 2, c) for x, y, w, h, c in rects]]


ANIMAL = beast(26, 18, 0xFA63, 0xF531)           # kind 2, slot 3
PASSER = beast(14, 9, 0xFBBB, 0xF777, False)     # kind 5, slot 5: a hare
BEAR = beast(32, 22, 0xF433, 0xF211)             # kind 6, slot 20: the dangerous beast
DOG = beast(16, 10, 0xFDB7, 0xF742, False)       # kind 7, slot 11: the companion
BIRD = flyer(12, 0xF556, 0xF333)                 # kind 3, slot 6
DUCK = flyer(14, 0xF6A5, 0xF8CE)                 # kind 4, slot 4
FISH = [[(-7, -6, 11, 5, 0xF8CE), (4, -7, 3, 7, 0xF6AC)], [(-7, -6, 11, 5, 0xF8CE), (4, -6, 3, 5, 0xF6AC)],
        [(-7, -6, 11, 5, 0xF8CE), (4, -7, 3, 7, 0xF6AC)], [(-7, -7, 11, 5, 0xF8CE), (4, -8, 3, 7, 0xF6AC)],
        [(-7, -4, 11, 4, 0xFBDE)]]               # kind 11, slot 9
CRATE = still([(-7, -14, 14, 14, 0xFC84), (-7, -9, 14, 2, 0xF953), (-1, -14, 2, 14, 0xF953)])  # slot 22
TENT = still([(-14, -18, 28, 18, 0xFEA4), (-3, -10, 6, 10, 0xF742), (-14, -18, 28, 2, 0xFC73)])  # slot 21


# ---------------------------------------------------------------- levels
W, H = 24, 15


def overworld():
    cells = bytearray()
    for y in range(H):
        for x in range(W):
            if (x - 6) ** 2 + 2 * (y - 10) ** 2 < 16 or (x - 19) ** 2 + (y - 3) ** 2 < 5:
                v = 2
            elif y < 3 and 9 < x < 16:
                v = 3
            elif (x * 5 + y * 3) % 7 == 0 or (x > 15 and y > 9):
                v = 1
            elif (x + 2 * y) % 11 == 0:
                v = 4
            else:
                v = 0
            cells.append(v)
    return bytes(cells)


def layer(rows, wide=48):
    """Battle layer of height 10: rows is a list of 10 functions of the column."""
    return bytes([wide, 10]), bytes(r(x) for r in rows for x in range(wide))


none, water, shore = (lambda x: 255), (lambda x: 6), (lambda x: 7)
sky, sky_low = (lambda x: 8 if x % 9 in (2, 3) else 0), (lambda x: 8 if x % 13 == 6 else 0)
far = (lambda x: 2 if x % 4 == 1 else 1)


def ground(k):
    return lambda x: 5 if (x + 3 * k) % 11 == 0 else 3 if (x + 2 * k) % 5 == 0 else 4


WOODS = [none, sky, sky_low, sky_low, far] + [ground(k) for k in range(5)]
LAKE = [none, sky, sky_low, far, shore] + [water] * 5
FIELD = [none, sky, sky_low, sky, sky_low, sky_low, far] + [ground(k) for k in range(3)]
FRONT = [none] * 9 + [lambda x: 0 if x % 5 == 0 else 1 if x % 7 == 3 else 255]
DRYLAND = [none, sky, sky_low, far] + [ground(k) for k in range(6)]
WATERSIDE = [none, sky, sky_low, far] + [ground(k) for k in range(4)] + [shore, water]


def record(x, y, slot, kind, flags=0):
    """A level record as BattleUnit reads it: [2] x, [3] y in pixels, [4] renderer slot,
    [9] flags (1 = facing left), [10] kind, [11] variant."""
    return bytes([12]) + b''.join(u16(v) for v in (-1, -1, x, y, slot, -1, 0, 0, 0, flags, kind, 0))


BIRDS = b''.join(record(x, y, 6, 3, i & 1) for i, (x, y) in
                 enumerate(((24, 64), (130, 50), (250, 72), (370, 58), (470, 80), (300, 54))))
FISHES = b''.join(record(10 + 24 * i, (85, 98, 110)[i % 3], 9, 11, i & 1) for i in range(8))


def level_pack():
    set0 = [bytes([W, H]), overworld(), bytes(6)]
    set1 = [bytes([W, H]), overworld(), bytes([0, 1, 5, 2, 0, 0])]
    # set 0: 0 woods (animals come from the map), 1 lake (fish), 2 field (birds);
    # set 1: 3 the box of mode 8 in battle, 4 the base of mode 12 in battle
    blocks0 = [b'', FISHES, BIRDS]
    blocks1 = [b'', b'', b'', record(64, 83, 22, 8), record(264, 95, 21, 8), b'']
    layers0 = [layer(WOODS), layer(FRONT), layer([none] * 10), layer(LAKE), layer(FIELD)]
    layers1 = [layer(DRYLAND), layer(WATERSIDE)]
    return pack(set0 + blocks0 + blocks1 + [e for dl in layers0 for e in dl]
                + set1 + [e for dl in layers1 for e in dl])


# ---------------------------------------------------------------- sounds
def midi(notes, channel=0, program=0):
    """Format 0 MIDI file, 96 ticks a beat: notes are (key, ticks), key 0 is a rest."""
    track = bytes([0, 0xC0 | channel, program])
    rest = 0
    for key, ticks in notes:
        if key == 0:
            rest += ticks
            continue
        track += bytes([rest, 0x90 | channel, key, 100, ticks, 0x80 | channel, key, 0])
        rest = 0
    track += bytes([rest, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


SOUNDS = [
    midi([(67, 48), (72, 48), (76, 48), (74, 48), (72, 96), (69, 48), (67, 48),
          (65, 48), (69, 48), (72, 48), (71, 48), (72, 96)], 0, 73),   # music
    midi([(60, 48), (64, 48), (67, 96)], 0, 60),                      # jingle
    midi([(76, 12), (81, 24)], 0, 11),                               # menu confirm
    midi([(84, 8)], 0, 11),                                          # menu move
    midi([(43, 24)], 9),                                             # cast / weapon 2
    midi([(38, 16)], 9),                                             # shot
]


# ---------------------------------------------------------------- output
def main():
    text, index = string_table()
    files = {
        'su': pack([logo(), title(), ui(), text, index, char_index(), font()]),
        's0': pack([units(ANIMAL), units(DUCK)]),
        's1': pack([units(PASSER), units(BIRD), tiles_a(), tiles_front(), units(FISH), backdrop(False)]),
        's2': pack([units(DOG), hud(), arrow(), fishing(), crosshair(), pictures(), marker()]),
        's3': pack([units(BEAR), units(TENT), units(CRATE), units(ANIMAL)]),
        's4': pack([tiles_b(), backdrop(True)]),
        'l': level_pack(),
        'snd': pack(SOUNDS),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
