#!/usr/bin/env python3
"""Puts the Android libraries (AARs) to work without the Android Gradle plugin.

Usage: prepare.py <android-libs/target> <repository root>

- unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes);
- copies each AAR's res/ into target/aar-res, rewriting the forms Debian's aapt (v1) can't read;
- runs aapt over the app's res (first, so it wins) and the libraries' res, linked against Debian's framework-res.apk;
- fails when an id of the committed R.java differs from aapt's;
- writes one R class per library package (ids from aapt's R.txt) and compiles it into target/classes;
- writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_R_PACKAGE = 'co.misaro.betterpos'


def read_list(path):
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p] if text else []


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.endswith('module-info.class'):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(name))


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        body = m.group(0)
        return re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), body)
    text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'(<declare-styleable name="ColorStateListItem">.*?)<attr name="android:lStar"\s*/>',
                  r'\1<attr name="android_lStar" format="float"/>', text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def copy_res(aar, res_root):
    """Copies the AAR's res/ (rewritten) into res_root; returns (package, R.txt text) ."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read('AndroidManifest.xml').decode('utf-8') if 'AndroidManifest.xml' in names else ''
        m = re.search(r'package="([^"]+)"', manifest)
        package = m.group(1) if m else None
        rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in names else ''
        has_res = False
        for name in names:
            if not name.startswith('res/') or name.endswith('/'):
                continue
            has_res = True
            data = z.read(name)
            folder = name.split('/')[1]
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                if folder.startswith('values'):
                    text = rewrite_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode('utf-8')
            out = os.path.join(res_root, name[len('res/'):])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)
    return package, rtxt, has_res


def parse_rtxt(text):
    """{(type, name): value-string} for every line of an R.txt."""
    out = {}
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def committed_ids(r_java):
    ids, kind = {}, None
    for line in open(r_java):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'public static (?:final )?int (\w+) = (-?\d+);', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def write_r_class(package, rtxt, values, gen_root):
    by_type = {}
    for line in rtxt.splitlines():
        parts = line.split(' ', 3)
        if len(parts) < 4:
            continue
        java_type, kind, name = parts[0], parts[1], parts[2]
        if (kind, name) not in values:
            continue
        by_type.setdefault(kind, []).append((values[(kind, name)][0], name, values[(kind, name)][1]))
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(by_type):
        lines.append('  public static final class %s {' % kind)
        for java_type, name, value in by_type[kind]:
            if java_type == 'int[]':
                lines.append('    public static int[] %s = %s;' % (name, value))
            else:
                lines.append('    public static int %s = %s;' % (name, value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(gen_root, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')
    return path


def main():
    target, root = sys.argv[1], os.path.abspath(sys.argv[2])
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    aars = read_list(os.path.join(target, 'aars.txt'))
    test_aars = [a for a in read_list(os.path.join(target, 'test-aars.txt')) if a not in aars]

    for aar_list, dest in ((aars, classes), (test_aars, test_classes)):
        for aar in aar_list:
            with zipfile.ZipFile(aar) as z:
                for name in z.namelist():
                    if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                        unpack_jar(z.read(name), dest)

    res_base = os.path.join(target, 'aar-res')
    shutil.rmtree(res_base, ignore_errors=True)
    libraries, res_dirs = [], []
    for i, aar in enumerate(aars):
        res_root = os.path.join(res_base, '%03d-%s' % (i, os.path.basename(aar)[:-4]))
        package, rtxt, has_res = copy_res(aar, res_root)
        if has_res:
            res_dirs.append(res_root)
        if package and rtxt.strip():
            libraries.append((package, rtxt))

    manifest = os.path.join(root, 'src/main/AndroidManifest.xml')
    out = os.path.join(target, 'aapt')
    gen = os.path.join(out, 'gen')
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--max-res-version', '30',
           '-M', manifest, '-I', FRAMEWORK, '-S', os.path.join(root, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(root, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-F', apk, '-J', gen, '--output-text-symbols', out]
    subprocess.run(cmd, check=True)

    values = parse_rtxt(open(os.path.join(out, 'R.txt')).read())
    wrong = []
    for (kind, name), value in sorted(committed_ids(os.path.join(root, 'src/main/java/co/misaro/betterpos/R.java')).items()):
        got = values.get((kind, name))
        if got is None or int(got[1], 16) & 0xffffffff != value & 0xffffffff:
            wrong.append('%s.%s: R.java %s, aapt %s' % (kind, name, hex(value), got[1] if got else 'missing'))
    if wrong:
        sys.exit('aapt ids differ from the committed R.java:\n  ' + '\n  '.join(wrong))

    gen_lib = os.path.join(target, 'lib-r')
    shutil.rmtree(gen_lib, ignore_errors=True)
    sources, seen = [], set()
    for package, rtxt in libraries:
        if package in seen or package == APP_R_PACKAGE:
            continue
        seen.add(package)
        sources.append(write_r_class(package, rtxt, values, gen_lib))
    if sources:
        subprocess.run(['javac', '-nowarn', '-d', classes] + sources, check=True)

    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        f.write('android_custom_package=%s\n' % APP_R_PACKAGE)


if __name__ == '__main__':
    main()
