#!/usr/bin/env python3
"""Makes the Android libraries (AARs) that the build names usable by Maven.

Maven can't read an AAR: .mvn/aar-handler makes every aar dependency resolve as a jar, and this
script writes that jar. It resolves the project's dependencies; for each artifact that could not be
resolved, it fetches the .aar through a scratch project outside this one (where the handler isn't
loaded) and writes the AAR's classes.jar, merged with its libs/*.jar, beside it in the local
repository as <artifact>-<version>.jar. It repeats until everything resolves.
"""
import os
import re
import subprocess
import sys
import tempfile
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ANSI = re.compile(r"\x1b\[[0-9;]*m")
COORD = re.compile(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)")


def mvn(args, cwd):
    proc = subprocess.run(["mvn", "-B", *args], cwd=cwd, capture_output=True, text=True)
    return proc.returncode, ANSI.sub("", proc.stdout + proc.stderr)


def local_repository():
    rc, out = mvn(["help:evaluate", "-Dexpression=settings.localRepository", "-q", "-DforceStdout"], ROOT)
    path = out.strip().splitlines()[-1].strip() if out.strip() else ""
    if rc != 0 or not os.path.isdir(path):
        path = os.path.expanduser("~/.m2/repository")
    return path


def unresolved(out):
    found = set()
    for line in out.splitlines():
        if "could not be resolved" in line or "Could not find artifact" in line or "Failure to find" in line:
            found.update(COORD.findall(re.sub(r"for project \S+", "", line)))
    return found


def fetch_aars(coords, scratch):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>"
        for g, a, v in sorted(coords)
    )
    with open(os.path.join(scratch, "pom.xml"), "w") as f:
        f.write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            "<groupId>scratch</groupId><artifactId>aars</artifactId><version>1</version>"
            f"<dependencies>{deps}</dependencies></project>"
        )
    rc, out = mvn(["dependency:resolve"], scratch)
    if rc != 0:
        sys.exit("could not fetch these AARs:\n" + out[-4000:])


def write_jar(repo, group, artifact, version):
    folder = os.path.join(repo, *group.split("."), artifact, version)
    aar = os.path.join(folder, f"{artifact}-{version}.aar")
    jar = os.path.join(folder, f"{artifact}-{version}.jar")
    seen = set()
    with zipfile.ZipFile(aar) as src, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        inner = ["classes.jar"] + sorted(n for n in src.namelist() if n.startswith("libs/") and n.endswith(".jar"))
        for name in inner:
            if name not in src.namelist():
                continue
            with tempfile.TemporaryFile() as tmp:
                tmp.write(src.read(name))
                tmp.seek(0)
                with zipfile.ZipFile(tmp) as classes:
                    for entry in classes.infolist():
                        if entry.filename in seen:
                            continue
                        seen.add(entry.filename)
                        out.writestr(entry, classes.read(entry.filename))
        if not seen:
            out.writestr("META-INF/EMPTY", "")
    os.replace(jar + ".tmp", jar)
    marker = os.path.join(folder, "_remote.repositories")
    line = f"{artifact}-{version}.jar>=\n"
    existing = open(marker).read() if os.path.exists(marker) else ""
    if line not in existing:
        with open(marker, "a") as f:
            f.write(line)
    for stale in (jar + ".lastUpdated",):
        if os.path.exists(stale):
            os.remove(stale)


def main():
    repo = local_repository()
    done = set()
    for _ in range(30):
        rc, out = mvn(["dependency:resolve", "-DincludeScope=test"], ROOT)
        if rc == 0:
            print(f"fetch_aars: all dependencies resolve ({len(done)} AARs made usable)")
            return
        missing = unresolved(out) - done
        if not missing:
            sys.exit("fetch_aars: resolution fails for another reason:\n" + out[-4000:])
        with tempfile.TemporaryDirectory() as scratch:
            fetch_aars(missing, scratch)
        for g, a, v in missing:
            write_jar(repo, g, a, v)
        done |= missing
        print(f"fetch_aars: made {len(missing)} AARs usable: " + ", ".join(sorted(a for _, a, _ in missing)))
    sys.exit("fetch_aars: gave up after 30 rounds")


if __name__ == "__main__":
    main()
