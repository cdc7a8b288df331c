#!/usr/bin/env python3
"""Android resource step for the Maven build (no Android SDK, Debian's aapt v1).

Run by exec-maven-plugin in generate-sources. It
  1. unpacks the AARs that maven-dependency-plugin copied (main and test scope),
     and extracts their classes.jar / libs/*.jar into target/classes or
     target/test-classes so that kotlinc, javac and surefire see them;
  2. rewrites the AARs' res/ into a form aapt v1 accepts (aapt2-only syntax:
     <id>, <macro>/@macro, duplicate attrs in a declare-styleable);
  3. writes a public.xml pinning every id of the committed R.java files;
  4. runs aapt package -> resources apk + R.java for every library package;
  5. checks that aapt's R for the app equals the committed R.java ids.
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = 'http://schemas.android.com/apk/res/android'


def log(msg):
    print('[android-res] ' + msg, flush=True)


def die(msg):
    print('[android-res] ERROR: ' + msg, file=sys.stderr, flush=True)
    sys.exit(1)


# ---------------------------------------------------------------- AARs
def list_aars(d):
    if not d or not os.path.isdir(d):
        return []
    return sorted(os.path.join(d, f) for f in os.listdir(d) if f.endswith('.aar'))


def unpack_aar(aar, dest_root):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(dest_root, name)
    stamp = os.path.join(dest, '.stamp')
    st = os.stat(aar)
    key = '%s:%d:%d' % (aar, st.st_size, int(st.st_mtime))
    if os.path.exists(stamp) and open(stamp).read() == key:
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    open(stamp, 'w').write(key)
    return dest


def extract_jar(jar, out_dir, record):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if info.is_dir() or n.startswith('META-INF/') and (
                    n.endswith('.SF') or n.endswith('.RSA') or n.endswith('.DSA') or n == 'META-INF/MANIFEST.MF'):
                continue
            target = os.path.join(out_dir, n)
            record.append(n)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with z.open(info) as src, open(target, 'wb') as dst:
                shutil.copyfileobj(src, dst)


def extract_classes(aar_dir, out_dir, record):
    jars = []
    cj = os.path.join(aar_dir, 'classes.jar')
    if os.path.isfile(cj):
        jars.append(cj)
    libs = os.path.join(aar_dir, 'libs')
    if os.path.isdir(libs):
        jars += sorted(os.path.join(libs, f) for f in os.listdir(libs) if f.endswith('.jar'))
    for j in jars:
        extract_jar(j, out_dir, record)
    return len(jars)


def remove_recorded(out_dir, record_file):
    """Delete the library classes a previous run extracted (versions may have changed)."""
    if not os.path.isfile(record_file):
        return
    for n in open(record_file, encoding='utf-8').read().split('\n'):
        if n:
            try:
                os.remove(os.path.join(out_dir, n))
            except FileNotFoundError:
                pass


def manifest_package(aar_dir):
    m = os.path.join(aar_dir, 'AndroidManifest.xml')
    if not os.path.isfile(m):
        return None
    return ET.parse(m).getroot().get('package')


# ------------------------------------------------- aapt2 -> aapt v1 res
MACRO_REF = re.compile(r'@macro/([A-Za-z0-9_.]+)')


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d in os.listdir(res):
            if not d.startswith('values'):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if not f.endswith('.xml'):
                    continue
                text = open(os.path.join(res, d, f), encoding='utf-8').read()
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()
    return macros


def expand_macros(text, macros):
    for _ in range(10):
        new = MACRO_REF.sub(lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def dedupe_styleable_attrs(text):
    """aapt v1 rejects an attr listed twice in one declare-styleable, and a
    format on a framework (android:) attr; aapt2 accepts both."""
    text = re.sub(r'<attr\b[^>]*?\bname="(android:[^"]+)"[^>]*?/>', r'<attr name="\1"/>', text)

    def fix(m):
        seen = set()

        def one(a):
            name = re.search(r'\bname="([^"]+)"', a.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return a.group(0)
        return m.group(1) + re.sub(r'<attr\b[^>]*/>', one, m.group(2)) + m.group(3)
    return re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix, text, flags=re.S)


def convert_res(src, dst, macros):
    """Copy one res/ dir, rewriting aapt2-only syntax. Returns number of files."""
    n = 0
    for d in sorted(os.listdir(src)):
        sd = os.path.join(src, d)
        if not os.path.isdir(sd):
            continue
        dd = os.path.join(dst, d)
        os.makedirs(dd, exist_ok=True)
        for f in sorted(os.listdir(sd)):
            sf = os.path.join(sd, f)
            df = os.path.join(dd, f)
            if f.endswith('.xml'):
                text = open(sf, encoding='utf-8').read()
                if d.startswith('values'):
                    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', text, flags=re.S)
                    text = dedupe_styleable_attrs(text)
                    # aapt2 takes a fraction in <dimen>, aapt v1 only as a typed item
                    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*</dimen>',
                                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                if '@macro/' in text:
                    text = expand_macros(text, macros)
                open(df, 'w', encoding='utf-8').write(text)
            else:
                shutil.copyfile(sf, df)
            n += 1
    return n


# ------------------------------------------------------- R.java -> ids
R_CLASS = re.compile(r'public static final class (\w+)\s*\{(.*?)\n\s*private \1\(\)', re.S)
R_FIELD = re.compile(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;')


def read_r_java(path):
    """-> {(type, name): id} for the int fields of an R.java (styleable skipped)."""
    text = open(path, encoding='utf-8').read()
    ids = {}
    for m in re.finditer(r'public static final class (\w+)\s*\{', text):
        typ = m.group(1)
        end = text.find('\n    }', m.end())
        body = text[m.end():end]
        if typ == 'styleable':
            continue
        for f in R_FIELD.finditer(body):
            ids[(typ, f.group(1))] = int(f.group(2), 0)
    return ids


def java_name(res_name):
    return res_name.replace('.', '_').replace('-', '_')


def defined_resources(res_dirs):
    """Names a set of res dirs defines, as R field names: {(type, field)}."""
    out = set()
    for res in res_dirs:
        for d in os.listdir(res):
            sd = os.path.join(res, d)
            if not os.path.isdir(sd):
                continue
            base = d.split('-')[0]
            for f in os.listdir(sd):
                path = os.path.join(sd, f)
                if base == 'values':
                    if not f.endswith('.xml'):
                        continue
                    try:
                        root = ET.parse(path).getroot()
                    except ET.ParseError:
                        continue
                    # enum and flag names of attrs become id resources too
                    for ef in root.iter():
                        if ef.tag in ('enum', 'flag') and ef.get('name'):
                            out.add(('id', java_name(ef.get('name'))))
                    for el in root:
                        tag = el.tag
                        name = el.get('name')
                        if not name:
                            continue
                        if tag == 'item':
                            typ = el.get('type')
                        elif tag in ('string-array', 'integer-array', 'array'):
                            typ = 'array'
                        elif tag == 'declare-styleable':
                            for a in el.findall('attr'):
                                an = a.get('name')
                                if an and not an.startswith('android:'):
                                    out.add(('attr', java_name(an)))
                            continue
                        elif tag == 'eat-comment' or tag == 'public' or tag == 'skip':
                            continue
                        else:
                            typ = tag
                        if typ:
                            out.add((typ, java_name(name)))
                else:
                    out.add((base, java_name(f.split('.')[0])))
                    if f.endswith('.xml'):
                        try:
                            text = open(path, encoding='utf-8').read()
                        except UnicodeDecodeError:
                            continue
                        for m in re.finditer(r'@\+id/([A-Za-z0-9_.]+)', text):
                            out.add(('id', java_name(m.group(1))))
    return out


def field_to_res_name(typ, field, res_names):
    """R field names lost the dots of style names; find the real name."""
    return res_names.get((typ, field), field)


def resource_real_names(res_dirs):
    """(type, field) -> real resource name (Theme_Foo -> Theme.Foo)."""
    out = {}
    for res in res_dirs:
        for d in os.listdir(res):
            if not d.startswith('values'):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if not f.endswith('.xml'):
                    continue
                for m in re.finditer(r'<(style|item|attr)\b[^>]*\bname="([^"]+)"',
                                     open(os.path.join(res, d, f), encoding='utf-8').read()):
                    name = m.group(2)
                    if '.' in name:
                        typ = 'style' if m.group(1) == 'style' else None
                        if typ:
                            out[(typ, java_name(name))] = name
    return out


def write_public_xml(path, ids, defined, real_names, all_ids):
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             '<!-- generated by tools/android_res.py from the committed R.java files -->',
             '<resources>']
    # aapt v1 wants an id declared before a layout uses @id/ on it (aapt2
    # does not): declare every @+id of app and libraries up front.
    pinned_ids = {f for (t, f) in ids if t == 'id'}
    for name in sorted(all_ids):
        if name not in pinned_ids:
            lines.append('  <item type="id" name="%s"/>' % name)
    missing = []
    for (typ, field), rid in sorted(ids.items(), key=lambda kv: kv[1]):
        if (typ, field) not in defined:
            missing.append('%s/%s' % (typ, field))
            continue
        name = field_to_res_name(typ, field, real_names)
        if typ == 'id':
            # aapt v1 only sees ids made by @+id in layouts after it checks
            # <public>; declaring them as values (like ids.xml) is harmless.
            lines.append('  <item type="id" name="%s"/>' % name)
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, rid))
    lines.append('</resources>')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
    return missing


# ------------------------------------------------------------ sources
def link_sources(src, exclude_list, out):
    """Mirrors src into out as symlinks, less the files the exclude list names
    (paths relative to the project root, one a line, '#' starts a comment)."""
    root = os.path.dirname(os.path.abspath(exclude_list))
    excluded = set()
    for line in open(exclude_list, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            excluded.add(os.path.normpath(os.path.join(root, line)))
    shutil.rmtree(out, ignore_errors=True)
    n = 0
    for d, _, files in os.walk(src):
        for f in files:
            path = os.path.normpath(os.path.join(os.path.abspath(d), f))
            if path in excluded:
                continue
            dst = os.path.join(out, os.path.relpath(path, os.path.abspath(src)))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(path, dst)
            n += 1
    log('sources: %d files linked into %s, %d excluded' % (n, out, len(excluded)))


# -------------------------------------------------------------- main
def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--aars', required=True, help='dir of main-scope .aar files')
    ap.add_argument('--test-aars', help='dir of test-scope .aar files')
    ap.add_argument('--work', required=True, help='scratch dir, e.g. target/android')
    ap.add_argument('--classes', required=True)
    ap.add_argument('--test-classes', required=True)
    ap.add_argument('--manifest', required=True)
    ap.add_argument('--res', required=True)
    ap.add_argument('--assets')
    ap.add_argument('--framework', required=True, help='framework apk/jar for aapt -I')
    ap.add_argument('--r-java', action='append', default=[], help='committed R.java whose ids to pin')
    ap.add_argument('--custom-package', required=True, help='package of the app R class')
    ap.add_argument('--gen-src', required=True, help='where library R.java sources go')
    ap.add_argument('--apk', required=True, help='resources apk to write')
    ap.add_argument('--aapt', default='aapt')
    ap.add_argument('--app-r', action='store_true', help='also write the app R class (when it is not committed)')
    ap.add_argument('--strict-ids', action='store_true',
                    help='fail when an id of a committed R.java is not defined in res/')
    ap.add_argument('--sources', help='source root to mirror, less the exclude list')
    ap.add_argument('--exclude', help='the exclude list')
    ap.add_argument('--source-out', help='where the mirrored sources go')
    args = ap.parse_args()
    if args.sources:
        link_sources(args.sources, args.exclude, args.source_out)

    work = args.work
    os.makedirs(work, exist_ok=True)

    # 1. AARs
    libs = []  # (name, dir, package)
    for scope, src, cls in (('main', args.aars, args.classes), ('test', args.test_aars, args.test_classes)):
        aars = list_aars(src)
        nj = 0
        record_file = os.path.join(work, 'extracted-%s.txt' % scope)
        remove_recorded(cls, record_file)
        record = []
        for aar in aars:
            d = unpack_aar(aar, os.path.join(work, 'aar', scope))
            nj += extract_classes(d, cls, record)
            if scope == 'main':
                libs.append((os.path.basename(d), d, manifest_package(d)))
        os.makedirs(cls, exist_ok=True)
        open(record_file, 'w', encoding='utf-8').write('\n'.join(record) + '\n')
        log('%s: %d AARs, %d jars extracted into %s' % (scope, len(aars), nj, cls))

    # 2. library res, converted (material first: it overrides appcompat)
    def prio(lib):
        n = lib[0]
        return (0 if 'material' in n else 1 if 'appcompat' in n else 2, n)
    libs.sort(key=prio)
    lib_res_src = [os.path.join(d, 'res') for _, d, _ in libs if os.path.isdir(os.path.join(d, 'res'))]
    macros = collect_macros(lib_res_src)
    conv_root = os.path.join(work, 'res-lib')
    shutil.rmtree(conv_root, ignore_errors=True)
    lib_res = []
    for name, d, _ in libs:
        src = os.path.join(d, 'res')
        if not os.path.isdir(src) or not os.listdir(src):
            continue
        dst = os.path.join(conv_root, name)
        convert_res(src, dst, macros)
        lib_res.append(dst)

    # 3. public.xml pinning the committed ids
    ids = {}
    for r in args.r_java:
        ids.update(read_r_java(r))
    all_res = [args.res] + lib_res
    defined = defined_resources(all_res)
    real_names = resource_real_names(all_res)
    pub_res = os.path.join(work, 'res-public')
    shutil.rmtree(pub_res, ignore_errors=True)
    all_ids = {f for (t, f) in defined if t == 'id'}
    missing = write_public_xml(os.path.join(pub_res, 'values', 'public.xml'), ids, defined, real_names, all_ids)
    log('public.xml pins %d ids; %d ids of R.java have no resource in res/' % (len(ids) - len(missing), len(missing)))
    if missing:
        open(os.path.join(work, 'undefined-ids.txt'), 'w').write('\n'.join(missing) + '\n')
        if args.strict_ids:
            die('undefined resources, see %s' % os.path.join(work, 'undefined-ids.txt'))

    # 4. aapt: resources apk + R.txt (the symbol table of the whole package)
    cmd = [args.aapt, 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', args.manifest, '-I', args.framework,
           '-S', pub_res, '-S', args.res]
    for r in lib_res:
        cmd += ['-S', r]
    if args.assets and os.path.isdir(args.assets):
        cmd += ['-A', args.assets]
    # aapt v1 writes R.txt only together with an R.java (-J); that R.java is not used
    r_app = os.path.join(work, 'r-app')
    shutil.rmtree(r_app, ignore_errors=True)
    os.makedirs(r_app)
    cmd += ['-J', r_app, '--custom-package', args.custom_package, '--non-constant-id',
            '--output-text-symbols', work, '-F', args.apk]
    open(os.path.join(work, 'aapt-command.txt'), 'w').write(' '.join(cmd) + '\n')
    os.makedirs(os.path.dirname(os.path.abspath(args.apk)), exist_ok=True)
    rtxt = os.path.join(work, 'R.txt')
    if os.path.exists(rtxt):
        os.remove(rtxt)
    p = subprocess.run(cmd, capture_output=True, text=True)
    out = (p.stdout + p.stderr).strip()
    if p.returncode != 0 or not os.path.isfile(rtxt):
        print(out, file=sys.stderr)
        die('aapt failed (command in %s)' % os.path.join(work, 'aapt-command.txt'))
    if out:
        open(os.path.join(work, 'aapt-warnings.txt'), 'w').write(out + '\n')
        log('aapt: %d lines of warnings in %s' % (len(out.splitlines()), os.path.join(work, 'aapt-warnings.txt')))

    # 5. the committed R.java must hold aapt's ids
    table = read_rtxt(rtxt)
    bad = []
    for (typ, field), v in ids.items():
        got = table.get((typ, field))
        if got is not None and int(got[1], 0) != v:
            bad.append('R.%s.%s: committed 0x%08x, aapt %s' % (typ, field, v, got[1]))
    if bad:
        die('resource ids differ from the committed R.java:\n  ' + '\n  '.join(bad[:50]))
    log('committed R.java ids match aapt (%d pinned, %d checked)' % (len(ids) - len(missing), len(ids)))

    # 6. an R class for every library package, with the library's own symbols
    #    (its R.txt) and the final ids (like AGP's non-namespaced, non-final R)
    shutil.rmtree(args.gen_src, ignore_errors=True)
    committed_pkgs = set()
    for r in args.r_java:
        committed_pkgs.add(re.search(r'^package ([\w.]+);', open(r).read(), re.M).group(1))
    written = 0
    for name, d, pkg in libs:
        lib_rtxt = os.path.join(d, 'R.txt')
        if not pkg or pkg in committed_pkgs or not os.path.isfile(lib_rtxt) or os.path.getsize(lib_rtxt) == 0:
            continue
        keys = [k for k in read_rtxt(lib_rtxt) if k in table]
        write_r_java(os.path.join(args.gen_src, *pkg.split('.'), 'R.java'), pkg, keys, table)
        written += 1
    if args.app_r:
        write_r_java(os.path.join(args.gen_src, *args.custom_package.split('.'), 'R.java'),
                     args.custom_package, list(table), table)
    log('R.java for %d library packages -> %s' % (written, args.gen_src))


def read_rtxt(path):
    """aapt R.txt -> {(type, name): (javatype, value)} in file order."""
    out = {}
    for line in open(path, encoding='utf-8'):
        parts = line.strip().split(' ', 3)
        if len(parts) < 4:
            continue
        jt, typ, name, val = parts
        out[(typ, name)] = (jt, val)
    return out


def write_r_java(path, pkg, keys, table):
    by_type = {}
    for k in keys:
        by_type.setdefault(k[0], []).append(k[1])
    lines = ['/* generated by tools/android_res.py from aapt R.txt */', 'package %s;' % pkg, '',
             'public final class R {', '    private R() {}']
    for typ in sorted(by_type):
        lines.append('    public static final class %s {' % typ)
        lines.append('        private %s() {}' % typ)
        for name in by_type[typ]:
            jt, val = table[(typ, name)]
            if jt == 'int[]':
                val = val.strip()
                lines.append('        public static int[] %s = new int[] %s;' % (name, val))
            else:
                lines.append('        public static int %s = %s;' % (name, val))
        lines.append('    }')
    lines.append('}')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    main()
