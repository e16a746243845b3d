#!/usr/bin/env python3
"""Developer tool (not part of the build): writes the resources and resource-holder classes that the sources name.

Scans every file of src/main/java for `R.<type>.<name>` of the app's R and for `<Holder>.<field>` of the
resource holders (StringRes, DimenRes, ResourceIds, …; StringResIds, LayoutIds, … with numeric ids).
It writes only what is missing, never over a resource or field that already stands:
  - src/main/res/values/gen_*.xml (strings from the name, dimens, colours, bools, ids, …), public.xml pins for
    the numeric holders, placeholder drawables (a solid shape each), layouts with the views that the files
    that use them look up, menus, anims;
  - the missing holder classes (small Java classes whose fields take the R values of the same names) and the
    missing fields of existing holders.
Run it from the project root after `mvn compile` has unpacked the libraries once (it reads their R.txt to
skip names the libraries already give): python3 build/resgen.py
"""
import os, re, struct, sys, zlib, hashlib
from collections import defaultdict, Counter

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RES = os.path.join(ROOT, 'src', 'main', 'res')
AARS = os.path.join(ROOT, 'android-libs', 'target', 'aar')
APP_R_PACKAGES = {'com.miberen.mapapp', 'res', 'app', 'app.res', 'shared', 'lib', 'overlays', 'common', 'exporter',
                  'routing', 'com.miberen.denmark'}
TYPE_BYTES = {0x03: 'array', 0x05: 'color', 0x06: 'string', 0x07: 'dimen', 0x08: 'drawable', 0x09: 'id',
              0x0c: 'layout', 0x16: 'style'}
FILE_TYPES = {'layout', 'drawable', 'anim', 'menu', 'xml', 'raw', 'mipmap'}
R_TYPES = 'string|id|layout|drawable|xml|color|dimen|bool|raw|menu|style|attr|array|plurals|integer|anim|styleable|mipmap'

# call-site patterns (text just before the reference) -> resource type
CONTEXT = [
    (r'getQuantityString\(\s*$|getQuantityText\(\s*$', 'plurals'),
    (r'getStringArray\(\s*$|getTextArray\(\s*$', 'array'),
    (r'getIntArray\(\s*$|obtainTypedArray\(\s*$', 'array'),
    (r'getDimension\w*\(\s*$|dimen\w*\(\s*$', 'dimen'),
    (r'getColor\w*\(\s*$|getColor\(\s*\w+\s*,\s*$|color\w*\(\s*$', 'color'),
    (r'getBoolean\(\s*$', 'bool'),
    (r'getInteger\(\s*$', 'integer'),
    (r'getDrawable\(\s*$|getDrawable\(\s*\w+\s*,\s*$|setImageResource\(\s*$|setIcon\(\s*$|setBackgroundResource\(\s*$|'
     r'decodeResource\(\s*\w+\s*,\s*$|setSmallIcon\(\s*$|setCompoundDrawablesWithIntrinsicBounds\(.*$', 'drawable'),
    (r'findViewById\w*(<[\w.?]+>)?\(\s*$|requireViewById\w*(<[\w.?]+>)?\(\s*$|\.id\s*==\s*$|findItem\(\s*$|'
     r'itemId\s*==\s*$', 'id'),
    (r'inflate\(\s*$|setContentView\(\s*$|ViewStub.*layoutResource\s*=\s*$', 'layout'),
    (r'loadAnimation\(\s*\w+\s*,\s*$|setCustomAnimations\(.*$|overridePendingTransition\(.*$', 'anim'),
    (r'openRawResource\(\s*$', 'raw'),
    (r'PreferencesFromResource\(\s*$|setDefaultValues\(\s*\w+\s*,\s*$', 'xml'),
    (r'setTheme\(\s*$|ContextThemeWrapper\(\s*\w+\s*,\s*$|setStyle\(.*$', 'style'),
    (r'getString\(\s*$|getText\(\s*$|setText\(\s*$|setTitle\(\s*$|setMessage\(\s*$|makeText\(\s*\w+\s*,\s*$|'
     r'Button\(\s*$|setHint\(\s*$|setSubtitle\(\s*$|setContentDescription\(\s*$|setLabel\(\s*$', 'string'),
]
HOLDER_DEFAULTS = [('Plural', 'plurals'), ('Styleable', 'styleable'), ('String', 'string'), ('Dimen', 'dimen'),
                   ('TextSize', 'dimen'), ('Color', 'color'), ('Drawable', 'drawable'), ('Icon', 'drawable'),
                   ('Anim', 'anim'), ('Bool', 'bool'), ('Layout', 'layout'), ('Theme', 'style'), ('Style', 'style'),
                   ('Int', 'integer'), ('ViewIds', 'id'), ('IdRes', 'id'), ('ResourceIds', 'id')]
HOLDER_RE = re.compile(r'^(?=[A-Z])\w*(Res|Ids|Strings|Dimens|Drawables|Resources|Styleable|StringRes|Theme|Colors)$')


def snake(name):
    s = re.sub(r'(?<=[a-z0-9])([A-Z])', r'_\1', name).lower()
    return re.sub(r'[^a-z0-9_]', '_', s)


def words(name):
    w = re.sub(r'(?<=[a-z0-9])([A-Z])', r' \1', name).replace('_', ' ').strip()
    if len(name) <= 2 or not re.search(r'[a-z]{2}', name) and ' ' not in w:
        return name
    w = w.lower()
    return w[:1].upper() + w[1:]


def xml_escape(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace("'", "\\'").replace('"', '\\"')


class Source:
    def __init__(self, path):
        self.path = path
        self.rel = os.path.relpath(path, SRC)
        self.text = open(path, encoding='utf-8', errors='replace').read()
        m = re.search(r'^\s*package\s+([\w.]+)', self.text, re.M)
        self.package = m.group(1) if m else ''
        self.imports = {}
        for m in re.finditer(r'^\s*import\s+([\w.]+)(?:\s+as\s+(\w+))?\s*;?\s*$', self.text, re.M):
            fqn, alias = m.group(1), m.group(2)
            self.imports[alias or fqn.rsplit('.', 1)[-1]] = fqn


def load_sources():
    out = []
    for d, _, files in os.walk(SRC):
        for f in files:
            if f.endswith('.kt') or f.endswith('.java'):
                source = Source(os.path.join(d, f))
                if '(written by build/resgen.py)' not in source.text:  # those are written anew
                    out.append(source)
    return out


def defined_classes(sources):
    names = {}
    for s in sources:
        for m in re.finditer(r'^\s*(?:public\s+|internal\s+|private\s+)?(?:abstract\s+|open\s+|final\s+|data\s+|sealed\s+|enum\s+)*'
                             r'(?:class|interface|object)\s+(\w+)', s.text, re.M):
            names.setdefault(m.group(1), s.package + '.' + m.group(1))
    return names


def linked_names():
    """(type -> names) that the AAR libraries give, from their R.txt files."""
    have = defaultdict(set)
    if os.path.isdir(AARS):
        for name in os.listdir(AARS):
            r_txt = os.path.join(AARS, name, 'R.txt')
            if os.path.isfile(r_txt):
                for line in open(r_txt, encoding='utf-8'):
                    parts = line.split()
                    if len(parts) >= 3:
                        have[parts[1]].add(parts[2])
    return have


def res_names():
    """(type, name) of the resources that src/main/res already holds, outside the generated files."""
    have = set()
    if not os.path.isdir(RES):
        return have
    for folder in os.listdir(RES):
        base = folder.split('-')[0]
        for f in os.listdir(os.path.join(RES, folder)):
            p = os.path.join(RES, folder, f)
            if base == 'values':
                if f.startswith('gen_') or f == 'public.xml' or folder != 'values':   # qualified values only override
                    continue
                text = open(p, encoding='utf-8').read()
                for m in re.finditer(r'<(string|dimen|color|bool|integer|plurals|string-array|integer-array|array|style|'
                                     r'attr|declare-styleable|item)\b([^>]*)>', text):
                    tag, attrs = m.group(1), m.group(2)
                    n = re.search(r'name="([^"]+)"', attrs)
                    if not n:
                        continue
                    t = re.search(r'type="([^"]+)"', attrs)
                    kind = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                    if tag == 'item':
                        if not t:
                            continue
                        kind = t.group(1)
                    have.add((kind, n.group(1).replace('.', '_')))
            elif not f.startswith('gen_'):
                have.add((base, f.split('.')[0]))
    return have


def call_args(text, start):
    """Number of arguments after position start (just after the reference), if a call continues there."""
    i, depth, n = start, 0, 0
    while i < len(text) and text[i] in ' \t':
        i += 1
    if i >= len(text) or text[i] != ',':
        return 0
    n = 1
    while i < len(text):
        c = text[i]
        if c in '([{':
            depth += 1
        elif c in ')]}':
            if depth == 0:
                return n
            depth -= 1
        elif c == ',' and depth == 0 and i != start:
            n += 1 if text[i - 1] != '(' else 0
        i += 1
    return n


def context_type(text, pos):
    before = text[max(0, pos - 120):pos]
    before = before.split('\n')[-1] if '\n' in before[-60:] else before
    for pat, t in CONTEXT:
        if re.search(pat, before):
            return t
    return None


def view_type(source, start, end):
    text = source.text
    after = text[end:end + 80]
    before = text[max(0, start - 100):start]
    m = re.search(r'findViewById\w*<([\w.]+)\??>\(\s*$', before) or re.search(r'\(\s*\(?([A-Z][\w.]*)\)\s*\w*\.?findViewById\(\s*$', before)
    if not m:
        m = re.match(r'\)\s*as\??\s+([A-Z][\w.]*)', after)
    if not m:
        m = re.search(r'(?:val|var)\s+\w+\s*:\s*([A-Z][\w.]*)\??\s*=\s*[\w.()]*findViewById\w*\(\s*$', before)
    if not m:
        m = re.search(r'\b([A-Z][\w.]*)\s+\w+\s*=\s*(?:\(\w+\)\s*)?[\w.()]*findViewById\(\s*$', before)
    if not m:
        a = re.search(r'(\w+)\s*=\s*[\w.()?!]*findViewById\w*\(\s*$', before)
        if a:
            m = re.search(r'(?:val|var)\s+' + a.group(1) + r'\s*:\s*([A-Z][\w.]*)', text)
    if not m and re.search(r'\.(add|replace)\(\s*$', before):
        return 'FrameLayout'
    return m.group(1) if m else None


WIDGETS = {'View': 'View', 'TextView': 'TextView', 'Button': 'Button', 'ImageView': 'ImageView',
           'ImageButton': 'ImageButton', 'EditText': 'EditText', 'CheckBox': 'CheckBox', 'Switch': 'Switch',
           'ProgressBar': 'ProgressBar', 'SeekBar': 'SeekBar', 'Spinner': 'Spinner', 'ListView': 'ListView',
           'LinearLayout': 'LinearLayout', 'FrameLayout': 'FrameLayout', 'RelativeLayout': 'RelativeLayout',
           'ScrollView': 'ScrollView', 'RadioButton': 'RadioButton', 'RadioGroup': 'RadioGroup',
           'ViewGroup': 'FrameLayout', 'ToggleButton': 'ToggleButton', 'CompoundButton': 'CheckBox',
           'WebView': 'WebView', 'GridView': 'GridView', 'ViewStub': 'ViewStub', 'AutoCompleteTextView': 'AutoCompleteTextView',
           'CheckedTextView': 'CheckedTextView', 'HorizontalScrollView': 'HorizontalScrollView', 'TableLayout': 'TableLayout',
           'ViewFlipper': 'ViewFlipper', 'NumberPicker': 'NumberPicker', 'DatePicker': 'DatePicker', 'TimePicker': 'TimePicker',
           'ExpandableListView': 'ExpandableListView', 'SearchView': 'SearchView', 'ViewSwitcher': 'ViewSwitcher',
           'ImageSwitcher': 'ImageSwitcher', 'Chronometer': 'Chronometer', 'RatingBar': 'RatingBar', 'Toolbar': 'Toolbar'}


def widget_tag(source, classes, name):
    if not name:
        return 'View'
    short = name.rsplit('.', 1)[-1]
    if short.endswith('Fragment'):
        return 'FrameLayout'
    if '.' in name:
        return name
    fqn = source.imports.get(short)
    if fqn:
        if fqn.startswith('android.widget.') or fqn.startswith('android.view.') or fqn.startswith('android.webkit.'):
            return WIDGETS.get(short, short if fqn.startswith('android.widget.') else 'View')
        return fqn
    if short in WIDGETS:
        return WIDGETS[short]
    if short in classes:
        return classes[short]
    return 'View'


def png(path, rgb, shape):
    """A small solid placeholder: a filled circle or rounded square on transparent ground."""
    size = 48
    rows = []
    for y in range(size):
        row = bytearray([0])
        for x in range(size):
            dx, dy = x - size / 2 + .5, y - size / 2 + .5
            inside = dx * dx + dy * dy <= (size / 2 - 2) ** 2 if shape == 'circle' else (abs(dx) < size / 2 - 3 and abs(dy) < size / 2 - 3)
            row += bytes(rgb + (255,)) if inside else b'\0\0\0\0'
        rows.append(bytes(row))
    raw = zlib.compress(b''.join(rows), 9)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) + chunk(b'IDAT', raw) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)


def colour(name):
    n = name.lower()
    if 'transparent' in n:
        return '#00000000'
    if 'background' in n or n.endswith('bg') or 'light' in n or 'white' in n:
        return '#FFF5F5F5'
    if 'text' in n or 'dark' in n or 'black' in n:
        return '#FF212121'
    for key, value in (('red', '#FFD32F2F'), ('green', '#FF388E3C'), ('blue', '#FF1976D2'), ('orange', '#FFF57C00'),
                       ('yellow', '#FFFBC02D'), ('grey', '#FF9E9E9E'), ('gray', '#FF9E9E9E'), ('accent', '#FFFF6F00'),
                       ('primary', '#FF3F51B5')):
        if key in n:
            return value
    h = hashlib.md5(name.encode()).digest()
    return '#FF%02X%02X%02X' % (64 + h[0] % 160, 64 + h[1] % 160, 64 + h[2] % 160)


def dimen(name):
    n = name.lower()
    if 'text' in n or 'font' in n:
        return '14sp'
    if 'width' in n and ('line' in n or 'stroke' in n) or 'stroke' in n or 'line' in n:
        return '2dp'
    if 'radius' in n:
        return '4dp'
    if 'height' in n or 'size' in n:
        return '48dp' if 'icon' not in n else '24dp'
    if 'width' in n:
        return '240dp'
    return '8dp'


def main():
    sources = load_sources()
    classes = defined_classes(sources)
    linked = linked_names()
    have = res_names()
    numeric = {}   # holder fqn -> {field: value}
    holder_files = {}
    for s in sources:
        cls = os.path.basename(s.path).split('.')[0]
        if s.path.endswith('.java') and HOLDER_RE.match(cls):
            fields = dict((m.group(1), int(m.group(2))) for m in re.finditer(r'static\s+(?:public\s+)?(?:final\s+)?int\s+(\w+)\s*=\s*(\d{9,10})\s*;', s.text))
            if fields or 'static' in s.text:
                numeric[s.package + '.' + cls] = fields
                holder_files[s.package + '.' + cls] = s
    refs = defaultdict(lambda: {'types': Counter(), 'args': 0, 'files': set(), 'views': Counter()})
    holder_refs = defaultdict(set)   # holder fqn -> fields
    uses = []   # (source, pos, key) for layout/menu assignment
    def holder_ref(s, m, fqn, h, field):
        """Counts one use of holder field fqn.field at match m of source s, with what its call site tells."""
        holder_refs[fqn].add(field)
        key = ('?', fqn, field)
        r = refs[key]
        ct = context_type(s.text, m.start())
        if h.startswith('Styleable') or h.endswith('Styleable') or h == 'StyleableRes':
            ct = 'styleable'
            # a field read as a TypedArray index is the index of its attr in the array obtained above it
            if '_' not in field and re.search(r'\.(?:hasValue|get\w+)\(\s*$', s.text[max(0, m.start() - 80):m.start()]):
                obt = re.findall(r'obtainStyledAttributes\([^;\n]*?\b\w+\.(\w+)\s*[,)]', s.text[:m.start()])
                if obt:
                    r['index_of'] = obt[-1]
        if ct:
            r['types'][ct] += 3
        r['files'].add(s)
        r['args'] = max(r['args'], call_args(s.text, m.end()))
        vt = view_type(s, m.start(), m.end())
        if vt:
            r['views'][widget_tag(s, classes, vt)] += 1
            r['types']['id'] += 3
        uses.append((s, m.start(), key))

    r_ref = re.compile(r'(?<![\w.])((?:[a-z]\w*\.)*)?(R|\w+R)\.(' + R_TYPES + r')\.(\w+)')
    for s in sources:
        for m in r_ref.finditer(s.text):
            qual, rname, t, name = (m.group(1) or '').rstrip('.'), m.group(2), m.group(3), m.group(4)
            if rname == 'R':
                if qual:
                    if qual not in APP_R_PACKAGES:
                        continue
                else:
                    imp = s.imports.get('R')
                    if imp and imp.rsplit('.', 1)[0] not in APP_R_PACKAGES:
                        continue
                    if not imp and s.package not in APP_R_PACKAGES:
                        pass
            else:
                imp = s.imports.get(rname)
                if not imp or imp.rsplit('.', 1)[0] not in APP_R_PACKAGES:
                    continue
            key = (t, name)
            r = refs[key]
            r['types'][t] += 10
            r['files'].add(s)
            r['args'] = max(r['args'], call_args(s.text, m.end()))
            if t == 'id':
                vt = view_type(s, m.start(), m.end())
                if vt:
                    r['views'][widget_tag(s, classes, vt)] += 1
            uses.append((s, m.start(), key))
        holders = [n for n in set(re.findall(r'\b([A-Z]\w+)\.\w+', s.text)) if HOLDER_RE.match(n)]
        for h in holders:
            fqn = s.imports.get(h) or (s.package + '.' + h)
            if fqn.startswith('androidx.') or fqn.startswith('android.'):
                continue
            if h in classes and classes[h] != fqn and fqn not in numeric and not s.imports.get(h):
                fqn = classes[h]
            if fqn in classes.values() and fqn not in numeric:
                continue  # a real class, not a holder
            for m in re.finditer(r'(?<![\w.])' + h + r'\.(\w+)\b(?!\s*\()', s.text):
                field = m.group(1)
                if field in ('class', 'Companion', 'INSTANCE'):
                    continue
                holder_ref(s, m, fqn, h, field)
        # holder fields named with their package (res.DimenRes.x), each under the holder its qualifier names
        for m in re.finditer(r'(?<![\w.])((?:[a-z]\w*\.)+)([A-Z]\w+)\.(\w+)\b(?!\s*\()', s.text):
            qual, h, field = m.group(1).rstrip('.'), m.group(2), m.group(3)
            if not HOLDER_RE.match(h) or qual.startswith('android') or field in ('class', 'Companion', 'INSTANCE'):
                continue
            fqn = qual + '.' + h
            if fqn in classes.values() and fqn not in numeric:
                continue
            holder_ref(s, m, fqn, h, field)
    # resolve holder references to resources
    resources = {}   # (type, name) -> info
    fields_out = defaultdict(dict)   # holder fqn -> field -> (type, name) or None (numeric, pinned)
    pins = {}
    for key, r in list(refs.items()):
        if key[0] != '?':
            resources.setdefault(key, r)
            continue
        _, fqn, field = key
        h = fqn.rsplit('.', 1)[-1]
        value = numeric.get(fqn, {}).get(field)
        if value is not None:
            t = TYPE_BYTES.get((value >> 16) & 0xff)
            if not t:
                t = r['types'].most_common(1)[0][0] if r['types'] else None
            if not t:
                continue
            name = field if t not in FILE_TYPES else snake(field)
            pins[(t, name)] = value
            resources.setdefault((t, name), r)
            continue
        t = None
        if r['types']:
            t = r['types'].most_common(1)[0][0]
        if not t:
            for part, dt in HOLDER_DEFAULTS:
                if part in h:
                    t = dt
                    break
        t = t or 'string'
        if t == 'styleable':
            name = field if not r.get('index_of') else r['index_of'] + '_' + field
        else:
            name = field if t not in FILE_TYPES else snake(field)
        fields_out[fqn][field] = (t, name)
        info = resources.setdefault((t, name), r)
        if info is not r:
            info['files'] |= r['files']
            info['args'] = max(info['args'], r['args'])
            info['views'] += r['views']
    # layout contents: ids used in the files of a layout, nearest layout reference above the id use
    layout_ids = defaultdict(set)
    menu_ids = defaultdict(set)
    by_file = defaultdict(list)
    for s, pos, key in uses:
        by_file[s.path].append((pos, key))
    def resolved(key):
        if key[0] != '?':
            return key
        return fields_out.get(key[1], {}).get(key[2]) or next(((t, n) for (t, n), v in pins.items()
                                                               if numeric.get(key[1], {}).get(key[2]) == v), None)
    for path, items in by_file.items():
        items.sort()
        last_layout, last_menu = None, None
        for pos, key in items:
            rk = resolved(key)
            if not rk:
                continue
            if rk[0] == 'layout':
                last_layout = rk
            elif rk[0] == 'menu':
                last_menu = rk
            elif rk[0] == 'id':
                src = next(s for s in refs[key]['files'] if s.path == path)
                before = src.text[max(0, pos - 40):pos]
                if re.search(r'findItem\(\s*$|itemId|->', before) and last_menu:
                    menu_ids[last_menu].add(rk[1])
                elif last_layout:
                    layout_ids[last_layout].add(rk[1])
                elif last_menu and 'findViewById' not in before:
                    menu_ids[last_menu].add(rk[1])
    write(resources, fields_out, pins, have, linked, layout_ids, menu_ids, numeric, holder_files, refs)


def write(resources, fields_out, pins, have, linked, layout_ids, menu_ids, numeric, holder_files, refs):
    values = defaultdict(list)
    public = []
    id_views = {}
    for (t, name), r in sorted(resources.items(), key=lambda kv: (kv[0][0], kv[0][1])):
        if (t, name) in have or ((t, name) not in pins and name in linked.get(t, ())):
            continue
        if t == 'string':
            text = xml_escape(words(name))
            if r['args']:
                text += ' ' + ' '.join('%%%d$s' % (i + 1) for i in range(r['args']))
            values['strings'].append('    <string name="%s">%s</string>' % (name, text))
        elif t == 'plurals':
            text = xml_escape(words(name))
            values['strings'].append('    <plurals name="%s"><item quantity="one">%%1$s %s</item><item quantity="other">%%1$s %s</item></plurals>'
                                     % (name, text, text))
        elif t == 'dimen':
            values['dimens'].append('    <dimen name="%s">%s</dimen>' % (name, dimen(name)))
        elif t == 'color':
            values['colors'].append('    <color name="%s">%s</color>' % (name, colour(name)))
        elif t == 'bool':
            values['bools'].append('    <bool name="%s">false</bool>' % name)
        elif t == 'integer':
            values['integers'].append('    <integer name="%s">1</integer>' % name)
        elif t == 'id':
            values['ids'].append('    <item type="id" name="%s"/>' % name)
            id_views[name] = r['views'].most_common(1)[0][0] if r['views'] else 'View'
        elif t == 'array':
            n = name.lower()
            if 'palette' in n or 'color' in n:
                items = ''.join('<item>%s</item>' % c for c in ('#FFD32F2F', '#FF388E3C', '#FF1976D2', '#FFF57C00', '#FF7B1FA2'))
                values['arrays'].append('    <array name="%s">%s</array>' % (name, items))
            else:
                values['arrays'].append('    <string-array name="%s"><item>%s</item></string-array>' % (name, xml_escape(words(name))))
        elif t == 'style':
            parent = ' parent="Theme.AppCompat.Light.DarkActionBar"' if 'theme' in name.lower() else ''
            if 'dialog' in name.lower():
                parent = ' parent="Theme.AppCompat.Light.Dialog"'
            values['styles'].append('    <style name="%s"%s/>' % (name, parent))
        elif t == 'attr':
            values['attrs'].append('    <attr name="%s" format="reference|color|dimension"/>' % name)
        elif t == 'drawable' or t == 'mipmap':
            folder = os.path.join(RES, t)
            os.makedirs(folder, exist_ok=True)
            h = hashlib.md5(name.encode()).digest()
            c = colour(name)
            png(os.path.join(folder, name + '.png'), (int(c[3:5], 16), int(c[5:7], 16), int(c[7:9], 16)),
                'circle' if h[3] % 2 else 'square')
        elif t == 'anim':
            folder = os.path.join(RES, 'anim')
            os.makedirs(folder, exist_ok=True)
            fade = 'android:fromAlpha="1.0" android:toAlpha="0.0"' if 'out' in name or 'exit' in name.lower() else 'android:fromAlpha="0.0" android:toAlpha="1.0"'
            open(os.path.join(folder, name + '.xml'), 'w').write(
                '<?xml version="1.0" encoding="utf-8"?>\n<alpha xmlns:android="http://schemas.android.com/apk/res/android"\n'
                '    android:duration="200" %s />\n' % fade)
        elif t == 'xml':
            folder = os.path.join(RES, 'xml')
            os.makedirs(folder, exist_ok=True)
            open(os.path.join(folder, name + '.xml'), 'w').write(
                '<?xml version="1.0" encoding="utf-8"?>\n<PreferenceScreen xmlns:android="http://schemas.android.com/apk/res/android" />\n')
        elif t == 'raw':
            folder = os.path.join(RES, 'raw')
            os.makedirs(folder, exist_ok=True)
            open(os.path.join(folder, name + '.txt'), 'w').write('')
        elif t == 'styleable':
            pass
        if (t, name) in pins:
            public.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, name, pins[(t, name)]))
    # styleables
    styleables = defaultdict(dict)
    for (t, name), r in resources.items():
        if t != 'styleable':
            continue
        if '_' in name:
            base, attr = name.split('_', 1)
            styleables[base][attr] = r
        else:
            styleables.setdefault(name, {})
    for base, attrs in sorted(styleables.items()):
        if ('styleable', base) in have or base in linked.get('styleable', ()):
            continue
        body = ''.join(('<attr name="%s"/>' if a in linked.get('attr', ()) else
                        '<attr name="%s" format="string|reference|dimension|color|integer|boolean|float"/>') % a for a in sorted(attrs))
        values['attrs'].append('    <declare-styleable name="%s">%s</declare-styleable>' % (base, body))
    # layouts and menus
    for (t, name), r in sorted(resources.items()):
        if t not in ('layout', 'menu') or (t, name) in have or ((t, name) not in pins and name in linked.get(t, ())):
            continue
        folder = os.path.join(RES, t)
        os.makedirs(folder, exist_ok=True)
        if t == 'layout':
            kids = ''.join('    <%s\n        android:id="@+id/%s"\n        android:layout_width="match_parent"\n'
                           '        android:layout_height="wrap_content" />\n' % (id_views.get(i, 'View'), i)
                           for i in sorted(layout_ids.get((t, name), ())))
            open(os.path.join(folder, name + '.xml'), 'w').write(
                '<?xml version="1.0" encoding="utf-8"?>\n<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"\n'
                '    android:layout_width="match_parent"\n    android:layout_height="match_parent"\n'
                '    android:orientation="vertical">\n' + kids + '</LinearLayout>\n')
        else:
            items = ''.join('    <item android:id="@+id/%s" android:title="%s" />\n' % (i, xml_escape(words(i)))
                            for i in sorted(menu_ids.get((t, name), ())))
            open(os.path.join(folder, name + '.xml'), 'w').write(
                '<?xml version="1.0" encoding="utf-8"?>\n<menu xmlns:android="http://schemas.android.com/apk/res/android">\n' + items + '</menu>\n')
    os.makedirs(os.path.join(RES, 'values'), exist_ok=True)
    for kind, lines in values.items():
        open(os.path.join(RES, 'values', 'gen_%s.xml' % kind), 'w', encoding='utf-8').write(
            '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/resgen.py from the names the code gives. -->\n<resources>\n'
            + '\n'.join(lines) + '\n</resources>\n')
    pub = os.path.join(RES, 'values', 'public.xml')
    old = open(pub).read() if os.path.isfile(pub) else ''
    kept = [l for l in old.splitlines() if '<public ' in l and l.strip() not in {p.strip() for p in public}]
    open(pub, 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Pins the numeric ids that the code\'s holder classes '
                         '(StringResIds, LayoutIds, ViewIds, …) give. -->\n<resources>\n' + '\n'.join(sorted(set(kept + public))) + '\n</resources>\n')
    # holder classes
    for fqn, fields in sorted(fields_out.items()):
        pkg, cls = fqn.rsplit('.', 1)
        lines = []
        for field, (t, name) in sorted(fields.items()):
            rt = 'int[]' if t == 'styleable' and '_' not in name else 'int'
            lines.append('    public static final %s %s = R.%s.%s;' % (rt, field, t, name))
        if fqn in holder_files:
            s = holder_files[fqn]
            text = open(s.path, encoding='utf-8').read()
            new = [l for l, f in zip(lines, sorted(fields)) if not re.search(r'\b%s\s*=' % re.escape(f), text)]
            new = [l.replace('public static final', 'public static') for l in new]
            if new:
                if 'import com.miberen.mapapp.R;' not in text and pkg != 'com.miberen.mapapp':
                    text = text.replace('package %s;' % pkg, 'package %s;\n\nimport com.miberen.mapapp.R;' % pkg, 1)
                text = text.rstrip()[:-1].rstrip() + '\n\n' + '\n'.join(new) + '\n}\n'
                open(s.path, 'w', encoding='utf-8').write(text)
            continue
        folder = os.path.join(SRC, *pkg.split('.'))
        os.makedirs(folder, exist_ok=True)
        imp = '' if pkg == 'com.miberen.mapapp' else '\nimport com.miberen.mapapp.R;\n'
        open(os.path.join(folder, cls + '.java'), 'w', encoding='utf-8').write(
            'package %s;\n%s\n/** Resource ids under the names the code gives them (written by build/resgen.py). */\n'
            'public final class %s {\n%s\n}\n' % (pkg, imp, cls, '\n'.join(lines)))


if __name__ == '__main__':
    main()
