#!/usr/bin/env python3
"""Android steps of the Maven build, run by maven-antrun-plugin.

  android.py unpack <android-libs target dir>
      Unpacks each AAR that maven-dependency-plugin copied to target/aar-files into target/aar/<name>/ and puts
      the classes of its classes.jar and libs/*.jar into target/classes (the android-libs jar).
  android.py resources
      (from the project's root) Links src/main/res with the AARs' res through Debian's aapt, writes
      target/resources.ap_, R.java for the app's packages and the libraries' packages under
      target/generated-sources/r, and the test_config.properties through which Robolectric finds them.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.miberen.mapapp'
# Packages from which the app's sources import R besides APP_PACKAGE: each gets the app's whole R.
APP_R_PACKAGES = ['res', 'app', 'app.res', 'shared', 'lib', 'overlays', 'common', 'exporter', 'routing',
                  'com.miberen.denmark']
LSTAR = 0x01010647  # android.R.attr.lStar in android-all 15; framework-res.apk (API 29) lacks it


def unpack(target):
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    files = os.path.join(target, 'aar-files')
    for aar in sorted(os.listdir(files)):
        name = aar[:-len('.aar')]
        dest = os.path.join(target, 'aar', name)
        with zipfile.ZipFile(os.path.join(files, aar)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, 'classes.jar')]
        libs = os.path.join(dest, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    # META-INF is left out (signatures, manifests) but for the Kotlin module files, without
                    # which kotlinc can't see the libraries' top-level functions (edit {}, viewModels(), …).
                    z.extractall(classes, [n for n in z.namelist()
                                           if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])


def api_level(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0


def copy_res(src, dest, macros):
    """Copies one AAR's res, rewritten for aapt v1 (its files are written for aapt2)."""
    for folder in os.listdir(src):
        if api_level(folder) >= 30:
            continue  # names framework resources that API 29 lacks
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
                text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                text = re.sub(r'<item (name="[^"]+") type="dimen">([0-9.]+%)</item>',
                              r'<item \1 type="dimen" format="fraction">\2</item>', text)
                text = re.sub(r'<item type="dimen" (name="[^"]+")>([0-9.]+%)</item>',
                              r'<item \1 type="dimen" format="fraction">\2</item>', text)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            for _ in range(10):
                new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
                if new == text:
                    break
                text = new
            open(d, 'w', encoding='utf-8').write(text)


def parse_r(path):
    """R.java as aapt writes it -> {type: [(name, value-text)]} in order."""
    types, current = {}, None
    text = open(path, encoding='utf-8').read()
    for m in re.finditer(r'public static final class (\w+) \{|public static final int(\[\])? (\w+)\s*=\s*([^;]+);',
                         text):
        if m.group(1):
            current = types.setdefault(m.group(1), [])
        else:
            current.append((m.group(3), m.group(4).strip()))
    return types


def fix_lstar(types):
    """Puts android:lStar back into androidx.core's ColorStateListItem styleable (see NOTES: aapt can't)."""
    styleable = dict(types.get('styleable', []))
    if 'ColorStateListItem' not in styleable or 'ColorStateListItem_android_lStar' in styleable:
        return
    values = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', styleable['ColorStateListItem'])]
    values.append(LSTAR)
    values.sort()
    at = values.index(LSTAR)
    out = []
    for name, value in types['styleable']:
        if name == 'ColorStateListItem':
            value = '{ ' + ', '.join('0x%08x' % v for v in values) + ' }'
        elif name.startswith('ColorStateListItem_') and int(value) >= at:
            value = str(int(value) + 1)
        out.append((name, value))
    out.append(('ColorStateListItem_android_lStar', str(at)))
    types['styleable'] = out


def write_r(root, package, types):
    lines = ['/* Generated by build/android.py from aapt\'s output. */', 'package %s;' % package, '',
             'public final class R {']
    for t, fields in types.items():
        if not fields:
            continue
        lines.append('    public static final class %s {' % t)
        for name, value in fields:
            kind = 'int[]' if value.startswith('{') else 'int'
            lines.append('        public static final %s %s = %s;' % (kind, name, value))
        lines.append('    }')
    lines.append('}')
    folder = os.path.join(root, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def library_types(r_txt, types):
    """The fields that one library's R.txt names, with the values of the linked app."""
    known = {t: dict(fields) for t, fields in types.items()}
    out = {}
    for line in open(r_txt, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) < 3:
            continue
        t, name = parts[1], parts[2]
        if name in known.get(t, {}):
            out.setdefault(t, []).append((name, known[t][name]))
    return out


def resources():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    target = os.path.join(root, 'target')
    aars = os.path.join(root, 'android-libs', 'target', 'aar')
    aar_res = os.path.join(target, 'aar-res')
    shutil.rmtree(aar_res, ignore_errors=True)
    macros = {}
    for name in sorted(os.listdir(aars)):
        values = os.path.join(aars, name, 'res', 'values')
        if os.path.isdir(values):
            for f in os.listdir(values):
                text = open(os.path.join(values, f), encoding='utf-8').read()
                macros.update(re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, flags=re.S))
    res_dirs, packages = [os.path.join(root, 'src', 'main', 'res')], {}
    for name in sorted(os.listdir(aars)):
        res = os.path.join(aars, name, 'res')
        if os.path.isdir(res) and os.listdir(res):
            copy_res(res, os.path.join(aar_res, name), macros)
            res_dirs.append(os.path.join(aar_res, name))
        manifest = os.path.join(aars, name, 'AndroidManifest.xml')
        r_txt = os.path.join(aars, name, 'R.txt')
        if os.path.isfile(manifest) and os.path.isfile(r_txt) and os.path.getsize(r_txt):
            packages[re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)] = r_txt
    gen = os.path.join(target, 'r-gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'),
           '-I', FRAMEWORK_RES, '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
    # the app's assets: src/main/assets and the render theme the Mapsforge renderer opens (renderthemes/osmarender.xml),
    # from org.mapsforge:mapsforge-themes, which pom.xml unpacks to target/mapsforge-themes
    assets = os.path.join(target, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(root, 'src', 'main', 'assets'), assets)
    os.makedirs(os.path.join(assets, 'renderthemes'))
    shutil.copyfile(os.path.join(target, 'mapsforge-themes', 'assets', 'mapsforge', 'osmarender.xml'),
                    os.path.join(assets, 'renderthemes', 'osmarender.xml'))
    cmd += ['-A', assets]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    types = parse_r(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))
    fix_lstar(types)
    out = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(out, ignore_errors=True)
    for package in [APP_PACKAGE] + APP_R_PACKAGES:
        write_r(out, package, types)
    for package, r_txt in packages.items():
        if package not in APP_R_PACKAGES and package != APP_PACKAGE:
            write_r(out, package, library_types(r_txt, types))
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % os.path.join(root, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    if sys.argv[1] == 'unpack':
        unpack(sys.argv[2])
    else:
        resources()
