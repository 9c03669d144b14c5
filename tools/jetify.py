#!/usr/bin/env python3
"""Build step: rewrites the support-library names in the class files of a pre-AndroidX AAR
(sectioned-recyclerview 0.5.0) to their AndroidX names, as Android's build does when it jetifies.
Usage: jetify.py <classes dir>"""
import os, struct, sys

MAP = [(b"android/support/v7/widget/", b"androidx/recyclerview/widget/"),
       (b"android/support/annotation/", b"androidx/annotation/"),
       (b"android/support/v4/util/", b"androidx/collection/")]

def rewrite(data):
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in MAP:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[pos:pos + size]
            pos += size
            if tag in (5, 6):
                i += 1
        i += 1
    return bytes(out + data[pos:])

for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if name.endswith(".class"):
            path = os.path.join(root, name)
            with open(path, "rb") as f:
                data = f.read()
            with open(path, "wb") as f:
                f.write(rewrite(data))
