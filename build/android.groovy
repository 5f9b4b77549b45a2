// Run by gmavenplus at the initialize phase (see pom.xml).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.xml.XmlSlurper

def target = new File(project.build.directory)
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = []
project.artifacts.each { artifact ->
    if (artifact.type != 'aar') return
    def dir = new File(target, "aar/${artifact.groupId}/${artifact.artifactId}-${artifact.version}")
    if (!dir.exists()) {
        def zip = new java.util.zip.ZipFile(artifact.file)
        zip.entries().findAll { !it.directory }.each { entry ->
            def file = new File(dir, entry.name)
            file.parentFile.mkdirs()
            file.bytes = zip.getInputStream(entry).bytes
        }
        zip.close()
    }
    def jar = new File(dir, 'classes.jar')
    artifact.file = jar
    def handler = new DefaultArtifactHandler('aar')
    handler.extension = 'jar'
    handler.addedToClasspath = true
    artifact.artifactHandler = handler
    def res = new File(dir, 'res')
    if (artifact.scope != 'test' && res.isDirectory() && res.list().length > 0) {
        resDirs << res
        packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--custom-package', 'app',
               '-J', rDir.path, '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
               '-I', project.properties['framework.res'], '-F', new File(target, 'resources.apk').path]
resDirs.each { command += ['-S', it.path] }
if (packages) command += ['--extra-packages', packages.join(':')]
def assets = new File(project.basedir, 'src/main/assets')
if (assets.isDirectory()) command += ['-A', assets.path]
def process = command.execute()
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new RuntimeException('aapt failed: ' + command.join(' '))
