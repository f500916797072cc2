#!/usr/bin/env python3
"""AARs for a plain Maven build (stdlib only).

`aars.py prepare` (run by tools/build before Maven): writes the build extension that maps type `aar` to a
jar on the class path, asks Maven for the dependency graph, fetches every AAR in it and writes, into the
project-local file repository .aars/, G/A/V/A-V.jar (classes.jar + libs/*.jar) with its POM, the AAR and
maven-metadata.xml. A stamp (hash of pom.xml and this script) makes re-runs free.

`aars.py res <classpath>` (run by the pom in generate-sources): links src/main/res with every resolved
AAR's res/ by aapt into target/resources.ap_, compiles one R class per library package into
target/classes and writes Robolectric's com/android/tools/test_config.properties.
"""
import hashlib, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.join(ROOT, '.aars')
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
EXT = ('local.build', 'aar-handler', '1')

COMPONENTS = b"""<component-set><components><component>
<role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
<implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
<configuration><type>aar</type><extension>jar</extension><language>java</language>
<addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
"""


def mvn(*args, cwd=ROOT):
    subprocess.run(['mvn', '-B', '-q', *args], cwd=cwd, check=True)


def m2():
    return os.path.expanduser('~/.m2/repository')


def write(path, data):
    """Writes a file with the .sha1 Maven checks it against."""
    with open(path, 'wb') as f:
        f.write(data)
    with open(path + '.sha1', 'w') as f:
        f.write(hashlib.sha1(data).hexdigest())


def put(g, a, v, jar_bytes, pom_bytes):
    """Places one artifact with its POM and metadata in the file repository."""
    d = os.path.join(REPO, *g.split('.'), a)
    os.makedirs(os.path.join(d, v), exist_ok=True)
    write(os.path.join(d, v, f'{a}-{v}.jar'), jar_bytes)
    write(os.path.join(d, v, f'{a}-{v}.pom'), pom_bytes)
    versions = sorted(x for x in os.listdir(d) if os.path.isdir(os.path.join(d, x)))
    write(os.path.join(d, 'maven-metadata.xml'), (
        f'<metadata><groupId>{g}</groupId><artifactId>{a}</artifactId><versioning>'
        f'<release>{versions[-1]}</release><versions>'
        + ''.join(f'<version>{x}</version>' for x in versions)
        + '</versions></versioning></metadata>\n').encode())


def simple_pom(g, a, v, deps=''):
    return (f'<project><modelVersion>4.0.0</modelVersion><groupId>{g}</groupId><artifactId>{a}</artifactId>'
            f'<version>{v}</version><dependencies>{deps}</dependencies></project>\n').encode()


def prepare():
    pom = open(os.path.join(ROOT, 'pom.xml'), 'rb').read()
    stamp = hashlib.sha256(pom + open(__file__, 'rb').read()).hexdigest()
    stamp_file = os.path.join(REPO, '.stamp')
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp:
        return
    os.makedirs(REPO, exist_ok=True)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        z.writestr('META-INF/plexus/components.xml', COMPONENTS)
    put(*EXT, buf.getvalue(), simple_pom(*EXT))
    # The whole graph, POMs only.
    graph = os.path.join(REPO, 'graph.txt')
    mvn('org.apache.maven.plugins:maven-dependency-plugin:3.8.1:collect', '-DoutputFile=' + graph)
    repo = m2()
    nodes = set()
    for line in open(graph):
        m = re.match(r'\s*([\w.\-]+):([\w.\-]+):(\w+):(?:[\w.\-]+:)?([\w.\-]+):(\w+)', line)
        if m:
            g, a, _, v, _ = m.groups()
            p = os.path.join(repo, *g.split('.'), a, v, f'{a}-{v}.pom')
            if os.path.exists(p) and re.search(rb'<packaging>\s*aar\s*</packaging>', open(p, 'rb').read()):
                nodes.add((g, a, v))
    # Fetch each AAR (no transitive dependencies) with a throw-away pom that knows no extension.
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v in sorted(nodes))
    fetch = os.path.join(REPO, 'fetch')
    os.makedirs(fetch, exist_ok=True)
    with open(os.path.join(fetch, 'pom.xml'), 'wb') as f:
        f.write(simple_pom('local.build', 'fetch', '1', deps))
    mvn('org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve', cwd=fetch)
    for g, a, v in sorted(nodes):
        base = os.path.join(repo, *g.split('.'), a, v, f'{a}-{v}')
        out = io.BytesIO()
        seen = set()
        with zipfile.ZipFile(base + '.aar') as aar, zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as jar:
            for inner in [n for n in aar.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]:
                with zipfile.ZipFile(io.BytesIO(aar.read(inner))) as cj:
                    for e in cj.infolist():
                        if e.filename not in seen and not e.is_dir():
                            seen.add(e.filename)
                            jar.writestr(e.filename, cj.read(e))
        put(g, a, v, out.getvalue(), open(base + '.pom', 'rb').read())
        shutil.copy(base + '.aar', os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.aar'))
        # Failed look-ups of the jar before it was here would be cached.
        for stale in (base + '.jar.lastUpdated', os.path.join(repo, *g.split('.'), a, 'resolver-status.properties')):
            if os.path.exists(stale):
                os.remove(stale)
    with open(stamp_file, 'w') as f:
        f.write(stamp)


def framework_attrs():
    """Names of the framework's attributes, as aapt 29 knows them."""
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+)', out))


def res(classpath):
    gen = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(gen, ignore_errors=True)
    known = framework_attrs()
    libs = []  # (package, res dir or None, R.txt text)
    for jar in classpath.split(os.pathsep):
        aar = jar[:-4] + '.aar'
        if not jar.endswith('.jar') or not os.path.exists(aar):
            continue
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode()
            pkg = re.search(r'package="([\w.]+)"', manifest).group(1)
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            resdir = None
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                resdir = os.path.join(gen, str(len(libs)))
                for n in names:
                    if n.startswith('res/') and not n.endswith('/'):
                        data = z.read(n)
                        if n.endswith('.xml'):
                            data = clean(data.decode(), known).encode()
                        p = os.path.join(resdir, n[4:])
                        os.makedirs(os.path.dirname(p), exist_ok=True)
                        with open(p, 'wb') as f:
                            f.write(data)
        libs.append((pkg, resdir, rtxt))
    out = os.path.join(TARGET, 'aapt')
    os.makedirs(out, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    # aapt 29 knows no service types newer than API 29 (specialUse); Robolectric reads the manifest itself.
    manifest = open(os.path.join(ROOT, 'src/main/AndroidManifest.xml')).read()
    manifest = re.sub(r'\s+android:foregroundServiceType="specialUse"', '', manifest)
    with open(os.path.join(out, 'AndroidManifest.xml'), 'w') as f:
        f.write(manifest)
    cmd = ['aapt', 'package', '-f', '--no-crunch', '--auto-add-overlay', '-M',
           os.path.join(out, 'AndroidManifest.xml'), '-I', FRAMEWORK, '-F', apk, '-J', out, '-m',
           '--output-text-symbols', out, '-S', os.path.join(ROOT, 'src/main/res')]
    for _, d, _ in libs:
        if d:
            cmd += ['-S', d]
    cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
    subprocess.run(cmd, check=True)
    linked = parse_rtxt(open(os.path.join(out, 'R.txt')).read())
    check_app_ids(linked)
    write_lib_r(libs, linked)
    cfg = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={apk}\n'
                f'android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
                f'android_merged_assets={ROOT}/src/main/assets\n'
                f'android_custom_package=life.lazyfox.app\n')


def clean(text, known):
    """Drops what aapt 29 rejects: framework attributes it does not know, aapt2's <id name=…/>."""
    def unknown(name):
        return name not in known
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: '' if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r'"\?android:attr/(\w+)"', lambda m: '""' if unknown(m.group(1)) else m.group(0), text)
    return re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)


def parse_rtxt(text):
    """{(type, name): value text} from an R.txt."""
    out = {}
    for line in text.splitlines():
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)$', line)
        if m:
            out[(m.group(2), m.group(3))] = (m.group(1), m.group(4).strip())
    return out


def check_app_ids(linked):
    """Every id the committed R.java gives must come out of the link unchanged (res/values/public.xml)."""
    src = open(os.path.join(ROOT, 'src/main/java/life/lazyfox/app/R.java')).read()
    for typ, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', src, re.S):
        for name, val in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
            got = linked.get((typ, name), (None, None))[1]
            if got is None or int(got, 16) != int(val, 16):
                sys.exit(f'R.{typ}.{name}: R.java says {val}, linked table says {got}')


def write_lib_r(libs, linked):
    """One R per library package with the linked table's ids (compiled into target/classes)."""
    src = os.path.join(TARGET, 'lib-r')
    shutil.rmtree(src, ignore_errors=True)
    files = []
    done = set()
    for pkg, _, rtxt in libs:
        if not rtxt.strip() or pkg in done or pkg == 'life.lazyfox.app':
            continue
        done.add(pkg)
        types = {}
        for (typ, name), (kind, val) in parse_rtxt(rtxt).items():
            kind2, val2 = linked.get((typ, name), (kind, val))
            if kind2 == 'int[]':
                val2 = 'new int[] ' + val2
            types.setdefault(typ, []).append(f'    public static {kind2} {name} = {val2};')
        body = ''.join(f'  public static final class {t} {{\n' + '\n'.join(v) + '\n  }\n'
                       for t, v in sorted(types.items()))
        p = os.path.join(src, *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, 'w') as f:
            f.write(f'package {pkg};\n\npublic final class R {{\n{body}}}\n')
        files.append(p)
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    if files:
        with open(os.path.join(src, 'files.txt'), 'w') as f:
            f.write('\n'.join(files))
        subprocess.run(['javac', '-nowarn', '-J-Xmx1g', '-d', classes, '@' + os.path.join(src, 'files.txt')],
                       check=True)


if __name__ == '__main__':
    if sys.argv[1] == 'prepare':
        prepare()
    elif sys.argv[1] == 'res':
        res(sys.argv[2])
