#!/usr/bin/env python3
"""Build step (generate-sources): unpacks every AAR that Maven copied, puts its classes on the
class path (target/classes), rewrites the aapt2-only forms in its resources for Debian's aapt,
and links src/main/res with all AAR resources into one resources apk, generating R classes for
the app and every library package. Writes Robolectric's test_config.properties."""
import glob, os, re, subprocess, sys, zipfile

base = sys.argv[1] if len(sys.argv) > 1 else "."
target = os.path.join(base, "target")
aar_files = sorted(glob.glob(os.path.join(target, "aar-files", "*.aar")))
aar_dir = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
framework = glob.glob(os.path.join(target, "framework", "android-all-*.jar"))[0]


def unpack(aar):
    dest = os.path.join(aar_dir, os.path.basename(aar)[:-4])
    stamp = os.path.join(dest, ".unpacked")
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        fix_resources(os.path.join(dest, "res"))
        open(stamp, "w").close()
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if n.endswith(".class")])
    return dest


MACROS = {}


def collect_macros(res):
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            MACROS[name] = value


def fix_resources(res):
    """aapt2 forms that aapt 1 refuses, rewritten in the unpacked copy."""
    if not os.path.isdir(res):
        return
    collect_macros(res)
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = text
        folder = os.path.basename(os.path.dirname(f))
        if folder.startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if folder.startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def replace_macros(res):
    if not MACROS or not os.path.isdir(res):
        return
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        if "@macro/" in text:
            text = re.sub(r"@macro/([\w.]+)", lambda m: MACROS.get(m.group(1), m.group(0)), text)
            open(f, "w", encoding="utf-8").write(text)


def main():
    os.makedirs(classes, exist_ok=True)
    libs = [unpack(a) for a in aar_files]
    for lib in libs:
        collect_macros(os.path.join(lib, "res"))
    for lib in libs:
        replace_macros(os.path.join(lib, "res"))
    packages, res_dirs = [], []
    for lib in libs:
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
        if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res")):
            res_dirs.append(os.path.join(lib, "res"))
    packages.append("com.dormetor.shared")
    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(target, "resources.apk")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(base, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir(os.path.join(base, "src/main/assets")):
        cmd += ["-A", os.path.join(base, "src/main/assets")]
    cmd += ["--extra-packages", ":".join(packages), "-J", r_dir, "-F", apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        f.write("android_merged_manifest=%s\n" % os.path.abspath(os.path.join(base, "src/main/AndroidManifest.xml")))
        f.write("android_custom_package=com.dormetor.app\n")


main()
