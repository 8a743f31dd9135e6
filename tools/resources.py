#!/usr/bin/env python3
"""The resource step of the Maven build (generate-sources).

Unpacks each AAR that Maven copied to <build>/aar, puts its classes on the class path (extracted
into <build>/classes, the test-only ones into <build>/test-classes), rewrites its resources so that
Debian's aapt (API 29) takes them, compiles them with src/main/res into the resource APK and
writes R for the app and for each library, then the test_config.properties Robolectric reads.
Usage: resources.py PROJECT_DIR BUILD_DIR
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

project, build = sys.argv[1], sys.argv[2]
TEST_ONLY = ("monitor-",)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
for prefix, uri in (("android", "http://schemas.android.com/apk/res/android"),
                    ("app", "http://schemas.android.com/apk/res-auto"),
                    ("tools", "http://schemas.android.com/tools"),
                    ("aapt", "http://schemas.android.com/aapt"),
                    ("xliff", "urn:oasis:names:tc:xliff:document:1.2")):
    ET.register_namespace(prefix, uri)
ANDROID = "{http://schemas.android.com/apk/res/android}"
# android:lStar (API 31) is unknown to aapt 29: it is left out of the styleables and put back into
# the generated R, since the libraries' code reads R.styleable.X_android_lStar.
LSTAR_ID = 0x01010647
LSTAR_STYLEABLES = set()


def keep_folder(name):
    """Leaves out API 30+ folders and translations (aapt 1 and the tests need neither)."""
    for q in name.split("-")[1:]:
        if re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30:
            return False
        if re.fullmatch(r"[a-z]{2,3}|r[A-Z]{2}|b\+.*", q):
            return False
    return True


def rewrite_values(path, macros):
    text = open(path, encoding="utf-8").read()
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    root = ET.fromstring(text)
    for parent in list(root.iter()):
        seen = set()
        for child in list(parent):
            name = child.get("name", "")
            if child.tag == "macro" or name == "android:lStar":
                if parent.tag == "declare-styleable":
                    LSTAR_STYLEABLES.add(parent.get("name"))
                parent.remove(child)
                continue
            if child.tag == "id":
                child.tag = "item"
                child.set("type", "id")
                child.text = None
            elif child.tag == "dimen" and (child.text or "").strip().endswith("%"):
                child.tag = "item"
                child.set("type", "dimen")
                child.set("format", "fraction")
            elif child.tag == "attr" and name.startswith("android:"):
                child.attrib.pop("format", None)
            if parent.tag == "declare-styleable" and child.tag == "attr":
                if name in seen:
                    parent.remove(child)
                seen.add(name)
    return ET.tostring(root, encoding="unicode")


def copy_res(src, dst):
    """Copies a res folder to dst with the rewrites; returns the @id names it references."""
    macros = {}
    for f in glob.glob(os.path.join(src, "values*", "*.xml")):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    ids = set()
    for folder in sorted(os.listdir(src)):
        if not keep_folder(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            if folder.startswith("values"):
                text = rewrite_values(s, macros)
            else:
                text = open(s, encoding="utf-8").read()
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', text))
            open(d, "w", encoding="utf-8").write(text)
    if ids:
        os.makedirs(os.path.join(dst, "values"), exist_ok=True)
        with open(os.path.join(dst, "values", "zz_referenced_ids.xml"), "w") as out:
            out.write("<resources>\n")
            for i in sorted(ids):
                out.write(f'    <item type="id" name="{i}"/>\n')
            out.write("</resources>\n")


def restore_lstar(r_java, styleables):
    text = open(r_java, encoding="utf-8").read()
    for name in styleables:
        m = re.search(r"(public static final int\[\] %s = \{)([^}]*)(\};)" % re.escape(name), text)
        if not m:
            continue
        old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
        new = sorted(old + [LSTAR_ID])
        text = text[:m.start(2)] + "\n            " + ", ".join("0x%08x" % v for v in new) + "\n        " + text[m.end(2):]
        def reindex(f):
            return "%s = %d;" % (f.group(1), new.index(old[int(f.group(2))]))
        text = re.sub(r"(public static final int %s_\w+) = (\d+);" % re.escape(name), reindex, text)
        text = text.replace(m.group(1), "public static final int %s_android_lStar = %d;\n        %s"
                            % (name, new.index(LSTAR_ID), m.group(1)), 1)
    open(r_java, "w", encoding="utf-8").write(text)


def main():
    aars = sorted(glob.glob(os.path.join(build, "aar", "*.aar")))
    res_dirs, packages, styleables = [], [], set()
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(build, "aar-x", name)
        stamp = os.path.join(out, ".done-2")
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            classes = os.path.join(build, "test-classes" if name.startswith(TEST_ONLY) else "classes")
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
            if os.path.isdir(os.path.join(out, "res")):
                LSTAR_STYLEABLES.clear()
                copy_res(os.path.join(out, "res"), os.path.join(out, "res-aapt"))
                open(os.path.join(out, "lstar.txt"), "w").write("\n".join(sorted(LSTAR_STYLEABLES)))
            open(stamp, "w").close()
        if os.path.exists(os.path.join(out, "lstar.txt")):
            styleables.update(open(os.path.join(out, "lstar.txt")).read().split())
        if os.path.isdir(os.path.join(out, "res-aapt")) and os.listdir(os.path.join(out, "res-aapt")):
            res_dirs.append(os.path.join(out, "res-aapt"))
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    app_res = os.path.join(build, "res-app")
    shutil.rmtree(app_res, ignore_errors=True)
    copy_res(os.path.join(project, "src", "main", "res"), app_res)
    gen = os.path.join(build, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(build, "resources.ap_")
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-J", gen, "-M", manifest, "-I", FRAMEWORK, "-F", apk, "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    assets = os.path.join(project, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)

    for r_java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        restore_lstar(r_java, styleables)

    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_resource_apk={apk}\n")
        out.write(f"android_merged_manifest={manifest}\n")
        out.write("android_custom_package=secret.hide.calculator\n")


main()
