#!/usr/bin/env python3
"""Makes the placeholder resources: what the resource server stand-in serves (files/: the emoji
font copied from a font this machine has, animated.zip, stickers.<package>.zip, avatars.zip) and
the sticker images bundled with the app (src/main/res/drawable) plus the download prompt's
animation (src/main/assets/emoji.json). Stickers and avatars are solid shapes, the animations one
pulsing circle. Run from the checkout: python3 stubs/resources/make-files.py"""
import json, os, shutil, struct, zipfile, zlib

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..', '..'))
FILES = os.path.join(ROOT, 'stubs', 'resources', 'files')
DRAWABLE = os.path.join(ROOT, 'src', 'main', 'res', 'drawable')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
PACKAGE = 'com.sms.mes.hands'
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf'  # apt-get install fonts-dejavu-core
COLOURS = [(0xE5, 0x39, 0x35), (0xFB, 0x8C, 0x00), (0xFD, 0xD8, 0x35), (0x43, 0xA0, 0x47),
           (0x1E, 0x88, 0xE5), (0x8E, 0x24, 0xAA), (0x6D, 0x4C, 0x41), (0x00, 0x89, 0x7B)]
SIZES = {'sm': 48, 'md': 128, 'lg': 256}


def png(size, colour, circle):
    """A size x size RGBA PNG: a solid square, or a solid circle on transparent."""
    r = size / 2
    rows = b''
    for y in range(size):
        row = bytearray(b'\0')
        for x in range(size):
            inside = not circle or (x + .5 - r) ** 2 + (y + .5 - r) ** 2 <= r * r
            row += bytes(colour + (255,)) if inside else b'\0\0\0\0'
        rows += bytes(row)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def lottie(colour):
    """One circle pulsing between 80 % and 100 % size, 1 s at 30 fps."""
    scale = {'a': 1, 'k': [{'t': 0, 's': [80, 80, 100], 'e': [100, 100, 100],
                            'i': {'x': [.5], 'y': [1]}, 'o': {'x': [.5], 'y': [0]}},
                           {'t': 15, 's': [100, 100, 100], 'e': [80, 80, 100],
                            'i': {'x': [.5], 'y': [1]}, 'o': {'x': [.5], 'y': [0]}}, {'t': 30}]}
    layer = {'ty': 4, 'ind': 1, 'nm': 'circle', 'ip': 0, 'op': 30, 'st': 0, 'sr': 1,
             'ks': {'o': {'a': 0, 'k': 100}, 'r': {'a': 0, 'k': 0}, 'p': {'a': 0, 'k': [32, 32, 0]},
                    'a': {'a': 0, 'k': [0, 0, 0]}, 's': scale},
             'shapes': [{'ty': 'el', 'nm': 'shape', 'p': {'a': 0, 'k': [0, 0]}, 's': {'a': 0, 'k': [56, 56]}},
                        {'ty': 'fl', 'nm': 'fill', 'c': {'a': 0, 'k': [c / 255 for c in colour] + [1]},
                         'o': {'a': 0, 'k': 100}}]}
    return json.dumps({'v': '5.5.2', 'fr': 30, 'ip': 0, 'op': 30, 'w': 64, 'h': 64, 'nm': 'emoji',
                       'assets': [], 'layers': [layer]}, separators=(',', ':'))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data if isinstance(data, bytes) else data.encode())


def zip_of(name, entries):
    with zipfile.ZipFile(os.path.join(FILES, name), 'w', zipfile.ZIP_DEFLATED) as z:
        for entry, data in entries:
            z.writestr(zipfile.ZipInfo(entry, (2020, 1, 1, 0, 0, 0)), data)


os.makedirs(FILES, exist_ok=True)
shutil.copyfile(FONT, os.path.join(FILES, 'emojione_android.ttf'))
# animated emojis: animated/<first code point, upper-case hex>.json
zip_of('animated.zip', [('animated/%X.json' % code, lottie(COLOURS[i % 8]))
                        for i, code in enumerate([0x1F600, 0x1F602, 0x1F60D, 0x1F60E, 0x1F622, 0x1F44D])])
zip_of('avatars.zip', [('avatar%02d.png' % i, png(96, COLOURS[i % 8], True)) for i in range(20)])
# sticker sets 00 and 01: the first sticker of each ships with the app, the zip brings three more
zip_of('stickers.%s.zip' % PACKAGE, [('sticker_%02d_%02d_%s.png' % (s, n, size), png(SIZES[size], COLOURS[(s * 4 + n) % 8], s == 1))
                                     for s in (0, 1) for n in (1, 2, 3) for size in ('md', 'lg')])
for s in (0, 1):
    for size, px in SIZES.items():
        write(os.path.join(DRAWABLE, 'sticker_%02d_00_%s.png' % (s, size)), png(px, COLOURS[s * 4 % 8], s == 1))
# the daily gift set: five stickers, unlocked one a day
for n in range(5):
    for size, px in SIZES.items():
        write(os.path.join(DRAWABLE, 'dailygift_%02d_%s.png' % (n, size)), png(px, COLOURS[(n + 3) % 8], True))
write(os.path.join(ASSETS, 'emoji.json'), lottie(COLOURS[2]))
