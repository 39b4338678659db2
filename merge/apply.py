#!/usr/bin/env python3
"""Merge driver (temporary, deleted when the merge is done): applies merge/maps/*.map to copies of
the pieces with Rename.java, moves every piece's non-field members into GameWorld.java, gives
GameWorld.java's declarations unified names and the pieces' comments, and writes the result to OUT
(default /tmp/m/out). Run from the project root."""
import os, re, subprocess, sys, shutil, collections
SRC = 'src/main/java/unnamed/'
OUT = sys.argv[1] if len(sys.argv) > 1 else '/tmp/m/out'
TOOLS = '../shared/merge/'
EXTRA = {  # canonical renames of definitions (and of calls in the defining piece)
    'GameScreen': ['C GameScreen GameWorld'],
    'GameWorld.2': ['M directionOf/4 fillRect'],
    'GameWorld.17': ['M logMessage/2 log', 'M logFormatted/3 log', 'M logDetailed/4 log', 'M logExtended/5 log'],
}
os.makedirs(OUT, exist_ok=True)
work = OUT + '/work'; os.makedirs(work, exist_ok=True)

def members(path):
    out = subprocess.run(['java', TOOLS + 'Members.java', path], capture_output=True, text=True, check=True).stdout
    return [l.rstrip('\n').split('\t') for l in out.splitlines()]

def readmap(name):
    p = 'merge/maps/%s.map' % name
    lines = []
    if os.path.exists(p):
        for l in open(p):
            s = re.sub(r'#.*', '', l).strip()
            if s and s.split()[0] in ('F', 'M', 'C'):
                lines.append('\t'.join(s.split()[:3]))
    return lines + EXTRA.get(name, [])

def comment_above(L, i):
    """Lines of the comment block directly above line index i (0-based), and its first index."""
    j = i - 1
    while j >= 0 and L[j].strip() and (L[j].strip().startswith(('*', '/*', '//'))):
        j -= 1
    return L[j + 1:i], j + 1

log = open(OUT + '/rename.log', 'w')
def rename(mapname, maplines, path):
    mp = work + '/' + mapname + '.tsv'
    open(mp, 'w').write('\n'.join(maplines) + '\n')
    r = subprocess.run(['java', TOOLS + 'Rename.java', mp, path], capture_output=True, text=True)
    log.write('== %s\n%s%s' % (path, r.stdout, r.stderr))
    if r.returncode: print('rename failed', path, r.stderr[:500])

pieces = sorted(f[:-5] for f in os.listdir(SRC) if f.endswith('.java') and f not in ('GameWorld.java', 'ScriptPlayer.java'))
fieldmap = {}   # (piece, piece_field) -> unified
bodies, imports, fcomments = [], set(), collections.defaultdict(list)
for p in pieces:
    ml = readmap(p)
    for l in ml:
        t = l.split('\t')
        if t[0] == 'F': fieldmap[(p, t[1])] = t[2]
    dst = work + '/' + p + '.java'
    shutil.copy(SRC + p + '.java', dst)
    rename(p, ml, dst)
    L = open(dst).read().split('\n')
    mem = members(dst)
    drop = set()
    for r in mem:
        if r[1] != 'F': continue
        a, b = map(int, r[4].split('-'))
        com, c0 = comment_above(L, a - 1)
        if com and r[2] != 'instance':
            fcomments[r[2]].append((p, com))
        drop.update(range(c0, b))
    cls = next(i for i, l in enumerate(L) if re.match(r'\s*public final class Game(World|Screen)', l))
    while '{' not in L[cls]: cls += 1
    end = max(i for i, l in enumerate(L) if l.strip() == '}')
    for l in L[:cls]:
        if l.startswith('import '): imports.add(l.strip())
    body = [l for i, l in enumerate(L[cls + 1:end], cls + 1) if i not in drop]
    # squeeze blank runs
    out = []
    for l in body:
        if l.strip() == '' and (not out or out[-1].strip() == ''): continue
        out.append(l)
    bodies.append('    // ---- from %s.java ----' % p)
    bodies.extend(out)

# GameWorld.java: unified names for its declarations
slots = [l.rstrip('\n').split('\t') for l in open('merge/slots.tsv')][1:]
gmap = ['F\t%s\t%s' % (s[1], s[3]) for s in slots if s[1] != s[3]]
for l in readmap('GameWorld'): gmap.append(l)
dst = work + '/GameWorld.java'
shutil.copy(SRC + 'GameWorld.java', dst)
rename('GameWorld', gmap, dst)
L = open(dst).read().split('\n')
mem = members(dst)
ins = {}
for r in mem:
    if r[1] != 'F': continue
    a, b = map(int, r[4].split('-'))
    com, c0 = comment_above(L, a - 1)
    if not com and fcomments.get(r[2]):
        p, c = fcomments[r[2]][0]
        ind = re.match(r'\s*', L[a - 1]).group(0)
        ins[a - 1] = [ind + x.strip() if not x.strip().startswith('*') else ind + ' ' + x.strip() for x in c]
res = []
for i, l in enumerate(L):
    res.extend(ins.get(i, []))
    res.append(l)
end = max(i for i, l in enumerate(res) if l.strip() == '}')
head = res[:end]
# imports
imp_at = max(i for i, l in enumerate(head) if l.startswith('import ') or l.startswith('package '))
have = set(l.strip() for l in head if l.startswith('import '))
newimp = sorted(imports - have)
head = head[:imp_at + 1] + newimp + head[imp_at + 1:]
open(OUT + '/GameWorld.java', 'w').write('\n'.join(head + [''] + bodies + ['}', '']))
# ScriptPlayer
dst = work + '/ScriptPlayer.java'
shutil.copy(SRC + 'ScriptPlayer.java', dst)
sp = readmap('ScriptPlayer')
rename('ScriptPlayer', sp, dst)
txt = open(dst).read()
for l in open('merge/maps/ScriptPlayer.map') if os.path.exists('merge/maps/ScriptPlayer.map') else []:
    m = re.match(r'#\s*QUALIFIED-ONLY\s+F\s+(\w+)\s+(\w+)', l)
    if m: txt = re.sub(r'\bGameWorld\.%s\b' % m.group(1), 'GameWorld.' + m.group(2), txt)
open(OUT + '/ScriptPlayer.java', 'w').write(txt)
print('written', OUT)
