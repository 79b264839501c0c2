// Android build glue for Maven, run by gmavenplus-plugin (goal execute) at generate-sources.
// 1. Explodes every resolved AAR into target/aar/<groupId>/<artifactId>-<version>/ and swaps the
//    artifact's file for its classes.jar (marked "added to classpath"), so kotlin-maven-plugin,
//    maven-compiler-plugin and surefire all see AAR classes with no further configuration.
// 2. Runs Debian's aapt (v1) over src/main/res + every AAR's res, producing R.java for the code's R
//    package (android.r.package) and every library package (--extra-packages) and target/resources.ap_.
// 3. Writes com/android/tools/test_config.properties so Robolectric finds manifest + resources.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def libs = []   // [pkg, key, res, rtxt, needsR]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.exploded')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def out = new File(dir, e.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        stamp.text = ''
    }
    def classes = new File(dir, 'classes.jar')
    // jars bundled inside the AAR (e.g. emoji2's libs/repackaged.jar) are merged into one jar:
    // Maven may re-create the project's artifact set, but keeps these Artifact objects
    def bundledJars = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (classes.exists() && bundledJars) {
        def merged = new File(dir, 'classes-merged.jar')
        if (!merged.exists()) {
            def seen = new HashSet()
            new java.util.zip.ZipOutputStream(merged.newOutputStream()).withCloseable { zos ->
                ([classes] + bundledJars).each { j ->
                    new ZipFile(j).withCloseable { zip ->
                        zip.entries().each { e ->
                            if (e.directory || e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                            zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                            zos << zip.getInputStream(e)
                            zos.closeEntry()
                        }
                    }
                }
            }
        }
        classes = merged
    }
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = jarHandler
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rtxt = new File(dir, 'R.txt')
    if (manifest.exists()) {
        def pkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
        def res = new File(dir, 'res')
        libs << [pkg: pkg, key: dir.name, res: (res.isDirectory() && res.list().length > 0) ? res : null,
                 rtxt: rtxt, needsR: rtxt.exists() && rtxt.length() > 0]
    }
}

// ---- resources -------------------------------------------------------------------------------
def frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aapt = project.properties['aapt'] ?: 'aapt'
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def genDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def assets = new File(target, 'assets'); assets.mkdirs()

// aapt v1 only knows API 29 framework attributes; drop references to newer android: attributes
// (e.g. android:lStar from API 31) from library resources.
def known = new File(target, 'framework-attrs.txt')
if (!known.exists()) {
    def p = [aapt, 'dump', 'resources', frameworkRes].execute()
    def names = new TreeSet()
    p.inputStream.eachLine { l -> def m = l =~ /spec resource 0x[0-9a-f]+ android:attr\/(\w+)/; if (m) names << m[0][1] }
    p.waitFor()
    known.text = names.join('\n')
}
def knownAttrs = known.readLines() as Set
def sanitized = new File(target, 'res-sanitized')
def resDirs = [appRes]
def extraPkgs = new LinkedHashSet()
def dropped = new TreeSet()
libs.each { l ->
    if (l.needsR) extraPkgs << l.pkg
    if (!l.res) return
    def out = new File(sanitized, l.key + '/res')
    if (!out.exists()) {
        l.res.eachFileRecurse { f ->
            if (f.directory) return
            def rel = l.res.toPath().relativize(f.toPath()).toString()
            def dst = new File(out, rel); dst.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                def text = f.getText('UTF-8')
                // <attr name="android:foo"/> / <item name="android:foo">..</item> / android:foo="..."
                text = text.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n -> knownAttrs.contains(n) ? all : { dropped << n; '' }() }
                text = text.replaceAll(/(?s)<item name="android:(\w+)">.*?<\/item>/) { all, n -> knownAttrs.contains(n) ? all : { dropped << n; '' }() }
                text = text.replaceAll(/\sandroid:(\w+)="[^"]*"/) { all, n -> knownAttrs.contains(n) ? all : { dropped << n; '' }() }
                // aapt v1 does not know the <id name=".."/> shorthand
                text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                dst.setText(text, 'UTF-8')
            } else {
                dst.bytes = f.bytes
            }
        }
    }
    resDirs << out
}
if (dropped) log.info("aapt: dropped unknown framework attributes: ${dropped}")

def manifestPkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
// the code's R lives in its own package, not in the manifest's (application id) package
def appPkg = project.properties['android.r.package'] ?: manifestPkg
extraPkgs.remove(appPkg)
genDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-J', genDir.path, '-M', manifest.path, '-I', frameworkRes, '-F', apk.path,
           '-A', assets.path, '--output-text-symbols', target.path, '--custom-package', appPkg]
resDirs.findAll { it.exists() }.each { cmd += ['-S', it.path] }
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
def t0 = System.currentTimeMillis()
def proc = cmd.execute()
def err = new StringBuilder(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) {
    log.error(err.toString())
    throw new IllegalStateException('aapt failed: ' + cmd.join(' '))
}
log.info("aapt: R for ${appPkg} + ${extraPkgs.size()} library packages in ${System.currentTimeMillis() - t0} ms")

// Library R.txt symbols that aapt did not produce (dropped android:lStar styleable entries, stale
// symbols of old AARs) would be NoSuchFieldError at run time: add them to that package's R.java.
// styleable Foo_android_bar falls back to Foo_bar when that exists, anything else gets id 0.
def have = [:].withDefault { new HashSet() }
def values = [:]
new File(target, 'R.txt').eachLine { l -> def f = l.split(' ', 4); if (f.length >= 4) { have[f[1]] << f[2]; values[f[1] + '/' + f[2]] = f[3] } }
libs.findAll { it.needsR && extraPkgs.contains(it.pkg) }.each { l ->
    def rjava = new File(genDir, l.pkg.replace('.', '/') + '/R.java')
    def add = [:].withDefault { [] }
    l.rtxt.eachLine { line ->
        def f = line.split(' ')
        if (f.length < 3 || have[f[1]].contains(f[2])) return
        if (f[0] == 'int[]') { add[f[1]] << "public static final int[] ${f[2]} = new int[0];"; return }
        def m = f[2] =~ /^(\w+?)_android_(\w+)$/
        def alias = (f[1] == 'styleable' && m && have['styleable'].contains(m[0][1] + '_' + m[0][2])) ? values['styleable/' + m[0][1] + '_' + m[0][2]] : '0'
        add[f[1]] << "public static final int ${f[2]} = ${alias};"
        log.info("R: ${l.pkg}.R.${f[1]}.${f[2]} missing from aapt output, set to ${alias}")
    }
    if (!add) return
    def text = rjava.text
    add.each { type, lines ->
        def hdr = "public static final class ${type} {"
        def body = lines.collect { '        ' + it }.join('\n')
        text = text.contains(hdr) ? text.replace(hdr, hdr + '\n' + body)
                                  : text.substring(0, text.lastIndexOf('}')) + "    ${hdr}\n${body}\n    }\n}\n"
    }
    rjava.text = text
}
project.addCompileSourceRoot(genDir.path)
// stand-ins for what the build cannot have (see README)
project.addCompileSourceRoot(new File(base, 'stubs').path)

// ---- Robolectric config ----------------------------------------------------------------------
def cfg = new File(target, 'generated-test-resources/android/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_merged_resources=${appRes.absolutePath}
android_merged_assets=${assets.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
def tr = new org.apache.maven.model.Resource(); tr.directory = new File(target, 'generated-test-resources/android').path
project.addTestResource(tr)
