/*
 * Runs the shared jobs of KaleidoJobsTestBase on plain Java, with each workspace as a path under
 * one directory that is emptied before the class runs. Before any init, a class-level setup tries
 * five library calls and records whether each throws KaleidoRuntimeException; initOnJava then
 * asserts that all five were refused. The class also launches the example program twice in
 * separate JVMs on the same workspace to show that its data persists.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.naver.kaleido.example.KaleidoExample;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local jobs on plain Java, keyless, so on sqlite-jdbc. The databases go to target/kaleido-jvm.
 */
public class KaleidoJavaTest extends KaleidoJobsTestBase {
    static final File DIR = new File("target/kaleido-jvm");
    static final List<Boolean> refusedBeforeInit = new ArrayList<>();

    /**
     * This is the one test class that initialises the library in its JVM, so before it nothing
     * has.
     */
    @BeforeClass
    public static void callBeforeInit() throws Exception {
        if (DIR.exists()) {
            try (Stream<Path> files = Files.walk(DIR.toPath())) {
                // Sorting in reverse puts the deepest paths first, so each directory is empty by
                // the time it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        DIR.mkdirs();
        // Each outcome goes into refusedBeforeInit in list order: true when the call was refused.
        for (Call call : Arrays.<Call>asList(
                () -> KaleidoManager.getClient(NORMAL, "ws", "c1"),
                () -> KaleidoManager.getLocalClientList("ws"),
                () -> KaleidoManager.deleteLocalClient("ws", "c1"),
                () -> KaleidoManager.deleteLocalWorkspace("ws"),
                JavaSyncAgents::createManual)) {
            try {
                call.run();
                refusedBeforeInit.add(false);
            } catch (KaleidoRuntimeException e) {
                refusedBeforeInit.add(true);
            }
        }
    }

    @Override
    Context context() {
        return new KaleidoContextJava(KaleidoJavaTest.class);
    }

    @Override
    String workspace(String name) {
        return DIR.getPath() + "/" + name;
    }

    @Override
    StorageManager otherStorageManager() {
        return new SQLiteStorageManagerJava(null);
    }

    @Test
    public void initOnJava() throws Exception {
        // All five calls must have been refused before init.
        assertEquals(Arrays.asList(true, true, true, true, true), refusedBeforeInit);
        assertTrue(JavaSyncAgents.createManual() instanceof SyncAgentManual);
        // On the Java platform, the Android sync agents are refused.
        assertRefused(AndroidSyncAgents::createManual);
        assertEquals("kaleido-java", Config.getPlatformId());
    }

    @Test
    public void exampleKeepsItsDataAcrossProcesses() throws Exception {
        String ws = workspace("example");
        // The second run sees the first run's data, so visits goes from 1 to 2 and the run list
        // grows.
        assertTrue(runExample(ws).endsWith("visits = 1\nruns = [run 1]"));
        assertTrue(runExample(ws).endsWith("visits = 2\nruns = [run 1, run 2]"));
    }

    static String runExample(String ws) throws IOException, InterruptedException {
        // Starts the current Java binary with this test's classpath, the example's main class and
        // the workspace; stderr is merged into stdout.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), KaleidoExample.class.getName(), ws)
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // If the exit code is not 0, the output becomes the failure message.
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
