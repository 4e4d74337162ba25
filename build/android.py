#!/usr/bin/env python3
"""Android build step for Maven (no Android Gradle plugin here).

Called by pom.xml after maven-dependency-plugin copied the AARs to target/aar/{main,test}:
  1. puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, or
     target/test-classes for test-only AARs);
  2. compiles the AARs' res/ and src/main/res with Debian's aapt2 and links them against
     framework-res.apk, keeping the ids of the given com.mitavio.scid.R (--stable-ids);
  3. writes each library's R class from its R.txt with the linked values;
  4. merges the AARs' <application> children into the manifest Robolectric reads and writes
     com/android/tools/test_config.properties for it.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = 'com.mitavio.scid'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
TOOLS_NS = 'http://schemas.android.com/tools'

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
work = os.path.join(target, 'android')


def aars(kind):
    folder = os.path.join(target, 'aar', kind)
    if not os.path.isdir(folder):
        return []
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith('.aar'))


def unpack(aar):
    """Unzips an AAR once into target/android/aar/<name>."""
    out = os.path.join(work, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out + '.tmp')
        os.rename(out + '.tmp', out)
    return out


def add_classes(folder, classes_dir):
    jars = [os.path.join(folder, 'classes.jar')]
    libs = os.path.join(folder, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith('/') or name.startswith('META-INF/'):
                    continue
                dest = os.path.join(classes_dir, name)
                if os.path.exists(dest):
                    continue
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with z.open(name) as src, open(dest, 'wb') as dst:
                    shutil.copyfileobj(src, dst)


def rewrite_res(src, dest):
    """The AAR's res/ as API 29's aapt2 can read it: no -v30+ folders, no android:lStar."""
    shutil.rmtree(dest, ignore_errors=True)
    for folder in os.listdir(src):
        version = re.search(r'-v(\d+)(?:-|$)', folder)
        if version and int(version.group(1)) >= 30:
            continue
        shutil.copytree(os.path.join(src, folder), os.path.join(dest, folder))
        for root, _, files in os.walk(os.path.join(dest, folder)):
            for f in files:
                if not f.endswith('.xml'):
                    continue
                path = os.path.join(root, f)
                with open(path, encoding='utf-8') as fh:
                    text = fh.read()
                if 'android:lStar' in text:
                    text = text.replace('<attr name="android:lStar"/>',
                                        '<attr name="android_lStar" format="float"/>')
                    text = text.replace('android:lStar', 'android_lStar')
                    with open(path, 'w', encoding='utf-8') as fh:
                        fh.write(text)


def aapt2(*args):
    result = subprocess.run(['aapt2', *args], stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout)
        sys.exit('aapt2 %s failed' % args[0])
    return result.stdout


def compile_res(name, res_dir, always=False):
    flat = os.path.join(work, 'flat', name + '.zip')
    if always or not os.path.exists(flat):
        os.makedirs(os.path.dirname(flat), exist_ok=True)
        aapt2('compile', '--dir', res_dir, '-o', flat)
    return flat


def manifest_package(folder):
    path = os.path.join(folder, 'AndroidManifest.xml')
    if not os.path.isfile(path):
        return None
    return ET.parse(path).getroot().get('package')


def merge_manifest(libs):
    ET.register_namespace('android', ANDROID_NS)
    ET.register_namespace('tools', TOOLS_NS)
    tree = ET.parse(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'))
    app = tree.getroot().find('application')
    name_key = '{%s}name' % ANDROID_NS
    node_key = '{%s}node' % TOOLS_NS
    seen = {(child.tag, child.get(name_key)): child for child in app}
    for folder in libs:
        path = os.path.join(folder, 'AndroidManifest.xml')
        if not os.path.isfile(path):
            continue
        text = open(path, encoding='utf-8').read().replace('${applicationId}', APP_PACKAGE)
        lib_app = ET.fromstring(text).find('application')
        if lib_app is None:
            continue
        for child in lib_app:
            key = (child.tag, child.get(name_key))
            if key not in seen:
                seen[key] = child
                app.append(child)
                continue
            # the same component declared by several libraries (androidx.startup's provider):
            # its children add up, as Android's manifest merger does
            merged = seen[key]
            for part in child:
                same = [p for p in merged if p.tag == part.tag and p.get(name_key) == part.get(name_key)]
                if part.get(node_key) == 'remove':
                    for p in same:
                        merged.remove(p)
                elif not same:
                    merged.append(part)
    out = os.path.join(work, 'AndroidManifest.xml')
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out


R_FIELD = re.compile(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);')
R_CLASS = re.compile(r'public static final class (\w+)')


def stable_ids():
    """com.mitavio.scid:type/name = 0x7f.... for each id of the given R.java."""
    lines = []
    kind = None
    with open(os.path.join(base, 'src', 'main', 'java', 'com', 'mitavio', 'scid', 'R.java')) as fh:
        for line in fh:
            m = R_CLASS.search(line)
            if m:
                kind = m.group(1)
                continue
            m = R_FIELD.search(line)
            if m and kind != 'styleable':
                lines.append('%s:%s/%s = %s' % (APP_PACKAGE, kind, m.group(1), m.group(2)))
    out = os.path.join(work, 'stable-ids.txt')
    with open(out, 'w') as fh:
        fh.write('\n'.join(lines) + '\n')
    return out


def read_symbols(path):
    """R.txt -> {(type, name): (java type, value)}, in file order."""
    symbols = {}
    with open(path) as fh:
        for line in fh:
            parts = line.strip().split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(libs, linked):
    out_dir = os.path.join(target, 'generated-sources', 'android-r')
    shutil.rmtree(out_dir, ignore_errors=True)
    by_package = {}
    for folder in libs:
        package = manifest_package(folder)
        r_txt = os.path.join(folder, 'R.txt')
        if not package or package == APP_PACKAGE or not os.path.isfile(r_txt):
            continue
        by_package.setdefault(package, {}).update(read_symbols(r_txt))
    for package, symbols in by_package.items():
        if not symbols:
            continue
        types = {}
        for (kind, name), (java_type, value) in symbols.items():
            java_type, value = linked.get((kind, name), (java_type, value))
            if java_type == 'int[]':
                value = 'new int[] ' + value
            types.setdefault(kind, []).append('        public static %s %s = %s;' % (java_type, name, value))
        body = ['package %s;' % package, '', 'public final class R {']
        for kind in sorted(types):
            body += ['    public static final class %s {' % kind] + types[kind] + ['    }']
        body.append('}')
        path = os.path.join(out_dir, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as fh:
            fh.write('\n'.join(body) + '\n')


def main():
    os.makedirs(work, exist_ok=True)
    main_libs = [unpack(a) for a in aars('main')]
    main_names = {os.path.basename(a) for a in aars('main')}
    test_libs = [unpack(a) for a in aars('test') if os.path.basename(a) not in main_names]
    for folder in main_libs:
        add_classes(folder, os.path.join(target, 'classes'))
    for folder in test_libs:
        add_classes(folder, os.path.join(target, 'test-classes'))

    if shutil.which('aapt2') is None or not os.path.isfile(FRAMEWORK):
        sys.exit('aapt2 and %s are needed: apt-get install aapt android-framework-res' % FRAMEWORK)
    flats = []
    for folder in main_libs:
        res = os.path.join(folder, 'res')
        if os.path.isdir(res) and os.listdir(res):
            name = os.path.basename(folder)
            rewritten = os.path.join(work, 'res', name)
            if not os.path.isdir(rewritten):
                rewrite_res(res, rewritten)
            flats.append(compile_res(name, rewritten))
    app_res = os.path.join(base, 'src', 'main', 'res')
    if os.path.isdir(app_res):
        flats.append(compile_res(APP_PACKAGE, app_res, always=True))

    manifest = merge_manifest(main_libs)
    apk = os.path.join(work, 'resources.ap_')
    r_txt = os.path.join(work, 'R.txt')
    args = ['link', '-I', FRAMEWORK, '--manifest', manifest, '-o', apk,
            '--output-text-symbols', r_txt, '--auto-add-overlay', '--warn-manifest-validation',
            '--stable-ids', stable_ids()]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        args += ['-A', assets]
    for flat in flats:
        args += ['-R', flat]
    aapt2(*args)
    write_library_r(main_libs, read_symbols(r_txt))

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as fh:
        fh.write('android_merged_manifest=%s\n' % manifest)
        fh.write('android_resource_apk=%s\n' % apk)
        fh.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
