#!/usr/bin/env python3
"""Resolves the Android library graph the way Gradle does and writes it as a flat list of Maven dependencies.

Maven cannot resolve AndroidX itself (exact ranges that conflict, Kotlin multiplatform roots that hold no classes,
AARs referenced as jars), so this script reads the Gradle module metadata (.module, else the .pom) of every library,
lets the highest requested version win, applies published constraints and the `bom` / `pin` lines of the roots
file, and rewrites the block between the BEGIN/END android-deps markers in pom.xml: one dependency per library,
transitive dependencies excluded. Files are downloaded with mvn only. Run it when android-deps.txt changes:

    python3 tools/resolve-android-deps.py android-deps.txt --pom pom.xml
"""
import json, os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser('~/.m2/repository')
SKIP_SCOPES = {'test', 'provided', 'system'}


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def fetch(items):
    """Downloads g:a:v:ext files that are not in the local repository yet, in one mvn run."""
    items = sorted({i for i in items if not os.path.exists(path(*i))})
    if not items:
        return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>{e}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v, e in items)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>tmp</artifactId>'
                    f'<version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'),
                            'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve'],
                           capture_output=True, text=True)
        if r.returncode:
            sys.exit(r.stdout[-3000:] + r.stderr[-2000:])


def version_key(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.\-]', v)]


def plain(v):
    """The version a requirement or a Maven range asks for."""
    if isinstance(v, dict):
        v = v.get('strictly') or v.get('requires') or v.get('prefers') or ''
    m = re.match(r'^[\[(]([^,\]\)]*)', v)
    return m.group(1) if m else v


class Pom:
    NS = re.compile(r'\{.*?\}')

    def __init__(self, g, a, v):
        self.text = open(path(g, a, v, 'pom'), encoding='utf-8').read()
        root = ET.fromstring(self.text)
        for e in root.iter():
            e.tag = self.NS.sub('', e.tag)
        self.root = root
        self.props = {'project.version': v, 'project.groupId': g, 'version': v}
        parent = root.find('parent')
        self.parent = None
        if parent is not None:
            self.parent = (parent.findtext('groupId'), parent.findtext('artifactId'), parent.findtext('version'))
        for p in root.findall('properties/*'):
            self.props[p.tag] = p.text or ''
        self.packaging = root.findtext('packaging') or 'jar'
        self.gradle = 'published-with-gradle-metadata' in self.text

    def sub(self, s, props):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
        return s.strip()

    def deps(self, section):
        return [(d.findtext('groupId'), d.findtext('artifactId'), d.findtext('version'), d.findtext('scope'),
                 d.findtext('type'), d.findtext('optional'))
                for d in self.root.findall(section + '/dependency')]


class Resolver:
    def __init__(self, lines):
        self.roots, self.pins, self.boms, self.test_roots = [], {}, [], []
        for line in lines:
            parts = line.split('#')[0].split()
            if not parts:
                continue
            kind, coord = parts
            g, a, v = coord.split(':')
            if kind == 'pin':
                self.pins[(g, a)] = v
            elif kind == 'bom':
                self.boms.append((g, a, v))
            elif kind == 'skip':
                self.pins[(g, a)] = None
            else:
                (self.test_roots if kind == 'test' else self.roots).append((g, a, v))
        self.poms = {}

    def pom(self, g, a, v):
        if (g, a, v) not in self.poms:
            self.poms[(g, a, v)] = Pom(g, a, v)
        return self.poms[(g, a, v)]

    def chain(self, g, a, v):
        """The pom and its parents, nearest first; None while a file is still missing."""
        out = []
        while True:
            if not os.path.exists(path(g, a, v, 'pom')):
                self.want.add((g, a, v, 'pom'))
                return None
            p = self.pom(g, a, v)
            out.append(p)
            if not p.parent:
                return out
            g, a, v = p.parent

    def node(self, g, a, v):
        """(packaging, redirect, deps, constraints) of one library, or None while files are missing."""
        poms = self.chain(g, a, v)
        if poms is None:
            return None
        pom = poms[0]
        if pom.gradle:
            if not os.path.exists(path(g, a, v, 'module')):
                self.want.add((g, a, v, 'module'))
                return None
            module = json.load(open(path(g, a, v, 'module')))
            variants = [x for x in module.get('variants', [])
                        if x.get('attributes', {}).get('org.gradle.usage') == 'java-runtime'
                        and x.get('attributes', {}).get('org.gradle.category', 'library') == 'library']
            rank = {'androidJvm': 0, 'jvm': 1, None: 2}
            variants.sort(key=lambda x: (rank.get(x['attributes'].get('org.jetbrains.kotlin.platform.type'), 3),
                                         x['attributes'].get('org.gradle.jvm.environment') == 'android'))
            if variants:
                var = variants[0]
                at = var.get('available-at')
                if at:
                    return pom.packaging, (at['group'], at['module'], at['version']), [], []
                deps = [(d['group'], d['module'], plain(d.get('version', {}))) for d in var.get('dependencies', [])]
                cons = [(d['group'], d['module'], plain(d.get('version', {})))
                        for d in var.get('dependencyConstraints', [])]
                files = var.get('files', [])
                packaging = 'aar' if any(f['name'].endswith('.aar') for f in files) else 'jar'
                return packaging, None, deps, cons
        props, managed = {}, {}
        for p in reversed(poms):
            props.update(p.props)
        for p in reversed(poms):
            for dg, da, dv, *_ in p.deps('dependencyManagement/dependencies'):
                managed[(p.sub(dg, props), p.sub(da, props))] = p.sub(dv, props)
        deps = []
        for p in reversed(poms):
            for dg, da, dv, scope, typ, optional in p.deps('dependencies'):
                if (scope or 'compile') in SKIP_SCOPES or (optional or '').strip() == 'true':
                    continue
                dg, da = p.sub(dg, props), p.sub(da, props)
                deps.append((dg, da, plain(p.sub(dv, props)) if dv else managed.get((dg, da), '')))
        cons = list(managed.items()) if pom.gradle or pom.packaging == 'pom' else []
        cons = [(k[0], k[1], plain(v)) for k, v in cons]
        return pom.packaging, None, deps, cons

    def resolve(self, roots):
        while True:
            self.want = set()
            versions, constraints, incomplete = {}, {}, False
            for g, a, v in self.boms:
                poms = self.chain(g, a, v)
                for dg, da, dv, *_ in poms[0].deps('dependencyManagement/dependencies') if poms else []:
                    constraints[(dg, da)] = max(constraints.get((dg, da), dv), dv, key=version_key)
            if self.want:
                fetch(self.want)
                continue
            for g, a, v in roots:
                versions[(g, a)] = v
            selected = {}
            changed = True
            while changed:
                changed = False
                for (g, a), v in list(versions.items()):
                    if self.pins.get((g, a), 1) is None:
                        continue
                    v = self.pins.get((g, a)) or v
                    if (g, a) in constraints:
                        v = max(v, constraints[(g, a)], key=version_key)
                    if selected.get((g, a), (None,))[0] == v:
                        continue
                    n = self.node(g, a, v)
                    if n is None:
                        incomplete = True
                        continue
                    selected[(g, a)] = (v, n)
                    changed = True
                    packaging, redirect, deps, cons = n
                    for dg, da, dv in ([redirect] if redirect else []) + deps:
                        if dv and ((dg, da) not in versions
                                   or version_key(dv) > version_key(versions[(dg, da)])):
                            versions[(dg, da)] = dv
                            changed = True
                    for cg, ca, cv in cons:
                        if cv and version_key(cv) > version_key(constraints.get((cg, ca), '0')):
                            constraints[(cg, ca)] = cv
                            changed = True
            if incomplete or self.want:
                fetch(self.want)
                continue
            return {k: (v, n[0]) for k, (v, n) in selected.items() if n[1] is None and n[0] != 'pom'}


def main():
    args = sys.argv[1:]
    pom_file = args[args.index('--pom') + 1] if '--pom' in args else None
    r = Resolver(open(args[0]).read().splitlines())
    main_deps = r.resolve(r.roots)
    test_deps = {k: v for k, v in r.resolve(r.roots + r.test_roots).items() if k not in main_deps}
    lines, block = [], []
    for scope, deps in (('compile', main_deps), ('test', test_deps)):
        for (g, a), (v, packaging) in sorted(deps.items()):
            ext = 'aar' if packaging == 'aar' else 'jar'
            lines.append(f'{g}:{a}:{v}:{ext}:{scope}')
            block.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                         + (f'<type>{ext}</type>' if ext != 'jar' else '')
                         + (f'<scope>{scope}</scope>' if scope != 'compile' else '')
                         + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>'
                         '</exclusions></dependency>')
    fetch({(g, a, v, e) for g, a, v, e, _ in (l.split(':') for l in lines)})
    print('\n'.join(lines))
    if pom_file:
        text = open(pom_file).read()
        text = re.sub(r'(<!-- BEGIN android-deps[^\n]*\n).*?([ \t]*<!-- END android-deps)',
                      lambda m: m.group(1) + '\n'.join(block) + '\n' + m.group(2), text, flags=re.S)
        open(pom_file, 'w').write(text)


main()
