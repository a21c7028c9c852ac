/*
 * Starts CloudMetadataServer as a child process playing one cloud, then checks which cloud
 * MachineUuid reports and the hashed id it builds from the served instance id. Each test that
 * needs a server starts its own, and stopServer ends it afterwards, so one test's cloud never
 * answers another test's requests.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the library against stubs/CloudMetadataServer.java on 127.0.0.1:8169, where pom.xml's proxy
 * settings send the metadata requests.
 */
class CloudMetadataTest {

    private static final String VM_ID = "0d5f1a7e-3c4b-4e8a-9f21-6b7c8d9e0f12";
    private static final String INSTANCE_ID = "i-0123456789abcdef0";

    /**
     * Stays null in tests that never call startServer, such as the no-metadata AWS test, because
     * JUnit makes a fresh instance for each test.
     */
    private Process server;

    /** Starts the stand-in as README does and waits for the line it prints once it listens. */
    private void startServer(String cloud, String id) throws Exception {
        // Launches the JDK that runs the tests rather than whichever java comes first on PATH.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/CloudMetadataServer.java", "8169", cloud, id).start();
        // readLine returns null if the process exits before printing, so a server that fails to
        // start fails the test here.
        assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            // waitFor lets the process end and free port 8169 before the next test binds it.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void googleInstanceIsFoundAndItsIdHashed() throws Exception {
        startServer("google", "4520946613785423521");
        MachineUuid machineUuid = new MachineUuid();
        assertEquals(UuidHasher.hash("4520946613785423521"), machineUuid.getUuid());
        assertEquals("GoogleCloud", machineUuid.getMetadata().getCloudTypeName());
    }

    @Test
    void azureInstanceIsFoundAndItsIdHashed() throws Exception {
        startServer("azure", VM_ID);
        MachineUuid machineUuid = new MachineUuid();
        assertEquals(UuidHasher.hash(VM_ID), machineUuid.getUuid());
        assertEquals("AZURE", machineUuid.getMetadata().getCloudTypeName());
    }

    @Test
    void azureVmIdNotOf36CharactersIsNotAzure() throws Exception {
        // Dropping one character leaves 35, and the test expects no cloud to be found rather than
        // a wrong id.
        startServer("azure", VM_ID.substring(1));
        assertFalse(new MachineUuid().getMetadata().detectCloudOnce());
    }

    @Test
    void getAwsUuidFromThePlainRequest() throws Exception {
        startServer("aws", INSTANCE_ID);
        assertEquals(UuidHasher.hash(INSTANCE_ID), new MachineUuid().getAwsUuid());
    }

    @Test
    void getAwsUuidFromTheTokenBasedRequest() throws Exception {
        startServer("aws-token", INSTANCE_ID);
        assertEquals(UuidHasher.hash(INSTANCE_ID), new MachineUuid().getAwsUuid());
    }

    @Test
    void getAwsUuidWithNoMetadataAndNoEcsCgroupIsTheDefaultId() {
        // No server is running, so the metadata request fails and the default id comes back
        // unhashed, unlike getDockerUuid's default.
        assertEquals("000000000", new MachineUuid().getAwsUuid());
    }

    @Test
    void onWindowsAnEc2UuidFromWmicIsAwsAndItsIdComesThroughPowershell() throws Exception {
        startServer("aws-token", INSTANCE_ID);
        // This first construction runs under the real os.name, which asOs needs before it changes
        // the name.
        new MachineUuid(); // under the real os.name first, see asOs
        MachineUuid machineUuid = MachineUuidTest.asOs("Windows 10", MachineUuid::new);
        assertEquals("AWS", machineUuid.getMetadata().getCloudTypeName());
        // getUuid must also run under the Windows name to take the Windows path, and the id must
        // still be the one served after a token request.
        assertEquals(UuidHasher.hash(INSTANCE_ID), MachineUuidTest.asOs("Windows 10", machineUuid::getUuid));
    }
}
