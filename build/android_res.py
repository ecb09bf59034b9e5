#!/usr/bin/env python3
"""Android part of the Maven build (no Android SDK here): run by exec-maven-plugin.

1. Unzips the AARs that maven-dependency-plugin copied: classes into target/classes (main) and
   target/test-classes (test).
2. Links the app's res/ and assets/ with the AARs' res/ by Debian's aapt2 into target/resources.ap_,
   pinning every id of the app's R.java (and failing on any difference).
3. Writes the libraries' R classes (androidx.appcompat.R, com.google.android.material.R, ...)
   with the ids of the linked table, and com/android/tools/test_config.properties for Robolectric.

Usage: android_res.py <project dir> <build dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

project, target, framework = sys.argv[1:4]
aars = os.path.join(target, "aars")
work = os.path.join(target, "android")
os.makedirs(work, exist_ok=True)


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("failed: " + " ".join(cmd[:3]))
    return result.stdout


def unpack(kind, classes, skip=()):
    """Unzips each AAR once (but those in skip); returns {name: folder}."""
    folders = {}
    source = os.path.join(aars, kind)
    for name in sorted(os.listdir(source)) if os.path.isdir(source) else []:
        if not name.endswith(".aar") or name[:-4] in skip:
            continue
        folder = os.path.join(work, kind, name[:-4])
        if not os.path.isdir(folder):
            with zipfile.ZipFile(os.path.join(source, name)) as aar:
                aar.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n.endswith((".class", ".kotlin_module"))])
        folders[name[:-4]] = folder
    return folders


main = unpack("main", os.path.join(target, "classes"))
unpack("test", os.path.join(target, "test-classes"), main)

# --- Framework symbols that android-all 35 has and Debian's framework-res.apk (API 29) lacks ------
# Newer libraries use them (android:lStar, @android:color/system_*). A second small package with
# id 0x01 holds them with their real ids, so that the libraries' resources link.
TYPES = {"attr": "attr", "color": "color", "dimen": "dimen", "style": "style", "string": "string",
         "integer": "integer", "bool": "bool", "id": "id", "drawable": "drawable", "array": "array",
         "fraction": "fraction", "layout": "layout", "anim": "anim", "animator": "animator",
         "interpolator": "interpolator", "mipmap": "mipmap", "transition": "transition", "raw": "raw",
         "xml": "xml", "font": "font", "plurals": "plurals", "menu": "menu"}
extra = os.path.join(work, "framework-extra.apk")
if not os.path.isfile(extra):
    known = set(re.findall(r"resource 0x01\w+ (\w+/\S+)", run("aapt2", "dump", "resources", framework)))
    android_all = os.path.join(aars, "android-all.jar")
    classes = ["android.R$" + t for t in TYPES]
    listing = run("javap", "-constants", "-cp", android_all, *classes)
    kind, missing = None, []
    for line in listing.splitlines():
        m = re.match(r"public final class android\.R\$(\w+)", line.strip())
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
        if m and kind and f"{kind}/{m.group(1)}" not in known:
            missing.append((kind, m.group(1), int(m.group(2)) & 0xFFFFFFFF))
    res = os.path.join(work, "framework-extra", "res", "values")
    os.makedirs(res, exist_ok=True)
    body = {
        "attr": '<attr name="{}" format="reference|string|color|dimension|boolean|integer|float|fraction"/>',
        "color": '<color name="{}">#ff000000</color>', "dimen": '<dimen name="{}">0dp</dimen>',
        "style": '<style name="{}"/>', "string": '<string name="{}"></string>',
        "integer": '<integer name="{}">0</integer>', "bool": '<bool name="{}">false</bool>',
        "id": '<item type="id" name="{}"/>', "drawable": '<drawable name="{}">#00000000</drawable>',
    }
    with open(os.path.join(res, "values.xml"), "w") as out:
        out.write("<resources>\n")
        for kind, name, value in missing:
            if kind in body:
                out.write("  " + body[kind].format(name) + "\n")
                out.write(f'  <public type="{kind}" name="{name}" id="0x{value:08x}"/>\n')
        out.write("</resources>\n")
    manifest = os.path.join(work, "framework-extra", "AndroidManifest.xml")
    with open(manifest, "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    flat = os.path.join(work, "framework-extra.zip")
    run("aapt2", "compile", "--dir", os.path.join(work, "framework-extra", "res"), "-o", flat)
    run("aapt2", "link", "-x", "--manifest", manifest, "-o", extra, flat)

# --- Libraries' res/, compiled once each ----------------------------------------------------------
def expand_macros(res):
    """Debian's aapt2 predates <macro>: put each macro's value where @macro/name stands."""
    macros = {}
    pattern = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
    files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    for path in files:
        text = open(path, encoding="utf-8").read()
        if "<macro" in text:
            macros.update(pattern.findall(text))
            open(path, "w", encoding="utf-8").write(pattern.sub("", text))
    if not macros:
        return
    ref = re.compile(r"@macro/([\w.]+)")
    for _ in range(5):
        for name, value in macros.items():
            macros[name] = ref.sub(lambda m: macros[m.group(1)], value)
    for path in files:
        text = open(path, encoding="utf-8").read()
        if "@macro/" in text:
            open(path, "w", encoding="utf-8").write(ref.sub(lambda m: macros[m.group(1)].strip(), text))


libraries = []
for name, folder in main.items():
    res = os.path.join(folder, "res")
    flat = os.path.join(work, "flat", name + ".zip")
    if os.path.isdir(res) and os.listdir(res):
        if not os.path.isfile(flat):
            os.makedirs(os.path.dirname(flat), exist_ok=True)
            expand_macros(res)
            run("aapt2", "compile", "--dir", res, "-o", flat)
        libraries.append(flat)

# --- The app ------------------------------------------------------------------------------------
r_java = os.path.join(project, "src/main/java/com/garrolio/app/R.java")
pinned = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m:
        pinned[(kind, m.group(1))] = int(m.group(2), 16)

app_res = os.path.join(project, "src/main/res")
names = {}
for d, _, fs in os.walk(app_res):
    for f in fs:
        if f.endswith(".xml") and os.path.basename(d).startswith("values"):
            for n in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(d, f), encoding="utf-8").read()):
                names[("style", n.replace(".", "_"))] = n
stable = os.path.join(work, "app.ids")
with open(stable, "w") as f:
    for (k, n), v in sorted(pinned.items()):
        f.write(f"com.garrolio.app:{k}/{names.get((k, n), n)} = 0x{v:08x}\n")

app_flat = os.path.join(work, "app.zip")
if os.path.exists(app_flat):
    os.remove(app_flat)
run("aapt2", "compile", "--dir", app_res, "-o", app_flat)

assets = os.path.join(work, "assets")
shutil.rmtree(assets, ignore_errors=True)
if os.path.isdir(os.path.join(project, "src/main/assets")):
    shutil.copytree(os.path.join(project, "src/main/assets"), assets)
for d, _, fs in os.walk(os.path.join(target, "leaflet")):
    for f in fs:
        if f in ("leaflet.js", "leaflet.css"):
            os.makedirs(os.path.join(assets, "map"), exist_ok=True)
            shutil.copy(os.path.join(d, f), os.path.join(assets, "map", f))

apk = os.path.join(target, "resources.ap_")
symbols = os.path.join(work, "symbols")
os.makedirs(symbols, exist_ok=True)
cmd = ["aapt2", "link", "-o", apk, "--manifest", os.path.join(project, "src/main/AndroidManifest.xml"),
       "-I", framework, "-I", extra, "--stable-ids", stable, "--auto-add-overlay",
       "--no-version-vectors", "--output-text-symbols", os.path.join(symbols, "R.txt")]
if os.path.isdir(assets):
    cmd += ["-A", assets]
for flat in libraries:
    cmd += ["-R", flat]
cmd += ["-R", app_flat]
run(*cmd)

# --- R classes ----------------------------------------------------------------------------------
def read_symbols(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


linked = read_symbols(os.path.join(symbols, "R.txt"))
wrong = [f"R.{k}.{n}: R.java 0x{v:08x}, linked {linked.get((k, n), ('', 'missing'))[1]}"
         for (k, n), v in sorted(pinned.items())
         if (k, n) not in linked or int(linked[(k, n)][1], 16) != v]

generated = os.path.join(target, "generated-sources", "android-r")
shutil.rmtree(generated, ignore_errors=True)
for name, folder in main.items():
    text_symbols = os.path.join(folder, "R.txt")
    manifest = os.path.join(folder, "AndroidManifest.xml")
    if not os.path.isfile(text_symbols) or not os.path.isfile(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    own = read_symbols(text_symbols)
    if not own:
        continue
    kinds = {}
    for (k, n) in own:
        if (k, n) in linked:
            kinds.setdefault(k, []).append(n)
    out = os.path.join(generated, package.replace(".", "/"))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for k in sorted(kinds):
            f.write(f"  public static final class {k} {{\n")
            for n in sorted(kinds[k]):
                typ, value = linked[(k, n)]
                if typ == "int[]":
                    f.write(f"    public static final int[] {n} = {value};\n")
                else:
                    f.write(f"    public static int {n} = {value};\n")
            f.write("  }\n")
        f.write("}\n")

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={os.path.join(project, 'src/main/AndroidManifest.xml')}\n")
    f.write(f"android_resource_apk={apk}\n")
    f.write("android_custom_package=com.garrolio.app\n")

if wrong:
    sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(wrong))
