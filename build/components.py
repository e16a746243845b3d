#!/usr/bin/env python3
"""Developer tool (not part of the build): lists the built app classes (target/classes) that are activities,
services, content providers or receivers, so that each is declared in src/main/AndroidManifest.xml.
Run from the project root after `mvn compile`: python3 build/components.py"""
import os, struct, sys, zipfile, glob
ROOT=os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
def parse(data):
    i=10; n=struct.unpack('>H',data[8:10])[0]; cp=[None]*n; k=1
    while k<n:
        t=data[i]
        if t==1:
            l=struct.unpack('>H',data[i+1:i+3])[0]; cp[k]=('u',data[i+3:i+3+l].decode('utf8','replace')); i+=3+l
        elif t==7: cp[k]=('c',struct.unpack('>H',data[i+1:i+3])[0]); i+=3
        elif t in (8,16,19,20): i+=3
        elif t in (3,4,9,10,11,12,17,18): i+=5
        elif t in (5,6): i+=9; k+=1
        elif t==15: i+=4
        else: raise ValueError(t)
        k+=1
    access,this,sup=struct.unpack('>HHH',data[i:i+6])
    name=lambda c: cp[cp[c][1]][1] if c else None
    return name(this),name(sup),access
supers={}; app=set(); abstract=set()
for f in glob.glob(ROOT+'/target/classes/**/*.class',recursive=True):
    t,s,a=parse(open(f,'rb').read()); supers[t]=s; app.add(t)
    if a & 0x0400: abstract.add(t)
for d in [ROOT+'/android-libs/target/classes']:
    for f in glob.glob(d+'/**/*.class',recursive=True):
        try: t,s,a=parse(open(f,'rb').read()); supers.setdefault(t,s)
        except Exception: pass
z=zipfile.ZipFile(glob.glob(os.path.expanduser('~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar'))[0])
def zsuper(t):
    try: return parse(z.read(t+'.class'))[1]
    except KeyError: return None
KINDS={'android/app/Activity':'activity','android/app/Service':'service','android/content/ContentProvider':'provider','android/content/BroadcastReceiver':'receiver','android/app/Application':'application'}
found=[]
for t in sorted(app):
    if t in abstract or '$' in t: continue
    c=t; kind=None
    for _ in range(30):
        if c in KINDS: kind=KINDS[c]; break
        c=supers.get(c) or zsuper(c)
        if not c: break
    if kind: found.append((kind, t.replace('/','.'))); print(kind, t.replace('/','.'))

if '--write' in sys.argv:
    # Puts an entry for each activity, service and receiver between the COMPONENTS marker and </application>.
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    text = open(manifest).read()
    mark = '        <!-- COMPONENTS -->\n'
    a, b = text.index(mark) + len(mark), text.index('    </application>')
    kept = [l for l in text[a:b].splitlines() if l.strip()]
    names = {l.split('android:name="')[1].split('"')[0] for l in kept if 'android:name="' in l}
    for kind, cls in found:
        name = cls.replace('com.miberen.mapapp.', '.', 1) if cls.startswith('com.miberen.mapapp.') else cls
        if kind in ('activity', 'service', 'receiver') and name not in names:
            kept.append('        <%s android:name="%s" android:exported="false" />' % (kind, name))
    open(manifest, 'w').write(text[:a] + '\n'.join(kept) + '\n' + text[b:])
