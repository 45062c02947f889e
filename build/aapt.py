#!/usr/bin/env python3
"""Makes R and the resource apk with Debian's aapt, in one run over src/main/res and the resources
of the AARs that ../deps unpacked, so that every R and the apk Robolectric loads share their ids.
aapt (API 29) does not read some of what the AARs hold; each change made for it is listed here:
  - folders qualified -v30 and up are left out;
  - android:lStar (API 31) is dropped from colour state lists and styleables, and its id is put
    back into the generated R, where core's ColorStateListItem reads it;
  - material's <macro>s (aapt2 only) are expanded where they are used;
  - <id name=..> becomes <item type="id" name=..>, a <dimen> holding a percentage an
    <item type="dimen">;
  - format= is dropped from android: attrs inside styleables;
  - "@id/ becomes "@+id/ in layouts.
The manifest gets the package for ${applicationId}, as a host's build would give it.
Usage: aapt.py <project dir> <target dir>"""
import glob, os, re, shutil, subprocess, sys

project, target = sys.argv[1], sys.argv[2]
framework = '/usr/share/android-framework-res/framework-res.apk'
work = os.path.join(target, 'aapt')
gen = os.path.join(target, 'generated-sources', 'r')
apk = os.path.join(work, 'resources.ap_')
inputs = [__file__, os.path.join(project, 'src', 'main', 'AndroidManifest.xml')]
for top in (os.path.join(project, 'src', 'main', 'res'), os.path.join(project, 'deps', 'target', 'res')):
    inputs += [os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs] + [top]
if os.path.exists(apk) and os.path.isdir(gen) and os.path.getmtime(apk) > max(map(os.path.getmtime, inputs)):
    sys.exit(0)  # up to date
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
LSTAR = '0x01010647'

libs = []
for lib in sorted(glob.glob(os.path.join(project, 'deps', 'target', 'res', '*'))):
    name = os.path.basename(lib)
    pkg = open(os.path.join(lib, 'package')).read().strip()
    out = os.path.join(work, name)
    for folder in sorted(os.listdir(os.path.join(lib, 'res'))):
        v = re.search(r'-v(\d+)', folder)
        if v and int(v.group(1)) >= 30:
            continue
        shutil.copytree(os.path.join(lib, 'res', folder), os.path.join(out, folder))
    libs.append((out, pkg))

macros = {}
for out, _ in libs:
    for f in glob.glob(os.path.join(out, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()

def expand(text):
    for _ in range(5):
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    return text

def styleable_attr(m):
    return re.sub(r'\s+format="[^"]*"', '', m.group(0))

for out, _ in libs:
    for f in glob.glob(os.path.join(out, '*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'\s+android:lStar="[^"]*"', '', text)
        new = expand(new)
        if '/values' in f:
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
            new = re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*/>', styleable_attr, new)
        if '/layout' in f:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)

manifest = os.path.join(work, 'AndroidManifest.xml')
text = open(os.path.join(project, 'src', 'main', 'AndroidManifest.xml')).read()
open(manifest, 'w').write(text.replace('${applicationId}', re.search(r'package="([^"]+)"', text).group(1)))

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
       '--min-sdk-version', '21', '--target-sdk-version', '35',
       '-M', manifest, '-I', framework,
       '-S', os.path.join(project, 'src', 'main', 'res')]
for out, _ in libs:
    cmd += ['-S', out]
cmd += ['-J', gen, '-F', os.path.join(work, 'resources.ap_'),
        '--extra-packages', ':'.join(sorted(set(p for _, p in libs)))]
subprocess.run(cmd, check=True)

# core's ColorStateListItem gets android:lStar back, after the other android: attrs.
for r in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
    text = open(r).read()
    m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        continue
    ids = [i.strip() for i in m.group(1).split(',') if i.strip()]
    at = sum(1 for i in ids if i.lower().startswith('0x0101'))
    ids.insert(at, LSTAR)
    text = text.replace(m.group(0), 'public static final int[] ColorStateListItem = {%s};' % ', '.join(ids))
    def shift(n):
        idx = int(n.group(2))
        return n.group(1) + str(idx + 1 if idx >= at else idx) + ';'
    text = re.sub(r'(public static int ColorStateListItem_\w+ = )(\d+);', shift, text)
    text = text.replace('public static int ColorStateListItem_alpha = ',
                        'public static int ColorStateListItem_android_lStar = %d;\n        public static int ColorStateListItem_alpha = ' % at, 1)
    open(r, 'w').write(text)

tools = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(tools, exist_ok=True)
with open(os.path.join(tools, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.abspath(manifest))
    f.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(work, 'resources.ap_')))
    f.write('android_custom_package=io.boxo\n')
