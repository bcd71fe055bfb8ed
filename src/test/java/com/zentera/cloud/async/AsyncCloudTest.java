/*
 * Tests AsyncCloud over a temporary clouds file whose four entries all name DummyCloud: one with
 * three addresses, one with no ip, and two with fail values that the tests expect to break
 * construction and starting. The tests check round-robin address lists, a localhost fallback, and
 * termination by id or of every execution. They also check that unknown executions, unknown clouds
 * and missing files give CloudException.
 */
package com.zentera.cloud.async;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsyncCloudTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * newFile throws if the file already exists, so each test calls this once and reuses the path.
     */
    private String clouds() throws IOException {
        File xml = folder.newFile("clouds.xml");
        Files.writeString(xml.toPath(), "<clouds>"
                + "<cloud name='three' class='com.zentera.cloud.DummyCloud'><instance><ip ip='lg1;lg2;lg3'/></instance></cloud>"
                + "<cloud name='noip' class='com.zentera.cloud.DummyCloud'><instance/></cloud>"
                + "<cloud name='failconstruct' class='com.zentera.cloud.DummyCloud'><instance><fail fail='1'/></instance></cloud>"
                + "<cloud name='failstart' class='com.zentera.cloud.DummyCloud'><instance><fail fail='2'/></instance></cloud>"
                + "</clouds>");
        return xml.getPath();
    }

    @Test
    public void startsListsReportsAndTerminatesAnExecution() throws Exception {
        CloudInterface cloud = AsyncCloud.asyncCloudFor(clouds(), "three");
        assertEquals(5, cloud.startAMInstances(5, "run1"));
        // Five machines over lg1;lg2;lg3 wrap round: lg1, lg2, lg3, then lg1, lg2.
        assertArrayEquals(new String[] {"lg1", "lg2", "lg3", "lg1", "lg2"}, cloud.getAMInstances(5, "run1"));
        // The status lists each running execution as id:count, and the assertion message shows the
        // whole status on failure.
        assertTrue(cloud.getStatus(), cloud.getStatus().contains("run1:5"));
        assertEquals("Terminating 5 machines for execution run1", cloud.terminateAMIs("run1"));
        // Once terminated, the execution is unknown, so listing it throws.
        assertThrows(CloudException.class, () -> cloud.getAMInstances(5, "run1"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // the start's thread ends: a main can return
            // Executors' default thread factory names its threads pool-N-thread-M, and each one
            // found must finish within five seconds.
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void localhostStandsInWhereTheCloudHasNoIp() throws IOException {
        CloudInterface cloud = AsyncCloud.asyncCloudFor(clouds(), "noip");
        cloud.startAMInstances(1, "run2");
        try {
            assertArrayEquals(new String[] {"localhost", "127.0.0.1", "localhost"}, cloud.getAMInstances(3, "run2"));
        } finally {
            // Ends run2 even if the assertion fails.
            cloud.terminateAMIs("run2");
        }
    }

    @Test
    public void terminateWithNoIdEndsEveryExecution() throws IOException {
        CloudInterface cloud = AsyncCloud.asyncCloudFor(clouds(), "three");
        cloud.startAMInstances(4, "nightly");
        cloud.startAMInstances(2, "smoke");
        String terminated = cloud.terminateAMIs();
        // Terminating with no id reports each execution with its count and leaves none that can be
        // listed.
        assertTrue(terminated, terminated.contains("nightly:4") && terminated.contains("smoke:3"));
        assertThrows(CloudException.class, () -> cloud.getAMInstances(1, "nightly"));
        assertThrows(CloudException.class, () -> cloud.getAMInstances(1, "smoke"));
    }

    @Test
    public void anExecutionNeverStartedCannotBeListedOrTerminated() throws IOException {
        CloudInterface cloud = AsyncCloud.asyncCloudFor(clouds(), "three");
        assertThrows(CloudException.class, () -> cloud.getAMInstances(1, "never"));
        assertThrows(CloudException.class, () -> cloud.terminateAMIs("never"));
    }

    @Test
    public void failBitsSurfaceAsCloudException() throws IOException {
        String clouds = clouds();
        CloudException e = assertThrows(CloudException.class, () -> AsyncCloud.asyncCloudFor(clouds, "failconstruct"));
        // The expected text must arrive exactly, with nothing prepended by wrapping.
        assertEquals("throwing error at constructor", e.getMessage());
        CloudInterface cloud = AsyncCloud.asyncCloudFor(clouds, "failstart");
        try {
            assertThrows(CloudException.class, () -> cloud.startAMInstances(2, "run3"));
        } finally {
            cloud.terminateAMIs("run3");
        }
    }

    @Test
    public void anUnknownCloudOrAnUnreadableFileIsACloudException() throws IOException {
        String clouds = clouds();
        assertThrows(CloudException.class, () -> AsyncCloud.asyncCloudFor(clouds, "nosuchcloud"));
        // Appending .missing gives a path with no file behind it.
        assertThrows(CloudException.class, () -> AsyncCloud.asyncCloudFor(clouds + ".missing", "three"));
    }
}
