#!/usr/bin/env python3
"""Android build step for Maven (run in generate-sources by pom.xml).

Maven puts no AAR on a class path and Debian's aapt (v1) rejects some constructs of current AARs.
So this script, for the AARs that maven-dependency-plugin copied to target/aars:
  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
     target/test-classes);
  2. copies each AAR's res folder, rewriting what aapt v1 can't read;
  3. pins each app resource that exists to its number in the first commit's R.java (a generated
     public.xml beside a copy of src/main/res) and links it with them into target/resources.ap_,
     writing the libraries' R classes to target/generated-sources/r (the app keeps its own R.java);
  4. writes com/android/tools/test_config.properties, through which Robolectric finds the
     manifest and the resource apk.
Usage: android.py <project dir> <build dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("monitor-", "espresso-idling-resource-")

root, build = (os.path.abspath(a) for a in sys.argv[1:3])
aars = sorted(glob.glob(os.path.join(build, "aars", "*.aar")))
res_out = os.path.join(build, "aar-res")
r_out = os.path.join(build, "generated-sources", "r")
apk = os.path.join(build, "resources.ap_")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(root, "src", "main", "res")
app_java = os.path.join(root, "src", "main", "java")
r_java = os.path.join(app_java, "com", "valrono", "app", "R.java")


def newest(paths):
    return max((os.path.getmtime(p) for p in paths), default=0)


def unpack_classes(aar, name):
    dest = os.path.join(build, "test-classes" if name.startswith(TEST_ONLY) else "classes")
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as j:
                    for f in j.namelist():
                        if f.endswith(".class") or (not f.endswith("/") and not f.startswith("META-INF/MANIFEST")):
                            j.extract(f, dest)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">(\s*[0-9.]+%\s*)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')

    def styleable(m):  # no format on android: attrs inside styleables
        return re.sub(r"<attr [^>]*>", lambda a: re.sub(r'\s*format="[^"]*"', "", a.group(0))
                      if 'name="android:' in a.group(0) else a.group(0), m.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def copy_res(aar, name):
    """Returns the AAR's package name, whether it has resources, and its R.txt."""
    dest = os.path.join(res_out, name)
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        symbols = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
        files = [f for f in z.namelist() if f.startswith("res/") and not f.endswith("/")]
        macros = {}
        for f in files:
            if "/values" in f:
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(f).decode()):
                    macros[m.group(1)] = m.group(2).strip()
        for f in files:
            folder = f.split("/")[1]
            version = re.search(r"-v(\d+)", folder)
            if version and int(version.group(1)) >= 30:
                continue
            data = z.read(f)
            if f.endswith(".xml"):
                text = data.decode()
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = fix_values(text) if folder.startswith("values") else text.replace("@id/", "@+id/")
                data = text.encode()
            path = os.path.join(dest, f)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(data)
    return package, bool(files), symbols


def pin_app_res(dest):
    """Copies src/main/res to dest with values/public.xml pinning what exists to R.java's ids."""
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(app_res, dest)
    present, ids = {}, set()  # (type, R.java name) -> name in the resources
    for path in glob.glob(app_res + "/*/*"):
        folder, file = path.split(os.sep)[-2:]
        text = open(path, errors="ignore").read() if file.endswith(".xml") else ""
        ids.update(re.findall(r"@\+id/(\w+)", text))
        if folder.startswith("values"):
            for tag, kind, name in re.findall(r'<(\w+)(?: type="(\w+)")? name="([\w.]+)"', text):
                present[(kind or tag, name.replace(".", "_"))] = name
        else:
            present[(folder.split("-")[0], file.split(".")[0])] = file.split(".")[0]
    for path in glob.glob(app_java + "/**/*.kt", recursive=True):
        ids.update(re.findall(r"\bR\.id\.(\w+)", open(path).read()))
    lines, declared = [], []
    for kind, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", open(r_java).read(), re.S):
        for name, number in re.findall(r"public static int (\w+) = (\d+);", body):
            if (kind, name) in present or (kind == "id" and name in ids):
                real = present.get((kind, name), name)  # R.java spells a style's dots as underscores
                lines.append(f'  <public type="{kind}" name="{real}" id="0x{int(number):08x}"/>')
                if kind == "id":
                    declared.append(f'  <item type="id" name="{name}"/>')
    with open(os.path.join(dest, "values", "public.xml"), "w") as out:
        out.write("<resources>\n" + "\n".join(declared + lines) + "\n</resources>\n")


def write_library_r(package, symbols, final):
    """The library's R class: the names of its R.txt, with the numbers of the linked apk."""
    fields = []
    for line in symbols.splitlines():
        kind, name = line.split()[1:3]
        if (kind, name) in final:
            java_type, value = final[(kind, name)]
            fields.append((kind, f"        public static {java_type} {name} = {value};"))
    classes = {}
    for kind, field in fields:
        classes.setdefault(kind, []).append(field)
    body = "".join(f"    public static final class {k} {{\n" + "\n".join(v) + "\n    }\n" for k, v in classes.items())
    path = os.path.join(r_out, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    inputs = aars + [manifest, __file__, r_java] + glob.glob(app_res + "/**", recursive=True) \
        + glob.glob(app_java + "/**/*.kt", recursive=True)
    if os.path.exists(apk) and os.path.getmtime(apk) >= newest(inputs):
        return  # up to date
    shutil.rmtree(res_out, ignore_errors=True)
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    os.makedirs(os.path.join(build, "aapt"), exist_ok=True)
    libraries, res_dirs = {}, []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        unpack_classes(aar, name)
        package, has_res, symbols = copy_res(aar, name)
        if name.startswith(TEST_ONLY):
            continue
        if symbols.strip():
            libraries[package] = symbols
        if has_res:
            res_dirs += ["-S", os.path.join(res_out, name, "res")]
    pinned = os.path.join(build, "app-res")
    pin_app_res(pinned)
    subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                    "-M", manifest, "-I", FRAMEWORK, "-S", pinned, *res_dirs,
                    "-J", os.path.join(build, "aapt"), "--output-text-symbols", build, "-F", apk], check=True)
    # The app keeps the first commit's R.java; each library gets an R class of its own symbols.
    final = {}
    for line in open(os.path.join(build, "R.txt")):
        java_type, kind, name, value = line.rstrip("\n").split(" ", 3)
        final[(kind, name)] = (java_type, value)
    for package, symbols in libraries.items():
        write_library_r(package, symbols, final)
    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                  "android_custom_package=com.valrono.app\n")


main()
