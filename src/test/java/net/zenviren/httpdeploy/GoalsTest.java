/*
 * Drives every plug-in goal end to end against a separate DeployServer.java process, which is
 * started once per class on a free port and writes whatever it receives into a store folder under
 * a temp directory. Each test builds a small project in its own folder, sets the goal's parameters
 * by reflection through goal(), runs execute(), and then checks the files the server stored or the
 * failure messages. The static fields are set in startServer before any test runs. Before each
 * test, the credentials file under the redirected user.home is rewritten and the skipNpmBuild and
 * autoDeployIds properties are cleared, so a test that changes them cannot affect the next. All
 * tests share one store, so each test uses its own project name.
 */
package net.zenviren.httpdeploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each goal as Maven would, against the stand-in deploy server of stubs/.
 */
public class GoalsTest {
    /**
     * Root temp folder that holds the fake home, the store and every test project.
     */
    private static Path tmp;
    /**
     * Folder the server process writes into, laid out as projectName/version/fileType/fileName
     * plus a finish file per version.
     */
    private static Path store;
    private static Process server;
    /**
     * Base URL on the chosen HTTP port; the server's socket for autoDeploy listens on this port
     * minus one.
     */
    private static String deployURL;

    @BeforeClass
    public static void startServer() throws Exception {
        tmp = Files.createTempDirectory("http-deploy-test");
        store = tmp.resolve("store");
        // Points user.home at tmp/home, so the credentials file that writeCredentials writes and
        // missingCredentialsAppendEmptyKeysAndFail checks lies under the temp folder.
        System.setProperty("user.home", tmp.resolve("home").toString());
        Files.createDirectories(tmp.resolve("home"));
        int port;
        // Binding port 0 gives a free port, and the socket is closed again so the server process
        // can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        deployURL = "http://127.0.0.1:" + port + "/demo";
        Path serverLog = tmp.resolve("server.log");
        String java = System.getProperty("java.home") + "/bin/java";
        // The single-file source launcher runs DeployServer.java without a compile step; the login
        // name and password given here must match what writeCredentials writes.
        server = new ProcessBuilder(java, "stubs/DeployServer.java", String.valueOf(port), store.toString(), "alice", "secret")
                .redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
        // Polls for up to 300 × 100 ms = 30 s for the "ready" line, which the server logs only
        // after both the HTTP and socket listeners are up.
        for (int i = 0; i < 300 && !(Files.exists(serverLog) && read(serverLog).contains("ready")); i++) {
            Thread.sleep(100);
        }
        assertTrue("stand-in not started: " + read(serverLog), read(serverLog).contains("ready"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void credentials() throws Exception {
        // Rewritten with the right password before each test, because some tests delete the file
        // or write a wrong password.
        writeCredentials(deployURL, "secret");
        System.clearProperty("skipNpmBuild");
        System.clearProperty("autoDeployIds");
    }

    // ---- one test per goal ----

    @Test
    public void uploadMainCopiesKnownJarsOnServerAndUploadsTheRest() throws Exception {
        // The uppercase content can only have come from the 0.9 copy on the server, so this proves
        // UploadMain asked the server to copy same.jar instead of uploading it.
        Path v = uploadWithJarKnownToServer(new UploadMain(), "main");
        assertEquals("LIB-SAME", read(v.resolve("libs/same.jar")));
        assertEquals("main-jar", read(v.resolve("mainJar/main-1.0.jar")));
        assertTrue(Files.exists(v.resolve("resources/application.properties")));
        // Of the two files in deploy/sample, only application.properties is expected on the
        // server.
        assertFalse(Files.exists(v.resolve("resources/bootstrap.properties")));
    }

    @Test
    public void uploadAllUploadsEveryJar() throws Exception {
        Path v = uploadWithJarKnownToServer(new UploadAll(), "all");
        // Lowercase content means UploadAll uploaded the local jar even though the server could
        // have copied it.
        assertEquals("lib-same", read(v.resolve("libs/same.jar")));
    }

    /**
     * Runs an upload goal for version 1.0 while the server holds same.jar under 0.9, with other content of the same
     * length; checks what both goals must store and returns the stored version's folder.
     */
    private static Path uploadWithJarKnownToServer(AbstractMojo mojo, String name) throws Exception {
        File base = javaProject(name, "1.0", true);
        // "LIB-SAME" and "lib-same" are both 8 bytes long, and the server's copyjar matches on
        // name and length only, so it reports a match while the stored content still shows where
        // the jar came from.
        write(store.resolve(name + "/0.9/libs/same.jar"), "LIB-SAME");
        goal(mojo, base, name, "1.0").execute();
        Path v = store.resolve(name + "/1.0");
        // other.jar has no earlier copy on the server, so both goals must upload it.
        assertEquals("lib-other", read(v.resolve("libs/other.jar")));
        assertEquals("success=true", read(v.resolve("finish")).trim());
        return v;
    }

    @Test
    public void uploadVueBuildsPacksAndUploadsDist() throws Exception {
        // The package.json build script uses node to create dist/index.html, so npm and node must
        // be on the PATH for this test.
        File base = vueProject("vue");
        goal(new UploadVue(), base, "vue", "2.0").execute();
        // The .vuejar is read as a zip; index.html comes from dist, and version.properties is
        // expected to be added by the goal.
        try (ZipFile jar = new ZipFile(store.resolve("vue/2.0/vueJar/vue-2.0.vuejar").toFile())) {
            assertNotNull(jar.getEntry("index.html"));
            assertNotNull(jar.getEntry("version.properties"));
        }
        assertEquals("success=true", read(store.resolve("vue/2.0/finish")).trim());
    }

    @Test
    public void autoDeploySendsVersionToEachId() throws Exception {
        // This folder is never created, because autoDeploy here needs no project files.
        File base = tmp.resolve("auto").toFile();
        goal(new AutoDeploy(), base, "auto", "1.0", "autoDeployIds", "a,b").execute();
        String log = read(store.resolve("autodeploy.log"));
        // The server logs one line per id in the form "id: message"; the test expects the message
        // to be artifactId, finalName plus ".jar", and version.
        assertTrue(log, log.contains("a: auto, auto-1.0.jar, 1.0"));
        assertTrue(log, log.contains("b: auto, auto-1.0.jar, 1.0"));
    }

    @Test
    public void versionIsTheLastGitTagWhenTheRemoteHoldsIt() throws Exception {
        File base = javaProject("tagged", "1.0", true);
        Path remote = tmp.resolve("remote.git");
        // A bare repository acts as the remote, so the push below needs no network.
        git(tmp.toFile(), "init", "-q", "--bare", remote.toString());
        git(base, "init", "-q");
        // The identity is passed with -c so the commit works without any global git configuration.
        git(base, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "init");
        git(base, "tag", "v1.2");
        git(base, "remote", "add", "origin", remote.toString());
        git(base, "push", "-q", "origin", "v1.2");
        Path gitProperties = base.toPath().resolve("target/classes/git.properties");
        // v1.2 is the last tag listed here and has been pushed, so the test expects it to replace
        // the POM version 1.0.
        write(gitProperties, "git.tags=v1.0,v1.2\ngit.branch=main\n");
        goal(new UploadMain(), base, "tagged", "1.0").execute();
        assertEquals("success=true", read(store.resolve("tagged/v1.2/finish")).trim());
        // delGitProperties is true in goal(), so the file is expected to be gone after a
        // successful run.
        assertFalse(Files.exists(gitProperties));

        // Written again because the run above deleted it; v9.9 was never pushed, so the goal must
        // fail before anything is stored.
        write(gitProperties, "git.tags=v9.9\n");
        String failure = failure(goal(new UploadMain(), base, "tagged", "1.0"));
        assertTrue(failure, failure.contains("该Tag尚未push到远端"));
        assertFalse(Files.exists(store.resolve("tagged/v9.9")));

        // Written again so AutoDeploy sees the same unpushed tag, whether or not the failed run
        // removed the file.
        write(gitProperties, "git.tags=v9.9\n");
        failure = failure(goal(new AutoDeploy(), base, "tagged", "1.0", "autoDeployIds", "a"));
        assertTrue(failure, failure.contains("该Tag尚未push到远端"));
    }

    // ---- error paths ----

    @Test
    public void missingCredentialsAppendEmptyKeysAndFail() throws Exception {
        Path config = tmp.resolve("home/.httpdeployconfig.properties");
        // With the file gone, the goal is expected to create it with both keys for this URL set to
        // empty values, and to upload nothing.
        Files.delete(config);
        String failure = failure(goal(new UploadMain(), javaProject("nocred", "1.0", true), "nocred", "1.0"));
        assertTrue(failure, failure.contains("用户名或密码尚未配置"));
        assertEquals("[" + deployURL + "].loginName=\n[" + deployURL + "].loginPassword=\n", read(config));
        assertFalse(Files.exists(store.resolve("nocred")));
    }

    @Test
    public void wrongPasswordIsRefusedForUploadAndAutoDeploy() throws Exception {
        // The server answers 10002 when the sign does not match, and the test expects that code to
        // appear in the failure.
        writeCredentials(deployURL, "wrong");
        String failure = failure(goal(new UploadMain(), javaProject("badpwd", "1.0", true), "badpwd", "1.0"));
        assertTrue(failure, failure.contains("10002"));
        assertFalse(Files.exists(store.resolve("badpwd")));

        // Over the socket, a refused login is answered with an exit message, which this failure
        // must contain.
        failure = failure(goal(new AutoDeploy(), tmp.resolve("badauto").toFile(), "badauto", "1.0", "autoDeployIds", "a"));
        assertTrue(failure, failure.contains("exit"));
        // Passes if the log does not exist or holds no line for badauto.
        assertFalse(Files.exists(store.resolve("autodeploy.log")) && read(store.resolve("autodeploy.log")).contains("badauto"));
    }

    @Test
    public void uploadWithoutDependencyFolderFinishesUnsuccessfully() throws Exception {
        File base = javaProject("nodeps", "1.0", false);
        // Without target/dependency the upload fails, but the finish call is still expected to
        // reach the server with success=false.
        String failure = failure(goal(new UploadAll(), base, "nodeps", "1.0"));
        assertTrue(failure, failure.contains("dependency目录不存在"));
        assertEquals("success=false", read(store.resolve("nodeps/1.0/finish")).trim());
    }

    @Test
    public void skippedNpmBuildNeedsAnExistingDist() throws Exception {
        File base = vueProject("skipnpm");
        // Setting the property, even to an empty string, skips the npm build, so dist is never
        // created.
        System.setProperty("skipNpmBuild", "");
        String failure = failure(goal(new UploadVue(), base, "skipnpm", "1.0"));
        assertTrue(failure, failure.contains("dist文件不存在"));
        System.clearProperty("skipNpmBuild");
        // With npmBuildCmd set to "empty", the package.json build script does not run, so dist is
        // still missing afterwards.
        failure = failure(goal(new UploadVue(), base, "skipnpm", "1.0", "npmBuildCmd", "empty"));
        assertTrue(failure, failure.contains("dist文件不存在"));
        assertFalse(new File(base, "dist").exists());
        assertEquals("success=false", read(store.resolve("skipnpm/1.0/finish")).trim());
    }

    @Test
    public void autoDeployNeedsIds() throws Exception {
        String failure = failure(goal(new AutoDeploy(), tmp.resolve("noids").toFile(), "noids", "1.0"));
        assertTrue(failure, failure.contains("没有配置autoDeployIds"));
    }

    @Test
    public void autoDeployEndsOnlyOnTheServersFinishDeploy() throws Exception {
        // Snapshot of the live threads, so receiving() can tell which threads this goal started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The frame "[[[finishDeploy|||done]]]" arrives in two pieces half a second apart, so the
        // goal has to join reads before it can see finishDeploy.
        autoDeployAgainstPeer("[[", "[finishDeploy|||done]]]").execute();
        // Waits up to 50 × 100 ms = 5 s for the goal's receiving thread to end after the frame.
        for (int i = 0; i < 50 && receiving(before); i++) {
            Thread.sleep(100);
        }
        assertFalse("still receiving after the server closed", receiving(before));

        // With no pieces, the peer closes its output without ever sending finishDeploy, so the
        // goal must fail with its timeout message.
        String failure = failure(autoDeployAgainstPeer());
        assertTrue(failure, failure.contains("等待服务器完成部署超时"));
    }

    // ---- helpers ----

    /** autoDeploy against a socket peer here that sends the given pieces half a second apart, then closes its output. */
    private static AutoDeploy autoDeployAgainstPeer(String... pieces) throws Exception {
        ServerSocket listener = new ServerSocket(0);
        // The URL's port is the listener's port plus one, because the goal connects its socket to
        // the HTTP port minus one.
        String url = "http://127.0.0.1:" + (listener.getLocalPort() + 1) + "/demo";
        Thread peer = new Thread(() -> {
            // try-with-resources closes the listener once the single connection has been accepted.
            try (ServerSocket l = listener) {
                Socket s = l.accept();
                for (String piece : pieces) {
                    s.getOutputStream().write(piece.getBytes(StandardCharsets.UTF_8));
                    Thread.sleep(500);
                }
                // Ends only the peer's output; the connection stays open so the goal's own writes
                // still succeed.
                s.shutdownOutput();
                while (s.getInputStream().read() != -1) {
                    // keeps the connection open, reading what the goal sends
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a peer still blocked in read cannot keep the JVM alive after the tests.
        peer.setDaemon(true);
        peer.start();
        // Credentials are keyed by URL, so this peer's URL needs its own entries.
        writeCredentials(url, "secret");
        return goal(new AutoDeploy(), tmp.resolve("peer").toFile(), "peer", "1.0", "deployURL", url, "autoDeployIds", "a");
    }

    /** Whether a thread started after before is still in SocketDeal's receive loop. */
    private static boolean receiving(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // A thread counts if it did not exist in the snapshot and any of its stack frames
            // mentions SocketDeal.
            if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("SocketDeal")) {
                return true;
            }
        }
        return false;
    }

    /** Sets the mojo's @Parameter fields as Maven would, for a project in base. */
    private static <T extends AbstractMojo> T goal(T mojo, File base, String artifactId, String version, String... more) throws Exception {
        MavenProject project = new MavenProject();
        project.setGroupId("demo");
        project.setArtifactId(artifactId);
        project.setVersion(version);
        project.setFile(new File(base, "pom.xml"));
        // Defaults for every test; pairs in more then override or add entries, so more must have
        // an even length or the loop throws ArrayIndexOutOfBoundsException.
        Map<String, Object> values = new HashMap<>();
        values.put("project", project);
        values.put("outputDirectory", new File(base, "target"));
        values.put("finalName", artifactId + "-" + version);
        values.put("deployURL", deployURL);
        values.put("delGitProperties", true);
        values.put("npmBuildCmd", "npm run build");
        values.put("distDir", "dist");
        values.put("autoDeployIds", "");
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        // getDeclaredFields sees only fields declared on the mojo's own class, so inherited
        // parameters are not set, and map keys with no matching field are ignored.
        for (Field f : mojo.getClass().getDeclaredFields()) {
            if (values.containsKey(f.getName())) {
                f.setAccessible(true);
                f.set(mojo, values.get(f.getName()));
            }
        }
        return mojo;
    }

    /** Runs the goal, which must fail, and returns the messages of the whole cause chain. */
    private static String failure(AbstractMojo mojo) throws Exception {
        try {
            mojo.execute();
        } catch (MojoFailureException e) {
            StringBuilder sb = new StringBuilder();
            // Joins the messages of the exception and every cause, one per line; a null message
            // appears as "null".
            for (Throwable t = e; t != null; t = t.getCause()) {
                sb.append(t.getMessage()).append('\n');
            }
            return sb.toString();
        }
        // Reached only when execute() returned normally; any exception other than
        // MojoFailureException propagates and fails the test.
        fail("the goal did not fail");
        return null;
    }

    private static File javaProject(String name, String version, boolean withDependencies) throws Exception {
        Path base = tmp.resolve(name);
        // The main jar is named after the finalName that goal() sets, artifactId-version.jar.
        write(base.resolve("target/" + name + "-" + version + ".jar"), "main-jar");
        if (withDependencies) {
            write(base.resolve("target/dependency/same.jar"), "lib-same");
            write(base.resolve("target/dependency/other.jar"), "lib-other");
        }
        write(base.resolve("deploy/sample/application.properties"), "server.port=8080\n");
        write(base.resolve("deploy/sample/bootstrap.properties"), "spring.application.name=x\n");
        return base.toFile();
    }

    private static File vueProject(String name) throws Exception {
        Path base = tmp.resolve(name);
        write(base.resolve("package.json"), "{\"name\":\"" + name + "\",\"version\":\"1.0.0\",\"scripts\":{\"build\":"
                + "\"node -e \\\"require('fs').mkdirSync('dist');require('fs').writeFileSync('dist/index.html','<p>hi</p>')\\\"\"}}");
        return base.toFile();
    }

    private static void writeCredentials(String url, String password) throws Exception {
        // Overwrites the whole file, so any earlier keys, including those of other URLs, are
        // dropped.
        write(tmp.resolve("home/.httpdeployconfig.properties"),
                "[" + url + "].loginName=alice\n[" + url + "].loginPassword=" + password + "\n");
    }

    private static void git(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "git";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // inheritIO sends git's output to the test console; a non-zero exit code fails the test
        // with the git command in the message.
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        assertEquals("git " + String.join(" ", args), 0, p.waitFor());
    }

    private static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
