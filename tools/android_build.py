#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources.

1. Resources: unpacks res/ of every Android library (AAR) on the class path and runs aapt over
   src/main/res and them, making R for the app package and for each library package, and the
   resource table that Robolectric loads, with the app's and the libraries' assets.
2. Sources: links every source file of src/main/java into target/generated-sources/included,
   except those named in left-out.txt (files that don't compile yet, each with why); likewise
   src/test/kotlin into target/generated-test-sources/included, less tests listed as test/<path>.
3. Robolectric's test_config.properties, pointing at the manifest and resources.

Usage: android_build.py <project dir> <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.talvedor.lushu.android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def left_out(project):
    names = set()
    path = os.path.join(project, "left-out.txt")
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            line = line.strip()
            if line and not line.startswith("#"):
                names.add(line.split(":", 1)[0].strip())
    return names


def link_sources(project, target, kind="main"):
    # Tests are listed as "test/<path under src/test/kotlin>": a test whose subject is left out.
    src = os.path.join(project, "src", *(("main", "java") if kind == "main" else ("test", "kotlin")))
    out = os.path.join(target, "generated-sources" if kind == "main" else "generated-test-sources", "included")
    shutil.rmtree(out, ignore_errors=True)
    listed = left_out(project)
    skipped = {n[5:] for n in listed if n.startswith("test/")} if kind == "test" else {n for n in listed if not n.startswith("test/")}
    count = 0
    for folder, _, files in os.walk(src):
        for name in files:
            path = os.path.join(folder, name)
            rel = os.path.relpath(path, src)
            if rel in skipped:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)
            count += 1
    print(f"android_build: {count} {kind} source files compile, {len(skipped)} left out (left-out.txt)")


def fix_values(text):
    # aapt 1 reads neither <id name="x"/> nor attributes that API 29's framework lacks.
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<item\s+name="android:lStar">[^<]*</item>', "", text)
    return text


def unpack_aars(target):
    libraries = []
    classpath = open(os.path.join(target, "classpath.txt")).read().strip().split(os.pathsep)
    root = os.path.join(target, "aars")
    os.makedirs(root, exist_ok=True)
    for jar in classpath:
        aar = jar[:-4] + ".aar" if jar.endswith(".jar") else ""
        if not os.path.exists(aar):
            continue
        dest = os.path.join(root, os.path.basename(aar)[:-4])
        if not os.path.exists(os.path.join(dest, ".unpacked")):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry.startswith(("res/", "assets/")) or entry in ("R.txt", "AndroidManifest.xml"):
                        z.extract(entry, dest)
            for folder, _, files in os.walk(os.path.join(dest, "res")):
                for name in files:
                    if name.endswith(".xml"):
                        path = os.path.join(folder, name)
                        text = open(path, encoding="utf-8").read()
                        fixed = fix_values(text)
                        if fixed != text:
                            open(path, "w", encoding="utf-8").write(fixed)
            open(os.path.join(dest, ".unpacked"), "w").close()
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libraries.append((dest, package, manifest))
    return libraries


def merged_manifest(project, target, libraries):
    # The test build's manifest: the app's, plus the activities that test libraries declare
    # (ui-test-manifest's ComponentActivity), as the Android manifest merger would add them.
    text = open(os.path.join(project, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    extra = []
    for _, package, manifest in libraries:
        for activity in re.findall(r"<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>", manifest, re.S):
            extra.append(activity.replace('android:name=".', f'android:name="{package}.'))
    text = text.replace("</application>", "".join(e + "\n" for e in extra) + "    </application>")
    path = os.path.join(target, "AndroidManifest.xml")
    open(path, "w", encoding="utf-8").write(text)
    return path


def run_aapt(project, target, libraries, manifest, assets):
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(target, "resources.ap_")
    command = [
        "aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest, "-I", FRAMEWORK, "-J", r_dir, "-F", apk,
        "--custom-package", APP_PACKAGE, "-S", os.path.join(project, "src", "main", "res"), "-A", assets,
    ]
    packages = []
    for dest, package, _ in libraries:
        if os.path.isdir(os.path.join(dest, "res")):
            command += ["-S", os.path.join(dest, "res")]
        if os.path.exists(os.path.join(dest, "R.txt")) and package not in packages and package != APP_PACKAGE:
            packages.append(package)
    if packages:
        command += ["--extra-packages", ":".join(packages)]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stdout + result.stderr)
    return apk


def merged_assets(project, target, libraries):
    # The app's assets and its libraries' (pdfbox-android's fonts and glyph lists), as an Android
    # build packs them together.
    out = os.path.join(target, "merged-assets")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for source in [os.path.join(project, "src", "main", "assets")] + [os.path.join(d, "assets") for d, _, _ in libraries]:
        if os.path.isdir(source):
            shutil.copytree(source, out, dirs_exist_ok=True)
    return out


def robolectric_config(target, manifest, apk):
    folder = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


def main():
    project, target = sys.argv[1], sys.argv[2]
    libraries = unpack_aars(target)
    manifest = merged_manifest(project, target, libraries)
    apk = run_aapt(project, target, libraries, manifest, merged_assets(project, target, libraries))
    robolectric_config(target, manifest, apk)
    link_sources(project, target)
    link_sources(project, target, "test")


if __name__ == "__main__":
    main()
