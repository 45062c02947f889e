#!/usr/bin/env python3
"""Unpacks the AARs that copy-dependencies put in target/aars: classes.jar and libs/*.jar are merged
into target/classes (this module's jar), res/ and the package name go to target/res/<aar> for the
SDK's aapt run (../build/aapt.py), which also adapts them to Debian's aapt.
Usage: unpack.py <target dir>"""
import glob, io, os, re, shutil, sys, zipfile

target = sys.argv[1]
shutil.rmtree(os.path.join(target, 'res'), ignore_errors=True)
classes = os.path.join(target, 'classes')
os.makedirs(classes, exist_ok=True)
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    name = os.path.basename(aar)[:-len('.aar')]
    with zipfile.ZipFile(aar) as archive:
        for entry in archive.namelist():
            if entry == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', entry):
                with zipfile.ZipFile(io.BytesIO(archive.read(entry))) as jar:
                    jar.extractall(classes, [m for m in jar.namelist() if m != 'module-info.class'])
        res = [e for e in archive.namelist() if e.startswith('res/') and not e.endswith('/')]
        if res:
            out = os.path.join(target, 'res', name)
            archive.extractall(out, res)
            manifest = archive.read('AndroidManifest.xml').decode('utf-8')
            with open(os.path.join(out, 'package'), 'w') as f:
                f.write(re.search(r'package="([^"]+)"', manifest).group(1) + '\n')
