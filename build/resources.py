#!/usr/bin/env python3
"""Resource step of the build (called by pom.xml in generate-sources): usage resources.py BASEDIR TARGETDIR

- unpacks each AAR (target/aar-files, copied there by the pom) into target/aar/NAME, and its classes.jar and
  libs/*.jar into target/classes, so that they are on the compile and test class paths (with each jar's
  .kotlin_module, which Kotlin needs to find a library's top-level functions such as PeriodicWorkRequestBuilder);
- takes each AAR's res/, leaving out the qualifiers that need a newer platform than
  Debian's framework-res.apk (API 29) knows;
- pins the first commit's resource ids: values/public.xml for every resource that src/main/res defines, taken from
  the first commit's R.java (which stays in the tree, out of the compile), and ids.xml for its R.id names;
- runs Debian's aapt: R.java for the app and for each library package, and target/app.ap_ (manifest, resources.arsc,
  res/ and assets) that Robolectric loads through com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29
NEWER = "lStar"  # platform attributes newer than MAX_API that library resources use outside -v30+ folders
res_dir = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
assets = os.path.join(base, "src/main/assets")


def aapt1_xml(text, macros):
    """Rewrites what aapt2 accepts and Debian's aapt 1 does not: <id> and <macro> tags, @id/ before its @+id/,
    a platform attribute given a format or newer than API 29, a percentage dimen, an attribute listed twice in a styleable."""
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'"@id/', '"@+id/', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'\s*<attr name="android:(%s)"\s*/>|\s+android:(%s)="[^"]*"' % (NEWER, NEWER), "", text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr\s[^>]*name="([^"]+)"', line)
            if a and line.rstrip().endswith("/>"):
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe, text, flags=re.S)


def qualifier_ok(dirname):
    m = re.search(r"-v(\d+)$", dirname)
    return not (m and int(m.group(1)) > MAX_API)


# 1. library classes, resources and packages
aar_root = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
files_dir = os.path.join(target, "aar-files")
for f in sorted(os.listdir(files_dir)) if os.path.isdir(files_dir) else []:
    dst = os.path.join(aar_root, f[:-len(".aar")])
    if os.path.isdir(dst):
        continue
    with zipfile.ZipFile(os.path.join(files_dir, f)) as z:
        z.extractall(dst)
    for root, _, jars in os.walk(dst):
        for j in jars:
            if j.endswith(".jar"):
                with zipfile.ZipFile(os.path.join(root, j)) as z:
                    z.extractall(classes, [n for n in z.namelist()
                                            if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])

lib_res, packages = [], []
filtered_root = os.path.join(target, "aar-res")
for name in sorted(os.listdir(aar_root)) if os.path.isdir(aar_root) else []:
    aar = os.path.join(aar_root, name)
    man = os.path.join(aar, "AndroidManifest.xml")
    if os.path.exists(man):
        pkg = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read())
        if pkg and pkg.group(1) not in packages:
            packages.append(pkg.group(1))
    src = os.path.join(aar, "res")
    if not os.path.isdir(src) or not os.listdir(src):
        continue
    dst = os.path.join(filtered_root, name)
    if not os.path.isdir(dst):
        for d in os.listdir(src):
            if qualifier_ok(d):
                shutil.copytree(os.path.join(src, d), os.path.join(dst, d))
        macros = {}
        for root, _, fs in os.walk(dst):
            for f in fs:
                if f.endswith(".xml"):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding="utf-8").read()))
        for root, _, fs in os.walk(dst):
            for f in fs:
                if f.endswith(".xml"):
                    p = os.path.join(root, f)
                    with open(p, encoding="utf-8") as fh:
                        text = fh.read()
                    with open(p, "w", encoding="utf-8") as fh:
                        fh.write(aapt1_xml(text, macros))
    if os.path.isdir(dst):
        lib_res.append(dst)

# 2. pinned ids
first, rtype = {}, None
for line in open(os.path.join(base, "src/main/java/com/obrivio/tv/R.java"), encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        rtype = m.group(1)
    m = re.search(r"public static int (\w+) = (0x[0-9a-f]+);", line)
    if m:
        first.setdefault(rtype, {})[m.group(1)] = m.group(2)

defined = {}
value_tags = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "array": "array",
              "string-array": "array", "integer-array": "array", "integer": "integer", "bool": "bool"}
for root, _, files in os.walk(res_dir) if os.path.isdir(res_dir) else []:
    folder = os.path.basename(root)
    rtype = folder.split("-")[0]
    for f in files:
        path = os.path.join(root, f)
        if rtype == "values":
            text = open(path, encoding="utf-8").read()
            for tag, n in re.findall(r'<([a-z-]+)\s+name="([^"]+)"', text):
                if tag == "item":
                    continue
                if tag in value_tags:
                    defined.setdefault(value_tags[tag], {})[n.replace(".", "_")] = n
            for t, n in re.findall(r'<item\s+type="([a-z]+)"\s+name="([^"]+)"', text):
                defined.setdefault(t, {})[n] = n
        else:
            defined.setdefault(rtype, {})[f.split(".")[0]] = f.split(".")[0]

gen = os.path.join(target, "gen-res/values")
os.makedirs(gen, exist_ok=True)
with open(os.path.join(gen, "ids.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for n in sorted(first.get("id", {})):
        out.write(f'  <item type="id" name="{n}"/>\n')
    out.write("</resources>\n")
with open(os.path.join(gen, "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for t, names in sorted(first.items()):
        for n, v in sorted(names.items()):
            if t == "id" or n in defined.get(t, {}):
                out.write(f'  <public type="{t}" name="{defined.get(t, {}).get(n, n)}" id="{v}"/>\n')
    out.write("</resources>\n")

# 3. aapt
r_out = os.path.join(target, "generated-sources/r")
shutil.rmtree(r_out, ignore_errors=True)
os.makedirs(r_out)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", FRAMEWORK, "-J", r_out, "-F", os.path.join(target, "app.ap_"),
       "-S", os.path.join(target, "gen-res")]
if os.path.isdir(res_dir):
    cmd += ["-S", res_dir]
for d in lib_res:
    cmd += ["-S", d]
if os.path.isdir(assets):
    cmd += ["-A", assets]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit(r.returncode)

# The libraries' code reads a styleable index for each platform attribute that step 1 left out; it gets the index of
# the library's own attribute of that name (androidx.core's lStar stands for android:lStar before API 31).
for root, _, fs in os.walk(r_out):
    for f in fs:
        p = os.path.join(root, f)
        text = open(p, encoding="utf-8").read()
        extra = "".join(f"        public static final int {m.group(1)}_android_{m.group(2)} = {m.group(3)};\n"
                        for m in re.finditer(r"int (\w+)_(%s) = (\d+);" % NEWER, text)
                        if f"{m.group(1)}_android_{m.group(2)} =" not in text)
        if extra:
            text = text.replace("    public static final class styleable {\n", "    public static final class styleable {\n" + extra, 1)
            open(p, "w", encoding="utf-8").write(text)

# 4. Robolectric reads the packaged resources, the manifest and the assets from the test class path
cfg = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w", encoding="utf-8") as out:
    out.write(f"android_merged_manifest={manifest}\n")
    out.write(f"android_resource_apk={os.path.join(target, 'app.ap_')}\n")
    out.write(f"android_merged_assets={assets}\n")
    out.write("android_custom_package=com.obrivio.tv\n")
