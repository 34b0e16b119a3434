#!/usr/bin/env python3
"""Pre-build step of the Maven build (run in generate-sources, after copy-dependencies of the AARs).

Maven puts no AAR on a class path, so this unpacks each AAR's classes into target/classes (main
AARs) or target/test-classes (test-only AARs), runs Debian's aapt once over the app's and the
libraries' resources, compiles the generated R classes and writes Robolectric's test_config.
"""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
aars = os.path.join(target, 'aars')
work = os.path.join(target, 'android')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
framework = '/usr/share/android-framework-res/framework-res.apk'


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.endswith('module-info.class') or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$|META-INF/MANIFEST\.MF$', name):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            content = jar.read(entry)
            # Service files of several libraries share names: append, don't overwrite.
            mode = 'ab' if name.startswith('META-INF/services/') else 'wb'
            with open(path, mode) as out:
                if mode == 'ab' and os.path.exists(path) and os.path.getsize(path):
                    out.write(b'\n')
                out.write(content)


def fix_res(res):
    """aapt v1 with the API 29 framework-res cannot read two newer forms: mend them on copies."""
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            fixed = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', fixed)
            fixed = re.sub(r'\s+android:lStar="[^"]*"', '', fixed)
            if fixed != text:
                open(path, 'w', encoding='utf-8').write(fixed)


def main():
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = set(os.listdir(os.path.join(aars, 'main')))
    res_args, packages = [], []
    for name in sorted(os.listdir(os.path.join(aars, 'test'))):
        is_main = name in main_aars
        dest = classes if is_main else test_classes
        unpacked = os.path.join(work, 'aar', name[:-4])
        with zipfile.ZipFile(os.path.join(aars, 'test', name)) as aar:
            aar.extractall(unpacked)
        jars = [os.path.join(unpacked, 'classes.jar')]
        libs = os.path.join(unpacked, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                unpack_jar(jar, dest)
        res = os.path.join(unpacked, 'res')
        aar_manifest = os.path.join(unpacked, 'AndroidManifest.xml')
        if is_main and os.path.exists(aar_manifest):
            package = re.search(r'package="([^"]+)"', open(aar_manifest, encoding='utf-8').read()).group(1)
            if package not in packages:
                packages.append(package)
            if os.path.isdir(res) and os.listdir(res):
                fix_res(res)
                res_args += ['-S', res]
    gen = os.path.join(work, 'gen')
    os.makedirs(gen)
    apk = os.path.join(work, 'resources.ap_')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', manifest, '-S', os.path.join(root, 'src', 'main', 'res'), *res_args,
                    '-I', framework, '-J', gen, '--extra-packages', ':'.join(packages), '-F', apk], check=True)
    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes, *sources], check=True)
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                  'android_custom_package=app.garrerel.customer\n')


if __name__ == '__main__':
    sys.exit(main())
