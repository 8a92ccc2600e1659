#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the layouts their readers expect.

Data (maths tables, typed tables, strings, menu graph, levels, maps) is authored here; the art is
missing, so every image is one flat colour at the size and frame layout its code cuts from it,
models are empty files and sounds are MIDI files with no notes. Run: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for these characters
    return struct.pack('>H', len(b)) + b


# math.raw: arc-cosine table, quarter sine, square roots with 4 fraction bits.
def math_raw():
    acos = [round(math.acos((i - 1024) / 1024) * 2048 / math.pi) for i in range(2049)]
    sinq = [round(4096 * math.sin(i * math.pi / 2048)) for i in range(1025)]
    sq = [math.isqrt(256 * i) for i in range(256)]
    return (struct.pack('>h', 2049) + struct.pack('>2049h', *acos) + struct.pack('>h', 1025)
            + struct.pack('>1025h', *sinq) + struct.pack('>h', 256) + bytes(sq))


# data.bin: typed tables by entry id.
def table(code, rows):
    fmt = {98: 'b', 104: 'h', 105: 'i'}[code]
    flat = [v for row in rows for v in row]
    return (struct.pack('>bib', 2, 0, 0) + struct.pack('>b', code) + struct.pack('>hh', len(rows), len(rows[0]))
            + struct.pack('>%d%s' % (len(flat), fmt), *flat))


def data_bin():
    # 0: object type (map sections 6, 7, 8) -> model id, two variants per terrain theme.
    t0 = [[19, 20, 19, 20, 17, 18], [22, 23, 21, 21, 24, 24], [15, 16, 25, 15, 24, 16]]
    # 1: sprite rectangles in /3d/master.png (x, y, w, h); row 18 is the particle sprite.
    t1 = [[0, 0, 16, 16] for _ in range(19)]
    # 2: particle kinds: half size, roll, sprite row, size index, life ms, render flag index.
    t2 = [[100, 100, 0, 18, 0, 600, 0] for _ in range(14)]
    # 3: per model physics: radius, knock (1) or break (0), debris kind and count, align, yaw,
    # impulse weights, tumble axes, lowered.
    t3 = [[0] * 11 for _ in range(31)]
    for model in (15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25):
        t3[model] = [500, 0 if model in (15, 16) else 1, 11, 4, 0, 0, 4096, 4096, 4096, 3, 0]
    # 4: master texture 0 keeps its alpha.
    t4 = [[1, 0, 0]]
    # 5: tree models by frame and theme.
    t5 = [[6, 13, 8], [7, 14, 9]]
    return (struct.pack('>hhh', 1, 3, 2) + table(98, t0) + table(104, t1) + table(105, t2)
            + table(104, t3) + table(98, t4) + table(104, t5))


# Strings: id -> text per language (en, fr, it, de, es). Ids 3-13 and 41 are runtime slots.
LANGS = ['english', 'french', 'italian', 'german', 'spanish']
S = {
    0: ['OK'] * 5,
    1: ['Well driven!', 'Bien pilot\u00e9 !', 'Ben guidato!', 'Gut gefahren!', '\u00a1Bien conducido!'],
    2: [''] * 5,
    14: ['Bullit'] * 5, 15: ['Camino'] * 5, 16: ['Woody'] * 5, 17: ['Compact'] * 5, 18: ['Sting'] * 5,
    19: ['English'] * 5,
    20: ['Back', 'Retour', 'Indietro', 'Zur\u00fcck', 'Atr\u00e1s'],
    21: ['On', 'Oui', 'S\u00ec', 'An', 'S\u00ed'],
    22: ['Off', 'Non', 'No', 'Aus', 'No'],
    23: ['Fran\u00e7ais'] * 5, 24: ['Italiano'] * 5, 25: ['Deutsch'] * 5, 26: ['Espa\u00f1ol'] * 5,
    27: ['Language', 'Langue', 'Lingua', 'Sprache', 'Idioma'],
    28: ['Main menu', 'Menu', 'Menu', 'Hauptmen\u00fc', 'Men\u00fa'],
    29: ['Career', 'Carri\u00e8re', 'Carriera', 'Karriere', 'Carrera'],
    30: ['Options', 'Options', 'Opzioni', 'Optionen', 'Opciones'],
    31: ['Help', 'Aide', 'Aiuto', 'Hilfe', 'Ayuda'],
    32: ['About', '\u00c0 propos', 'Info', '\u00dcber', 'Acerca de'],
    33: ['More games', 'Plus de jeux', 'Altri giochi', 'Mehr Spiele', 'M\u00e1s juegos'],
    34: ['Quit', 'Quitter', 'Esci', 'Beenden', 'Salir'],
    35: ['Reset progress', 'Effacer la partie', 'Azzera i progressi', 'Fortschritt l\u00f6schen', 'Borrar progreso'],
    36: ['Resume', 'Reprendre', 'Riprendi', 'Weiter', 'Continuar'],
    37: ['Restart', 'Recommencer', 'Ricomincia', 'Neustart', 'Reiniciar'],
    38: ['Leave race', 'Quitter la course', 'Lascia la gara', 'Rennen verlassen', 'Dejar carrera'],
    39: ['Gold medal!', 'M\u00e9daille d\'or !', 'Medaglia d\'oro!', 'Goldmedaille!', '\u00a1Medalla de oro!'],
    40: ['No medal', 'Pas de m\u00e9daille', 'Nessuna medaglia', 'Keine Medaille', 'Sin medalla'],
    42: ['Continue', 'Continuer', 'Continua', 'Weiter', 'Continuar'],
    43: ['Paused', 'Pause', 'Pausa', 'Pause', 'Pausa'],
    44: ['Choose a car', 'Choisir une voiture', 'Scegli un\'auto', 'Auto w\u00e4hlen', 'Elige un coche'],
    45: ['Cup 1', 'Coupe 1', 'Coppa 1', 'Pokal 1', 'Copa 1'],
    46: ['Cup 2', 'Coupe 2', 'Coppa 2', 'Pokal 2', 'Copa 2'],
    47: ['Cup 3', 'Coupe 3', 'Coppa 3', 'Pokal 3', 'Copa 3'],
    48: ['Yes', 'Oui', 'S\u00ec', 'Ja', 'S\u00ed'],
    49: ['No', 'Non', 'No', 'Nein', 'No'],
    50: ['Welcome! Win medals in the cups to unlock new events and cars.',
         'Bienvenue ! Gagnez des m\u00e9dailles pour d\u00e9bloquer courses et voitures.',
         'Benvenuto! Vinci medaglie per sbloccare gare e auto.',
         'Willkommen! Gewinne Medaillen, um Rennen und Autos freizuschalten.',
         '\u00a1Bienvenido! Gana medallas para desbloquear pruebas y coches.'],
    51: ['Steer with left and right or 4 and 6. Up or 2 accelerates, down or 8 brakes and reverses.'
         ' The car cannot be steered in the air, so land straight. A car left on its roof is put back'
         ' on the track at the last checkpoint.',
         'Tournez avec gauche et droite ou 4 et 6. Haut ou 2 acc\u00e9l\u00e8re, bas ou 8 freine.'
         ' En l\'air, la voiture ne tourne pas : atterrissez droit. Une voiture sur le toit est remise'
         ' sur la piste au dernier point de contr\u00f4le.',
         'Sterza con sinistra e destra o 4 e 6. Su o 2 accelera, gi\u00f9 o 8 frena.'
         ' In aria l\'auto non sterza: atterra dritto. Un\'auto ribaltata torna in pista'
         ' all\'ultimo checkpoint.',
         'Lenke mit links und rechts oder 4 und 6. Hoch oder 2 gibt Gas, runter oder 8 bremst.'
         ' In der Luft l\u00e4sst sich das Auto nicht lenken, also gerade landen. Ein Auto auf dem'
         ' Dach kommt am letzten Checkpoint zur\u00fcck auf die Strecke.',
         'Gira con izquierda y derecha o 4 y 6. Arriba o 2 acelera, abajo o 8 frena.'
         ' En el aire el coche no gira: aterriza recto. Un coche volcado vuelve a la pista'
         ' en el \u00faltimo punto de control.'],
    52: ['Fire or 5 fires the nitro. Hold 0, 1 or 3 to look around. The left soft key pauses.'
         ' The dial at the bottom right shows your speed and the nitro left.',
         'Feu ou 5 lance le nitro. Maintenez 0, 1 ou 3 pour regarder. Touche gauche : pause.'
         ' Le cadran en bas \u00e0 droite montre la vitesse et le nitro restant.',
         'Fuoco o 5 attiva il nitro. Tieni 0, 1 o 3 per guardare. Tasto sinistro: pausa.'
         ' Il quadrante in basso a destra mostra la velocit\u00e0 e il nitro rimasto.',
         'Feuer oder 5 z\u00fcndet Nitro. Halte 0, 1 oder 3 zum Umsehen. Linke Taste: Pause.'
         ' Die Anzeige unten rechts zeigt Tempo und restliches Nitro.',
         'Fuego o 5 activa el nitro. Mant\u00e9n 0, 1 o 3 para mirar. Tecla izquierda: pausa.'
         ' El indicador abajo a la derecha muestra la velocidad y el nitro restante.'],
    53: ['Pass the checkpoints in order. Gold, silver and bronze medals open the next events.'
         ' At the top: your lap, the race time and your place. The map shows the route ahead,'
         ' the checkpoints and the other cars, and an arrow points the way when you go wrong.',
         'Passez les points de contr\u00f4le dans l\'ordre. Les m\u00e9dailles ouvrent les courses.'
         ' En haut : le tour, le temps et votre place. La carte montre la route, les points de'
         ' contr\u00f4le et les autres voitures, et une fl\u00e8che indique le chemin si vous vous trompez.',
         'Passa i checkpoint in ordine. Le medaglie aprono le gare successive.'
         ' In alto: il giro, il tempo e la posizione. La mappa mostra il percorso, i checkpoint'
         ' e le altre auto, e una freccia indica la via quando sbagli strada.',
         'Fahre die Checkpoints der Reihe nach ab. Medaillen \u00f6ffnen neue Rennen.'
         ' Oben: Runde, Zeit und Platz. Die Karte zeigt die Strecke, die Checkpoints und die'
         ' anderen Autos, und ein Pfeil zeigt den Weg, wenn du falsch f\u00e4hrst.',
         'Pasa los puntos de control en orden. Las medallas abren nuevas pruebas.'
         ' Arriba: la vuelta, el tiempo y tu puesto. El mapa muestra la ruta, los puntos de'
         ' control y los dem\u00e1s coches, y una flecha indica el camino si te equivocas.'],
    54: ['Version %1', 'Version %1', 'Versione %1', 'Version %1', 'Versi\u00f3n %1'],
    55: ['Modes: race, countdown, time trial, free drive, attempts, elimination, duel, hunt and hold.',
         'Modes : course, compte \u00e0 rebours, chrono, libre, essais, \u00e9limination, duel, chasse, garde.',
         'Modi: gara, conto alla rovescia, cronometro, libera, tentativi, eliminazione, duello, caccia, presa.',
         'Modi: Rennen, Countdown, Zeitfahren, frei, Versuche, Ausscheiden, Duell, Jagd, Halten.',
         'Modos: carrera, cuenta atr\u00e1s, contrarreloj, libre, intentos, eliminaci\u00f3n, duelo, caza, control.'],
    56: ['Sound and vibration', 'Son et vibreur', 'Suono e vibrazione', 'Ton und Vibration', 'Sonido y vibraci\u00f3n'],
    57: ['Select', 'Choisir', 'Scegli', 'W\u00e4hlen', 'Elegir'],
    58: ['Erase all progress?', 'Tout effacer ?', 'Cancellare tutto?', 'Alles l\u00f6schen?', '\u00bfBorrarlo todo?'],
    59: ['Open games page?', 'Ouvrir la page ?', 'Aprire la pagina?', 'Spieleseite \u00f6ffnen?', '\u00bfAbrir la p\u00e1gina?'],
    60: ['Unlocked!', 'D\u00e9bloqu\u00e9 !', 'Sbloccato!', 'Freigeschaltet!', '\u00a1Desbloqueado!'],
    61: ['Retry', 'R\u00e9essayer', 'Riprova', 'Nochmal', 'Reintentar'],
    72: ['Unlocked:%1', 'D\u00e9bloqu\u00e9 :%1', 'Sbloccato:%1', 'Freigeschaltet:%1', 'Desbloqueado:%1'],
    129: ['%1. %2\\t9 %4'] * 5,
    131: ['Vibration: %1', 'Vibreur : %1', 'Vibrazione: %1', 'Vibration: %1', 'Vibraci\u00f3n: %1'],
    133: ['Sound: %1', 'Son : %1', 'Suono: %1', 'Ton: %1', 'Sonido: %1'],
    134: ['Sound %1', 'Son %1', 'Suono %1', 'Ton %1', 'Sonido %1'],
    136: ['Enable sound? %1', 'Activer le son ? %1', 'Attivare il suono? %1', 'Ton an? %1', '\u00bfActivar sonido? %1'],
    138: ['%1 events unlocked', '%1 courses d\u00e9bloqu\u00e9es', '%1 gare sbloccate', '%1 Rennen frei', '%1 pruebas desbloqueadas'],
    141: ['Reward! ', 'R\u00e9compense ! ', 'Premio! ', 'Belohnung! ', '\u00a1Premio! '],
    142: ['Select', 'Choisir', 'Scegli', 'W\u00e4hlen', 'Elegir'],
    143: ['Pause', 'Pause', 'Pausa', 'Pause', 'Pausa'],
    147: ['%1:%2.%3'] * 5,
    149: ['Press any key', 'Appuyez sur une touche', 'Premi un tasto', 'Taste dr\u00fccken', 'Pulsa una tecla'],
    150: ['Locked', 'Verrouill\u00e9', 'Bloccato', 'Gesperrt', 'Bloqueado'],
    153: ['Offline racing for phones', 'Course hors ligne', 'Corse offline', 'Offline-Rennen', 'Carreras sin conexi\u00f3n'],
}
MODE_NAMES = {0: 'Race', 1: 'Countdown', 2: 'Time trial', 3: 'Free drive', 5: 'Attempts', 6: 'Elimination',
              7: 'Duel', 8: 'Hunt', 9: 'Hold'}


def language(index):
    count = 160
    out = struct.pack('>i', count)
    for i in range(count):
        if i in S:
            text = S[i][index]
        elif 100 <= i < 124:
            text = LEVEL_NAMES[i - 100]
        else:
            text = '-'
        out += utf(text)
    return out


# menu.raw: pages then exactly 106 cells.
def cell(cid, label, cursor=1, flags=1, hidden=0, data=-1, cmd=None, arg=None):
    b = struct.pack('>BhBBBb', cid, label, cursor, flags, hidden, data)
    if cmd is not None:
        b += bytes([cmd])
        if arg is not None:
            b += bytes([arg])
    return b


def page(pid, title, cells, style=0, backlink=1, left=-1, right=-1, rcmd=3, rarg=0):
    body = struct.pack('>bbbbbBBh', pid, style, backlink, left, right, rcmd, rarg, title) + bytes(cells)
    return bytes([len(body)]) + body


def menu_raw():
    cells = {i: cell(i, 2, cursor=0, flags=0) for i in range(106)}
    pages = []

    def add(pid, title, spec, **kw):
        for c in spec:
            cells[c[0]] = cell(*c[:2], **c[2]) if len(c) > 2 else cell(*c)
        pages.append(page(pid, title, [c[0] for c in spec], **kw))

    text = dict(cursor=1, flags=0)
    add(0, 32, [(14, 54, text)], style=2)
    add(1, 60, [(1, 10, dict(cmd=1, arg=14))], style=2)
    # Help: a text page each; select goes on to the next, the right soft key (cancel) to the main menu.
    for k, (cid, sid) in enumerate(((4, 51), (8, 52), (31, 53), (49, 55))):
        add(9 + k, 31, [(cid, sid, dict(text, cmd=1, arg=(10, 11, 12, 14)[k]))], style=2, rcmd=1, rarg=14)
    add(13, 27, [(19, 19), (20, 23), (22, 24), (21, 25), (23, 26), (18, 20, dict(cmd=3))])
    add(14, 28, [(29, 29, dict(cmd=1, arg=21)), (10, 30, dict(cmd=1, arg=19)), (12, 31, dict(cmd=1, arg=9)),
                 (15, 27, dict(cmd=1, arg=13)), (16, 32, dict(cmd=1, arg=0)), (27, 33, dict(cmd=1, arg=3)),
                 (5, 34)], rcmd=0)
    for cup in range(3):
        first = (32, 41, 50)[cup]
        add(16 + cup, 45 + cup, [(first + k, 2, dict(data=cup * 8 + k, cmd=1, arg=26)) for k in range(8)])
    add(19, 30, [(62, 8), (63, 9), (61, 35, dict(cmd=1, arg=4)), (59, 2, dict(cursor=0, flags=0)),
                 (24, 20, dict(cmd=3))])
    add(20, 43, [(64, 36), (9, 37), (25, 30, dict(cmd=1, arg=19)), (3, 38)], rcmd=4)
    add(21, 29, [(70, 45, dict(cmd=1, arg=16)), (71, 46, dict(cmd=1, arg=17)), (72, 47, dict(cmd=1, arg=18))])
    add(22, 41, [(73, 42, dict(cmd=1, arg=21)), (74, 2, dict(cursor=0, flags=0)), (75, 3, text), (76, 4, text),
                 (77, 5, text), (78, 6, text), (9, 61), (3, 38)], rcmd=0)
    add(23, 3, [(81, 48), (80, 49)], rcmd=0)
    add(24, 28, [(79, 50, dict(cmd=1, arg=14))], style=2, rcmd=0)
    # Questions: enterPage puts the cursor on No (cell 2 on page 3, cell 6 on page 4).
    add(3, 33, [(28, 59, text), (11, 48), (2, 49, dict(cmd=3))])
    add(4, 35, [(40, 58, text), (7, 48, dict(cmd=3)), (6, 49, dict(cmd=3))])
    add(26, 44, [(100 + k, 150) for k in range(5)])
    out = bytes([len(pages)]) + b''.join(pages)
    for i in range(106):
        out += bytes([len(cells[i])]) + cells[i]
    return out


# levels.desc: name tables, 24 level records, rewards.
LEVEL_NAMES = []


def level(mode, name, theme, laps=3, opponents=3, ai=1, medals=(0, 1, 2), open_=0, rewards=(-1, -1, -1, -1),
          lives=3, targets=3, time_limit=60, seed=1, track=0, objects=0, opponents_ids=(-1, -1, -1, -1), ai_speed=4096):
    LEVEL_NAMES.append(name)
    name_id = 99 + len(LEVEL_NAMES)
    return (struct.pack('>bBiibbHHbbbbbibbbbbh', 0, 64, 4096, seed, theme, 0, 4096, ai_speed, 0, 0, 0, 0,
                        objects, seed, track, mode, ai, opponents, laps, time_limit)
            + struct.pack('>3i', *medals) + struct.pack('>4b', *rewards)
            + struct.pack('>bbbhb', open_, lives, targets, 0, name_id) + struct.pack('>4b', *opponents_ids) + b'\0')


def levels_desc():
    del LEVEL_NAMES[:]
    recs = []
    plan = [0, 2, 1, 6, 7, 5, 8, 9, 0, 2, 1, 6, 7, 5, 8, 9, 0, 3, 2, 1, 6, 7, 8, 9]
    for i, mode in enumerate(plan):
        cup, k = divmod(i, 8)
        theme = cup
        car = {1: 23, 5: 24, 9: 25, 13: 26}.get(i, -1)
        kw = dict(open_=1 if k == 0 else 0, ai=min(4, cup + k // 3), seed=i + 1, ai_speed=(3200, 3600, 4096)[cup],
                  rewards=(i if i < 23 else -1, car, -1, -1))
        if mode == 0:
            kw.update(medals=(0, 1, 2), opponents=3)
        elif mode == 6:
            kw.update(medals=(70000, 90000, 120000), opponents=3)
        elif mode == 7:
            kw.update(medals=(0, 0, 0), opponents=1)
        elif mode in (2,):
            kw.update(medals=(90000, 120000, 150000), opponents=0)
        elif mode == 3:
            kw.update(medals=(0, 0, 0), opponents=0, laps=0)
        elif mode == 1:
            kw.update(medals=(20000, 10000, 1), opponents=0)
        elif mode == 5:
            kw.update(medals=(8000, 5000, 2000), opponents=0, laps=0, targets=1, time_limit=10, lives=2, track=1)
        elif mode == 8:
            kw.update(medals=(6, 4, 2), opponents=1, laps=0, time_limit=60)
        elif mode == 9:
            kw.update(medals=(400, 250, 100), opponents=3, laps=0, targets=1, track=1, time_limit=60)
        if mode == 6:
            kw.update(laps=3)
        recs.append(level(mode, '%s %d' % (MODE_NAMES[mode], i + 1), theme, **kw))
    out = b''
    for names in (['/maps/terrain.bin'], ['/maps/tiles.bin'], ['/maps/objects.bin'], ['/maps/loop.trk', '/maps/route.trk']):
        out += bytes([len(names)]) + b''.join(utf(n) for n in names)
    out += struct.pack('>i', len(recs)) + b''.join(recs)
    # Rewards: 0..22 open the next level, some also a car; 31 opens the first still-locked level.
    variants = [(1, i + 1) for i in range(23)] + [(0, 0), (0, 1), (0, 2), (0, 4)] + [(2, 0)] * 5
    out += struct.pack('>i', len(variants)) + b''.join(struct.pack('>bb', *v) for v in variants)
    return out


def maps():
    size = 64
    heights = bytes(int(60 + 40 * math.sin(x * math.pi / 16) * math.cos(y * math.pi / 16)) & 255
                    for y in range(size) for x in range(size))
    put('/maps/terrain.bin', bytes([size - 1, 0]) + heights)
    tiles = bytes((0 if abs(x - 32) > 20 or abs(y - 32) > 20 else 1) for y in range(size) for x in range(size))
    put('/maps/tiles.bin', bytes([size - 1, 0]) + tiles)
    # objects: section 6 barriers around the loop, section 0 trees.
    objs = struct.pack('>bh', 6, 8) + b''.join(struct.pack('>Bii', 0, x, z) for x, z in
                                               [(20, 20), (44, 20), (44, 44), (20, 44), (32, 16), (48, 32), (32, 48), (16, 32)])
    objs += struct.pack('>bh', 0, 6) + b''.join(struct.pack('>Bii', 0, x, z) for x, z in
                                                [(10, 10), (54, 10), (54, 54), (10, 54), (8, 30), (56, 34)])
    put('/maps/objects.bin', objs)

    def track(points):
        return struct.pack('>bh', 0, len(points)) + b''.join(struct.pack('>Bii', 0, x, z) for x, z in points)
    loop = [(32, 22), (40, 22), (44, 26), (44, 38), (40, 42), (24, 42), (20, 38), (20, 26), (24, 22)]
    put('/maps/loop.trk', track(loop))
    put('/maps/route.trk', track([(16, 16), (22, 18), (28, 22), (34, 26), (40, 30), (46, 34), (50, 40)]))


# Placeholder art.
def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


IMAGES = {
    '/gui/arrow_up.png': (9, 5), '/gui/arrow_down.png': (9, 5), '/win/medal_gold.png': (16, 16),
    '/win/medal_silver.png': (16, 16), '/win/medal_bronze.png': (16, 16), '/gui/icon_ok.png': (16, 16),
    '/gui/icon_cancel.png': (16, 16), '/gui/icon_back.png': (16, 16), '/hud/hud.png': (82, 82),
    '/gui/font_game_enabled.png': (208, 180), '/gui/font_game_disabled.png': (208, 180), '/iplay.png': (120, 60),
    '/sellaza.png': (176, 220), '/splash.png': (176, 220), '/splashLS.png': (220, 176),
    '/mudland_front_bg.png': (128, 32), '/mudland_back_bg.png': (128, 64), '/desert_front_bg.png': (128, 32),
    '/desert_back_bg.png': (128, 64), '/winter_front_bg.png': (128, 32), '/winter_back_bg.png': (128, 64),
    '/menu_tiles.png': (16, 80), '/flatout_logo.png': (150, 40), '/gui/icon_pause.png': (16, 16),
    '/gui/icon_quest.png': (16, 16), '/hud/hud_countdown.png': (40, 160), '/hud/hud_nitro.png': (40, 120),
    '/hud/hud_digits.png': (10, 140), '/hud/hud_minimap_frame.png': (57, 58), '/hud/hud_top_left.png': (60, 20),
    '/hud/hud_top_center.png': (60, 20), '/hud/hud_top_right.png': (60, 20), '/gui/touchpad.png': (16, 16),
}
MODELS = ['bullit', 'camino', 'compact', 'sting', 'woody', 'objGate', 'objTree', 'objTree2', 'objTreeSnow',
          'objTreeSnow2', 'objSilo', 'objFenceMesh', 'objSigns', 'objRottenTree', 'objRottenTree2', 'objCrate',
          'objLog', 'objBarrierSnow', 'objBarrierSnow2', 'objBarrier', 'objBarrier2', 'objTires', 'objHaybale',
          'objHaybale2', 'objBarrelSnow', 'objBarrel', 'objWheelLeft', 'objWheelRight', 'objArrow', 'objGarage',
          'objGarageInterior']
SOUNDS = ['level lost v1', 'level start v2', 'level won v2', 'menu select v1', 'menu v1', 'new lap v2',
          'nitro boost v2', 'silent']


def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    put('/math.raw', math_raw())
    put('/data.bin', data_bin())
    desc = levels_desc()
    put('/levels.desc', desc)
    for i, name in enumerate(LANGS):
        put('/%s.raw' % name, language(i))
    put('/menu.raw', menu_raw())
    maps()
    for path, (w, h) in IMAGES.items():
        put(path, png(w, h, (255, 255, 255, 255) if 'font' in path else (96, 96, 96, 255)))
    put('/3d/master.png', png(256, 256, (128, 128, 128, 255)))
    for name in MODELS:
        put('/3d/%s.m3g' % name, b'')
    for name in SOUNDS:
        put('/%s.mid' % name, midi())


if __name__ == '__main__':
    main()
