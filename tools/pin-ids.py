#!/usr/bin/env python3
"""Gives the resources that aapt built the type ids of the committed R.java.

aapt 29 always makes attr the first type (0x7f01), so public.xml cannot pin drawable there as
R.java does. Entry ids follow the files' order (strings.xml is sorted), so only the type ids
differ: this renumbers them in resources.arsc and in the compiled XML files' references, after
checking every name against R.java.
usage: pin-ids.py AAPT_R.java COMMITTED_R.java RESOURCES.ap_
"""
import re
import struct
import sys
import zipfile


def ids(path):
    found, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        kind = m.group(1) if m else kind
        for name, value in re.findall(r"int (\w+) ?= ?(0x[0-9a-f]+)", line):
            found[(kind, name)] = int(value, 16)
    return found


built, wanted = ids(sys.argv[1]), ids(sys.argv[2])
if set(built) != set(wanted):
    sys.exit("pin-ids: resources differ from R.java: %s" % sorted(set(built) ^ set(wanted)))
types = {}
for key, value in built.items():
    if value & 0xFFFF != wanted[key] & 0xFFFF or types.get(value >> 16, wanted[key] >> 16) != wanted[key] >> 16:
        sys.exit("pin-ids: %s/%s cannot keep 0x%08x" % (key + (wanted[key],)))
    types[value >> 16 & 0xFF] = wanted[key] >> 16 & 0xFF
free = sorted(set(range(1, 256)) - set(types.values()))
for old in range(1, 256):  # types without entries in R.java (attr) take the free ids
    if old not in types:
        types[old] = free.pop(0)


def xml(data):
    """Remaps the references (Res_value size 8, type 1) to this package in a compiled XML file."""
    out = bytearray(data)
    for m in re.finditer(rb"\x08\x00\x00\x01(?=...\x7f)", data, re.S):
        out[m.end() + 2] = types[out[m.end() + 2]]
    return bytes(out)


def arsc(data):
    out = bytearray(xml(data))
    pos = 12 + struct.unpack_from("<I", out, 12 + 4)[0]  # after the header and the value strings
    package, size = pos, struct.unpack_from("<I", out, pos + 4)[0]
    pool = package + struct.unpack_from("<I", out, package + 268)[0]
    count = struct.unpack_from("<I", out, pool + 8)[0]
    offsets = struct.unpack_from("<%dI" % count, out, pool + 28)
    order = sorted(range(count), key=lambda i: types[i + 1])
    struct.pack_into("<%dI" % count, out, pool + 28, *[offsets[i] for i in order])
    pos = package + struct.unpack_from("<H", out, package + 2)[0]
    while pos < package + size:
        kind, _, length = struct.unpack_from("<HHI", out, pos)
        if kind in (0x0201, 0x0202):  # type, type spec
            out[pos + 8] = types[out[pos + 8]]
        pos += length
    return bytes(out)


with zipfile.ZipFile(sys.argv[3]) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
with zipfile.ZipFile(sys.argv[3], "w") as z:
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = arsc(data)
        elif info.filename.endswith(".xml"):
            data = xml(data)
        z.writestr(info, data)
