#!/usr/bin/env python3
"""Android resources for the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR that maven-dependency-plugin listed: classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes), res/ compiled by aapt2.
2. Compiles src/main/res and links everything against the framework-res.apk given as argv[1],
   keeping the id of every field of the committed R.java (stable ids made from R.java), and fails
   when a linked id differs from R.java.
3. Writes an R class for every library package from its R.txt with the linked values, and the
   test_config.properties through which Robolectric finds the manifest and the linked resources.
"""
import os
import re
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "aar")
RES_OUT = os.path.join(TARGET, "res")
PACKAGE = "com.example.androidemptyproject"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
R_JAVA = os.path.join(ROOT, "src", "main", "java", *PACKAGE.split("."), "R.java")
APK = os.path.join(TARGET, "app.apk")


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("build-res: failed: " + " ".join(cmd[:2]))


def read_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p] if text else []


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-len(".aar")]
    out = os.path.join(WORK, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                z.extractall(classes_dir, [n for n in z.namelist()
                                           if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    return name, out, package


def parse_r_java():
    fields, current = [], None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"public static final class (\w+) \{", line)
        if m:
            current = m.group(1)
            continue
        m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and current:
            fields.append((current, m.group(1), int(m.group(2), 16)))
    return fields


def parse_symbols(path):
    """R.txt lines: 'int TYPE NAME VALUE' or 'int[] styleable NAME { V, V }'."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(package, r_txts, linked):
    classes = {}
    for r_txt in r_txts:
        for (rtype, name) in parse_symbols(r_txt):
            if (rtype, name) in linked:
                classes.setdefault(rtype, set()).add((name,) + linked[(rtype, name)])
    out_dir = os.path.join(TARGET, "generated-sources", "r", *package.split("."))
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype in sorted(classes):
            f.write("    public static final class %s {\n" % rtype)
            for name, kind, value in sorted(classes[rtype]):
                f.write("        public static final %s %s = %s;\n" % (kind, name, value))
            f.write("    }\n")
        f.write("}\n")


def main():
    framework = sys.argv[1]
    os.makedirs(WORK, exist_ok=True)
    os.makedirs(RES_OUT, exist_ok=True)
    runtime = read_list("aars.txt")
    test_only = [a for a in read_list("aars-test.txt") if a not in runtime]
    classes_dir = os.path.join(TARGET, "classes")
    test_classes_dir = os.path.join(TARGET, "test-classes")

    libraries, lib_zips = {}, []
    for aar in runtime:
        name, out, package = unpack(aar, classes_dir)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            zip_path = os.path.join(RES_OUT, name + ".zip")
            run("aapt2", "compile", "--dir", res, "-o", zip_path)
            lib_zips.append(zip_path)
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and package != PACKAGE:
            libraries.setdefault(package, []).append(r_txt)
    for aar in test_only:
        unpack(aar, test_classes_dir)

    app_zip = os.path.join(RES_OUT, "app.zip")
    run("aapt2", "compile", "--dir", APP_RES, "-o", app_zip)
    link = ["aapt2", "link", "-I", framework, "--manifest", MANIFEST, "--auto-add-overlay"] + lib_zips + ["-R", app_zip]

    # First link: learn each resource's real name (R.java mangles '.' into '_').
    first_ids = os.path.join(RES_OUT, "first-ids.txt")
    run(*link, "-o", os.path.join(RES_OUT, "first.apk"), "--emit-ids", first_ids)
    real_names = {}
    for line in open(first_ids, encoding="utf-8"):
        m = re.match(r"[\w.]+:(\w+)/(\S+) = ", line)
        if m:
            real_names[(m.group(1), re.sub(r"[.\-]", "_", m.group(2)))] = m.group(2)

    fields = parse_r_java()
    stable_ids = os.path.join(RES_OUT, "stable-ids.txt")
    with open(stable_ids, "w", encoding="utf-8") as f:
        for rtype, name, value in fields:
            f.write("%s:%s/%s = 0x%08x\n" % (PACKAGE, rtype, real_names.get((rtype, name), name), value))

    r_txt = os.path.join(RES_OUT, "R.txt")
    run(*link, "-o", APK, "--stable-ids", stable_ids, "--output-text-symbols", r_txt)
    linked = parse_symbols(r_txt)
    wrong = []
    for rtype, name, value in fields:
        got = linked.get((rtype, name))
        if got is not None and int(got[1], 16) != value:
            wrong.append("R.%s.%s: R.java 0x%08x, linked %s" % (rtype, name, value, got[1]))
    if wrong:
        sys.exit("build-res: linked ids differ from R.java:\n" + "\n".join(wrong))

    for package, r_txts in libraries.items():
        write_library_r(package, r_txts, linked)

    config_dir = os.path.join(test_classes_dir, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % APK)
        f.write("android_custom_package=%s\n" % PACKAGE)


if __name__ == "__main__":
    main()
