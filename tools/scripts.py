#!/usr/bin/env python3
"""Assembles the action scripts (file 27937) and the quest tables (file 27405).

    build_scripts()  -> bytes of file 27937, from data/scripts.txt
    build_quests()   -> bytes of file 27405, from data/quests.txt

tools/gendata.py imports this module; run it alone to check both sources and print a listing:

    python3 tools/scripts.py            # assemble, verify, print a summary
    python3 tools/scripts.py --dump     # also print every action's words

File 27937 (GameWorld.runStep step 5: actionData = loadFileShorts(27937), big-endian s16) holds
159 lists back to back, list n for action n: word 0 the action's menu label (a text id; also the
default count queueAction/enqueueAction pass to addItem), word 1 flags (hasBitMask: 1 = may be
offered by a quest slot, 2 = a social action listed in every non-party sim's menu and ending with
commitMove, 0x3f8 = its sub-menu category, 1024 = stand facing the target), word 2 the code
length L, then L code words. actionOffsets[n] is where list n starts; ScriptPlayer runs the code from
actionOffsets[n] + 3 to actionOffsets[n] + 3 + L.

File 27405 (GameWorld.initQuestTables) is described at the top of data/quests.txt.
Both source formats are described at the top of their files. Only the standard library is used.
"""

import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SCRIPTS_SRC = os.path.join(ROOT, "data", "scripts.txt")
QUESTS_SRC = os.path.join(ROOT, "data", "quests.txt")

ACTION_COUNT = 159      # GameWorld: actionOffsets = new short[159]
MAP_COUNT = 10          # GameWorld.initQuestTables: 10 quest groups
LEVEL_SCRIPTS = (156, 157, 158)   # ScriptPlayer.levelScriptIds

# Opcode table, read from ScriptPlayer.tick: name -> (opcode, operand count, kind, skip index).
# kind: "next" runs on; "yield" runs on at the next tick (or after its wait); "end" finishes the
# script; "cond" adds operand [skip index] to the pc when its test fails (the skip counts from the
# op after it); "jump" (11) leaves for another action's body; "call" (55) runs another action's
# body and comes back; "accept" (22) and "step" (24) are the quest ops.
OPS = {
    "YIELD":            (0, 0, "yield", None),
    "DONE":             (1, 0, "end", None),
    "WAIT":             (2, 1, "yield", None),      # n: clock + 10 n (milliseconds)
    "END":              (3, 0, "end", None),
    "SET":              (4, 2, "next", None),       # counter(1000..1007) value
    "INC":              (5, 1, "next", None),
    "IF":               (6, 4, "cond", 3),          # counter op value skip
    "GSET":             (7, 2, "next", None),       # global 0..7, value
    "GINC":             (8, 1, "next", None),
    "GIF":              (9, 4, "cond", 3),
    "GRESET":           (10, 1, "next", None),      # -1 = all
    "GOTO_ACTION":      (11, 1, "jump", None),      # -1 = no-op
    "RESET_SIM":        (12, 1, "next", None),      # sim id (-1 = none)
    "RANDOM":           (13, 3, "next", None),      # low high counter
    "WALK":             (14, 0, "next", None),
    "IF_WALKING":       (15, 3, "cond", 2),
    "WAIT_WALK":        (16, 1, "yield", None),
    "APPEARANCE":       (17, 3, "next", None),      # sim appearance wait(0/1)
    "WAIT_APPEARANCE":  (18, 1, "yield", None),
    "MOTIVE":           (19, 3, "next", None),      # sim motive amount
    "ADD_EFFECT":       (20, 2, "next", None),
    "REMOVE_EFFECT":    (21, 2, "next", None),
    "ACCEPT_QUEST":     (22, 0, "accept", None),    # GameWorld.triggerSequence(actionTarget)
    "QUEST_EVENT":      (23, 2, "next", None),      # slot on(0/1), current step
    "QUEST_STEP":       (24, 1, "step", None),      # GameWorld.selectChoice(link)
    "RECRUIT":          (25, 1, "next", None),
    "IF_RECRUITED":     (26, 3, "cond", 2),
    "RELEASE_ALL":      (27, 0, "next", None),
    "SIM_WALK_TO":      (28, 2, "next", None),
    "IF_DISTANCE":      (29, 5, "cond", 4),         # a b op limit skip
    "CHANGE_LEVEL":     (30, 1, "end", None),       # GameWorld.startLevel(level)
    "IF_LEVEL":         (31, 3, "cond", 2),         # op value skip
    "IF_PROFESSION":    (32, 2, "cond", 1),
    "MONEY":            (33, 1, "next", None),
    "IF_MONEY":         (34, 2, "cond", 1),
    "GIVE_ITEM":        (35, 1, "next", None),
    "TAKE_ITEM":        (36, 1, "next", None),
    "MINIGAME":         (37, 2, "next", None),      # minigame 0..4, sim/object operand
    "MESSAGE":          (38, 2, "yield", None),     # title text, body text
    "QUOTE":            (39, 0, "next", None),      # GameWorld.showAlternateTip
    "LOOK_EDITOR":      (40, 0, "next", None),      # state 9 from play
    "TIP":              (41, 0, "next", None),      # GameWorld.showTip
    "MOVIE_SET":        (42, 2, "next", None),
    "MOVIE_REMOVE":     (43, 1, "next", None),
    "WAIT_RANDOM":      (44, 2, "yield", None),
    "WAIT_CAMERA":      (45, 0, "yield", None),
    "MOVE_CAMERA":      (46, 1, "next", None),
    "IF_READY":         (47, 3, "cond", 2),
    "IF_SELECTED":      (48, 3, "cond", 2),
    "QUEUE_ENABLE":     (49, 1, "next", None),
    "IF_QUEUE":         (50, 2, "cond", 1),
    "ORIENT":           (51, 2, "next", None),      # sim orientation (4 target's, 5 opposite)
    "KNOW_SIM":         (52, 1, "next", None),      # 1-based sim number
    "STOCKS":           (53, 1, "next", None),
    "RELEASE_STOCKS":   (54, 0, "next", None),      # one word: the op reads no operand
    "CALL":             (55, 1, "call", None),
    "IF_RANK_BELOW":    (56, 4, "cond", 3),         # skips when the rank IS below the limit
    "GAUGE":            (57, 2, "next", None),
    "ENERGY0":          (58, 1, "next", None),
    "ENERGY1":          (59, 1, "next", None),
    "IF_SOCIAL":        (60, 1, "cond", 0),
    "MAP_SELECTOR":     (61, 0, "end", None),
    "IF_LEVEL_OPEN":    (62, 3, "cond", 2),
    "TUTORIAL":         (63, 1, "next", None),
    "IF_TUTORIAL":      (64, 3, "cond", 2),
    "USER_INPUT":       (65, 1, "next", None),
    "MOVE_TO":          (66, 2, "next", None),
    "TURN":             (67, 2, "next", None),      # sim degrees (90/180/270)
    "IF_OCCUPIED":      (68, 3, "cond", 2),
    "SET_CAMERA":       (69, 1, "next", None),
    "FACE":             (70, 2, "next", None),
    "GET_TARGET":       (71, 1, "next", None),
    "GET_TARGET_ORI":   (72, 1, "next", None),
    "FACE_AWAY":        (73, 2, "next", None),
    "SET_SIM_LEVEL":    (74, 1, "next", None),      # sim, from this sim's profession
    # 76 only works in the hold script (-4): it is left out
    "CHECK_NEEDS":      (75, 2, "next", None),
    "SET_INTERACTABLE": (77, 2, "next", None),
    "IF_SIM_CMP":       (78, 4, "cond", 3),
    "SPECIAL_STATE":    (79, 2, "next", None),
    "IF_CANCELLED":     (80, 2, "cond", 1),
    "CANCEL_SIM":       (81, 1, "next", None),
    "IF_SPECIAL":       (82, 4, "cond", 3),
    "IF_MINIGAME":      (83, 3, "cond", 2),         # minigame (5 = any), value, skip
}
BY_CODE = dict((v[0], (k,) + v[1:]) for k, v in OPS.items())

# Operand words: comparison operators (ScriptPlayer.compareValues) and sim/object references
# (ScriptPlayer.resolveArgs).
NAMES = {
    ">": 0, ">=": 1, "<": 2, "<=": 3, "==": 4, "!=": 5,
    "self": 30,          # this sim
    "target": 32,        # the action's target as a sim (slot = target + objectCount)
    "target_obj": 33,    # the action's target as an object (slot = target & 0xfff)
}
for _i in range(8):
    NAMES["c%d" % _i] = 1000 + _i       # local counters


class SourceError(Exception):
    pass


def _strip(line):
    i = line.find("#")
    return (line[:i] if i >= 0 else line).strip()


def _number(token, where):
    if token in NAMES:
        return NAMES[token]
    try:
        return int(token, 0)
    except ValueError:
        raise SourceError("%s: not a number: %r" % (where, token))


def _short(value, where):
    if not -32768 <= value <= 65535:
        raise SourceError("%s: %d does not fit in 16 bits" % (where, value))
    return value - 65536 if value > 32767 else value


# ---------------------------------------------------------------- action scripts

def parse_scripts(path=SCRIPTS_SRC):
    """Returns {action: dict(label, flags, code, line, name)} from data/scripts.txt."""
    actions = {}
    current = None
    pending = []        # (line number, mnemonic, args) of the current action
    labels = {}

    def finish():
        if current is None:
            return
        code = []
        fixups = []
        for lineno, mnem, args in pending:
            where = "%s:%d" % (os.path.basename(path), lineno)
            if mnem not in OPS:
                raise SourceError("%s: unknown op %r" % (where, mnem))
            opcode, nargs, kind, skip_at = OPS[mnem]
            if len(args) != nargs:
                raise SourceError("%s: %s takes %d operand(s), got %d" % (where, mnem, nargs, len(args)))
            pc = len(code)
            code.append(opcode)
            for k, arg in enumerate(args):
                if arg.startswith("@"):
                    if k != skip_at:
                        raise SourceError("%s: only the skip operand may be a @label" % where)
                    fixups.append((len(code), arg[1:], pc + 1 + nargs, where))
                    code.append(0)
                else:
                    code.append(_short(_number(arg, where), where))
        for at, name, next_pc, where in fixups:
            if name not in labels:
                raise SourceError("%s: no label %r in action %d" % (where, name, current["id"]))
            code[at] = labels[name] - next_pc
        current["code"] = code
        actions[current["id"]] = current

    with open(path, encoding="utf-8") as f:
        for lineno, raw in enumerate(f, 1):
            line = _strip(raw)
            if not line:
                continue
            where = "%s:%d" % (os.path.basename(path), lineno)
            words = line.split()
            if words[0] == "action":
                finish()
                if len(words) != 6 or words[2] != "label" or words[4] != "flags":
                    raise SourceError("%s: expected 'action N label T flags F'" % where)
                n = _number(words[1], where)
                if not 0 <= n < ACTION_COUNT:
                    raise SourceError("%s: action %d out of 0..%d" % (where, n, ACTION_COUNT - 1))
                if n in actions:
                    raise SourceError("%s: action %d given twice" % (where, n))
                comment = raw[raw.find("#") + 1:].strip() if "#" in raw else ""
                current = {"id": n, "label": _short(_number(words[3], where), where),
                           "flags": _short(_number(words[5], where), where), "line": lineno,
                           "name": comment}
                pending = []
                labels = {}
            elif current is None:
                raise SourceError("%s: op outside an action block" % where)
            elif words[0].endswith(":") and len(words) == 1:
                name = words[0][:-1]
                if name in labels:
                    raise SourceError("%s: label %r given twice" % (where, name))
                labels[name] = sum(1 + OPS[m][1] if m in OPS else 0 for _, m, _ in pending)
            else:
                pending.append((lineno, words[0].upper(), words[1:]))
    finish()
    return actions


def layout(actions):
    """Returns (words, offsets): the 159 lists and where each starts (GameWorld.actionOffsets)."""
    words = []
    offsets = []
    for n in range(ACTION_COUNT):
        a = actions.get(n)
        offsets.append(len(words))
        if a is None:
            words += [0, 0, 0]
        else:
            words += [a["label"], a["flags"], len(a["code"])] + a["code"]
    if len(words) > 32767:
        raise SourceError("action scripts take %d words; actionOffsets is a short" % len(words))
    return words, offsets


def _body(words, offsets, n):
    start = offsets[n] + 3
    return start, start + words[offsets[n] + 2]


def verify_scripts(words, offsets):
    """Walks every path of every action the way ScriptPlayer.tick fetches and decodes it.
    Raises SourceError when an opcode is unknown (above 83 the interpreter spins), an op runs past
    its action, a skip lands inside an op or outside the action, a jump or call goes to a missing
    action, or a path can loop. Returns {action: set of actions it jumps to or calls}."""
    links = {}
    for n in range(ACTION_COUNT):
        start, end = _body(words, offsets, n)
        starts = set()
        pc = start
        # decode linearly first: every op boundary
        while pc < end:
            op = words[pc]
            if op not in BY_CODE:
                raise SourceError("action %d: word %d is opcode %d, which ScriptPlayer does not run"
                                  % (n, pc - start, op))
            size = 1 + BY_CODE[op][1]
            if pc + size > end:
                raise SourceError("action %d: op %s at %d runs past the end" % (n, BY_CODE[op][0], pc - start))
            starts.add(pc)
            pc += size
        links[n] = set()
        # every path: successors of each op; any cycle is refused (none of these scripts loop)
        state = {}

        def visit(pc):
            if pc == end:
                return
            if pc not in starts:
                raise SourceError("action %d: a path reaches word %d, which is not an op"
                                  % (n, pc - start))
            if state.get(pc) == 1:
                raise SourceError("action %d: a path loops at word %d" % (n, pc - start))
            if state.get(pc) == 2:
                return
            state[pc] = 1
            op = words[pc]
            name, nargs, kind, skip_at = BY_CODE[op]
            nxt = pc + 1 + nargs
            if kind in ("next", "yield", "accept"):
                visit(nxt)
            elif kind == "cond":
                visit(nxt)
                visit(nxt + words[pc + 1 + skip_at])
            elif kind in ("jump", "call"):
                target = words[pc + 1]
                if target == -1:
                    visit(nxt)
                else:
                    if not 0 <= target < ACTION_COUNT:
                        raise SourceError("action %d: %s %d is no action" % (n, name, target))
                    links[n].add(target)
                    if kind == "call":
                        visit(nxt)
            elif kind == "step":
                # selectChoice starts the link's action on GameWorld.defaultUnit, which is the
                # runner of the handlers holding this op: its code is replaced (the link targets
                # are checked with the quests). Should the runner have been idle, the pc of the
                # new code also moves on 2 words (see verify_quests).
                pass
            # "end": finished
            state[pc] = 2

        visit(start)
    # jumps and calls between actions must not form a cycle either
    done = set()

    def chain(n, seen):
        if n in seen:
            raise SourceError("actions jump or call in a circle: %s" % " -> ".join(map(str, seen + [n])))
        if n in done:
            return
        for m in links[n]:
            chain(m, seen + [n])
        done.add(n)

    for n in range(ACTION_COUNT):
        chain(n, [])
    return links


def build_scripts(path=SCRIPTS_SRC):
    """The exact bytes of file 27937."""
    actions = parse_scripts(path)
    words, offsets = layout(actions)
    verify_scripts(words, offsets)
    return struct.pack(">%dh" % len(words), *words)


# ---------------------------------------------------------------- quests

def parse_quests(path=QUESTS_SRC):
    """Returns a list of MAP_COUNT quest dicts (None where the source has none)."""
    quests = [None] * MAP_COUNT
    q = None
    step = None
    with open(path, encoding="utf-8") as f:
        for lineno, raw in enumerate(f, 1):
            line = _strip(raw)
            if not line:
                continue
            where = "%s:%d" % (os.path.basename(path), lineno)
            w = line.split()
            key = w[0]
            nums = lambda ts: [_short(_number(t, where), where) for t in ts]
            if key == "quest":
                n = _number(w[1], where)
                if not 0 <= n < MAP_COUNT or quests[n] is not None:
                    raise SourceError("%s: quest %d out of range or given twice" % (where, n))
                q = quests[n] = {"giver": None, "start": None, "label": 0, "name": 0,
                                 "intro": None, "needs": [0, 0], "steps": [], "line": where}
                step = None
            elif q is None:
                raise SourceError("%s: %r outside a quest block" % (where, key))
            elif key in ("giver", "start", "label", "name"):
                q[key] = nums(w[1:2])[0]
            elif key == "intro":
                q["intro"] = nums(w[1:])
            elif key == "needs":
                vals = [_number(t, where) & 0xffffffff for t in w[1:3]]
                if len(vals) != 2:
                    raise SourceError("%s: needs FLAGS_A FLAGS_B" % where)
                q["needs"] = vals
            elif key == "step":
                step = {"title": None, "slots": [], "links": [], "spawn": [], "line": where}
                q["steps"].append(step)
            elif step is None:
                raise SourceError("%s: %r outside a step" % (where, key))
            elif key == "title":
                step["title"] = nums(w[1:])
            elif key == "slot":
                # slot on|off KIND params... -> HANDLER
                if len(w) < 5 or w[1] not in ("on", "off") or w[-2] != "->":
                    raise SourceError("%s: slot on|off KIND PARAMS -> HANDLER" % where)
                kinds = {"action": (0, 4), "minigame": (1, 3), "rank": (2, 3)}
                if w[2] in kinds:
                    stype, nparams = kinds[w[2]]
                    params = nums(w[3:-2])
                else:
                    stype = _number(w[2], where)
                    nparams = 4 if stype == 0 else 3 if stype in (1, 2) else 0
                    params = nums(w[3:-2])
                if len(params) != nparams:
                    raise SourceError("%s: slot type %d takes %d params" % (where, stype, nparams))
                step["slots"].append({"on": w[1] == "on", "type": stype, "params": params,
                                      "handler": nums(w[-1:])[0]})
            elif key == "link":
                # link ACTION [done] page TEXT [ARGS...]
                rest = w[1:]
                target = nums(rest[:1])[0]
                rest = rest[1:]
                done = False
                if rest and rest[0] == "done":
                    done = True
                    rest = rest[1:]
                if not rest or rest[0] != "page" or len(rest) < 2:
                    raise SourceError("%s: link ACTION [done] page TEXT [ARGS]" % where)
                step["links"].append({"target": target, "done": done, "page": nums(rest[1:])})
            elif key == "spawn":
                step["spawn"] = nums(w[1:])
            else:
                raise SourceError("%s: unknown key %r" % (where, key))
    return quests


# A group the source does not give is never offered: its flagsA bit k = its own index asks for
# itself to be done first, which cannot happen, so refreshOptions never lists it. (The flagsB bits
# 0x6000000 would read energyLevels, which a loaded save may leave empty.)


def verify_quests(quests, actions):
    def action_ok(n, what, where):
        if not 0 <= n < ACTION_COUNT or n not in actions or not actions[n]["code"]:
            raise SourceError("%s: %s %d is not an action with code in data/scripts.txt" % (where, what, n))

    for i, q in enumerate(quests):
        if q is None:
            continue
        where = q["line"]
        if q["giver"] is None or q["start"] is None or q["intro"] is None:
            raise SourceError("%s: quest %d needs giver, start and intro" % (where, i))
        if not q["steps"]:
            raise SourceError("%s: quest %d has no step (accepting it would fail)" % (where, i))
        if len(q["steps"]) > 127:
            raise SourceError("%s: too many steps" % where)
        action_ok(q["start"], "start", where)
        for j, s in enumerate(q["steps"]):
            where = s["line"]
            if s["title"] is None:
                raise SourceError("%s: step %d has no title" % (where, j))
            if not s["links"]:
                raise SourceError("%s: step %d has no link (QUEST_STEP needs one)" % (where, j))
            if s["links"] and j == len(q["steps"]) - 1 and any(l["done"] for l in s["links"]):
                # selectChoice writes chosenLinks[group][step + 1] for a done link
                raise SourceError("%s: a done link on the last step writes past chosenLinks" % where)
            for slot in s["slots"]:
                if slot["handler"] != -1:
                    action_ok(slot["handler"], "handler", where)
                    code = actions[slot["handler"]]["code"]
                if slot["type"] == 0:
                    act = slot["params"][0]
                    action_ok(act, "slot action", where)
                    if not actions[act]["flags"] & 1:
                        raise SourceError("%s: slot action %d lacks flag 1, so it is never offered" % (where, act))
            for link in s["links"]:
                action_ok(link["target"], "link target", where)
                code = actions[link["target"]]["code"]
                # QUEST_STEP skips 2 words of the new code when the runner was idle: the target
                # starts with a 2-word op (GOTO_ACTION -1 is a no-op) so either way is whole ops.
                if len(code) < 2 or 1 + BY_CODE[code[0]][1] != 2:
                    raise SourceError("%s: link target %d must start with a 2-word op (GOTO_ACTION -1)"
                                      % (where, link["target"]))
        for s in q["steps"]:
            for slot in s["slots"]:
                h = slot["handler"]
                if h != -1:
                    code = actions[h]["code"]
                    for pc, op in _ops(code):
                        if op == OPS["QUEST_STEP"][0] and not 0 <= code[pc + 1] < len(s["links"]):
                            raise SourceError("%s: handler %d picks link %d, step has %d"
                                              % (s["line"], h, code[pc + 1], len(s["links"])))


def _ops(code):
    pc = 0
    while pc < len(code):
        yield pc, code[pc]
        pc += 1 + BY_CODE[code[pc]][1]


def quest_words(quests):
    """Returns the file as ('h', value) / ('i', value) pieces in order."""
    out = []
    h = lambda *vs: out.extend(("h", v) for v in vs)
    for i, q in enumerate(quests):
        if q is None:
            h(0, 0, 0, 0, 0, 0, 0)
            out.append(("I", 1 << i))
            out.append(("I", 0))
            continue
        intro = q["intro"]
        h(q["giver"], q["start"], len(q["steps"]), q["label"], len(intro) - 1, q["name"], *intro)
        out.append(("I", q["needs"][0]))
        out.append(("I", q["needs"][1]))
        for s in q["steps"]:
            h(len(s["title"]) - 1, *s["title"])
            h(len(s["slots"]))
            for slot in s["slots"]:
                h(1 if slot["on"] else 0, slot["type"], *slot["params"])
                h(slot["handler"])
            h(len(s["links"]))
            for link in s["links"]:
                h(link["target"], 1 if link["done"] else 0, len(link["page"]) - 1, *link["page"])
            h(len(s["spawn"]), *s["spawn"])
    return out


def build_quests(path=QUESTS_SRC, scripts_path=SCRIPTS_SRC):
    """The exact bytes of file 27405."""
    quests = parse_quests(path)
    verify_quests(quests, parse_scripts(scripts_path))
    data = bytearray()
    for kind, v in quest_words(quests):
        data += struct.pack(">h", v) if kind == "h" else struct.pack(">I", v)
    return bytes(data)


def main(argv):
    actions = parse_scripts()
    words, offsets = layout(actions)
    links = verify_scripts(words, offsets)
    for n in LEVEL_SCRIPTS:
        if n not in actions:
            print("note: level script %d is empty" % n)
    quests = parse_quests()
    verify_quests(quests, actions)
    sdata = build_scripts()
    qdata = build_quests()
    print("file 27937: %d bytes, %d actions with code" % (len(sdata), sum(1 for a in actions.values() if a["code"])))
    for n in sorted(actions):
        a = actions[n]
        line = "  %3d  label %4d  flags %4d  %2d words  %s" % (n, a["label"], a["flags"], len(a["code"]), a["name"])
        print(line)
        if "--dump" in argv:
            print("        " + " ".join(str(x) for x in a["code"]))
    print("file 27405: %d bytes, quests %s" % (len(qdata), [i for i, q in enumerate(quests) if q]))
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except SourceError as e:
        sys.stderr.write("error: %s\n" % e)
        sys.exit(1)
