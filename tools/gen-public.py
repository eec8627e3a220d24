#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from R.java, so that aapt gives every
resource in res/ the id that the first commit's R.java holds. Run after adding resources:
python3 tools/gen-public.py"""
import os, re
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/brilarix/jahl/R.java'), encoding='utf-8').read()
ids, cls = {}, None
for line in rjava.splitlines():
    m = re.search(r'static final class (\w+)', line)
    if m:
        cls = m.group(1)
        continue
    m = re.search(r'final\s+int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
    if m and cls != 'styleable':
        ids.setdefault(cls, {})[m.group(1)] = m.group(2)
defined, used_ids = {}, set()
for d in sorted(os.listdir(res)):
    typ = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        text = open(os.path.join(res, d, f), encoding='utf-8', errors='ignore').read()
        used_ids |= set(re.findall(r'@\+?id/(\w+)', text))
        if typ != 'values':
            defined.setdefault(typ, set()).add(f.split('.')[0])
            continue
        if f in ('public.xml', 'ids.xml'):
            continue
        for tag, name in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|bool|integer|attr|item|plurals)\b[^>]*\bname="([\w.]+)"', text):
            t = {'string-array': 'array', 'integer-array': 'array', 'plurals': 'plurals'}.get(tag, tag)
            if tag == 'item':
                m = re.search(r'<item\s+type="(\w+)"\s+name="%s"' % re.escape(name), text)
                if not m:
                    continue
                t = m.group(1)
            defined.setdefault(t, set()).add(name.replace('.', '_') if t == 'style' else name)
ids_xml = [n for n in sorted(used_ids) if n in ids.get('id', {})]
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in ids_xml)
    out.write('</resources>\n')
defined.setdefault('id', set()).update(ids_xml)
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t in sorted(defined):
        for n in sorted(defined[t]):
            if n in ids.get(t, {}):
                name = n
                if t == 'style':
                    name = next((s for s in re.findall(r'name="([\w.]+)"', open(os.path.join(res, 'values/styles.xml'), encoding='utf-8').read()) if s.replace('.', '_') == n), n)
                out.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, name, ids[t][n]))
    out.write('</resources>\n')
