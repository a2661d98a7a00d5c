#!/usr/bin/env python3
"""Puts the AARs' classes on the class paths, compiles the app's and the AARs' resources with
Debian's aapt (R classes and resources.ap_), and writes the config Robolectric reads."""
import os, re, shutil, subprocess, sys, zipfile

framework = sys.argv[1]
target = 'target'
res_root = os.path.join(target, 'aar-res')
r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(res_root, ignore_errors=True)
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)

dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
framework_attrs = set(re.findall(r'android:attr/(\w+)', dump))

def clean(text):
    text = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
    # Drop style items and layout attributes that name android attributes API 29 lacks.
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in framework_attrs else '', text)
    text = re.sub(r'<attr name="android:(\w+)"[^>]*/>',
                  lambda m: m.group(0) if m.group(1) in framework_attrs else '', text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in framework_attrs else '', text)
    return text


packages, res_dirs = [], []
main_names = set(os.listdir(os.path.join(target, 'aars', 'main')))
for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
    folder = os.path.join(target, 'aars', scope)
    for name in sorted(os.listdir(folder)):
        if scope == 'test' and name in main_names:
            continue
        with zipfile.ZipFile(os.path.join(folder, name)) as aar:
            out = os.path.join(target, classes)
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(aar.open(entry)) as jar:
                        for item in jar.namelist():
                            if item != 'META-INF/MANIFEST.MF':
                                jar.extract(item, out)
            manifest = aar.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            entries = [e for e in aar.namelist() if e.startswith('res/') and not e.endswith('/')]
            if not entries:
                continue
            base = os.path.join(res_root, name[:-4])
            for entry in entries:
                path = os.path.join(base, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = aar.read(entry)
                if entry.endswith('.xml'):
                    data = clean(data.decode('utf-8')).encode('utf-8')
                with open(path, 'wb') as f:
                    f.write(data)
            packages.append(package)
            res_dirs.append(os.path.join(base, 'res'))

command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', framework, '-S', 'src/main/res']
for folder in res_dirs:
    command += ['-S', folder]
command += ['-J', r_dir, '--extra-packages', ':'.join(sorted(set(packages))),
            '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)
# The hand-written R.java stays the app's R; aapt's copy of it is dropped.
os.remove(os.path.join(r_dir, 'com', 'valnoza', 'mobile', 'R.java'))

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
root = os.path.abspath('.')
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
            f'android_resource_apk={root}/target/resources.ap_\n'
            f'android_merged_assets={root}/src/main/assets\n'
            'android_custom_package=com.valnoza.mobile\n')
