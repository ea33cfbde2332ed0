// Starts the backend stand-in, as a process of its own, before the tests run and stops it after
// them (a JUnit run listener that Surefire is given); its output goes to target/backend.log.
package standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class BackendListener extends RunListener {
    public static final File LOG = new File("target/backend.log");
    private Process backend;

    @Override
    public void testRunStarted(Description description) throws Exception {
        LOG.delete();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        backend = new ProcessBuilder(java, "-cp", classPath, Backend.class.getName(),
                "stubs/backend/seed.json", "target/stubs")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG))
                .start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && backend.isAlive()) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The backend stand-in did not start; see " + LOG);
    }

    @Override
    public void testRunFinished(Result result) throws InterruptedException {
        if (backend != null) {
            backend.destroy();
            backend.waitFor();
        }
    }
}
