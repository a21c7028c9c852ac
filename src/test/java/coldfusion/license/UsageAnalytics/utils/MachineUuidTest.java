/*
 * Checks MachineUuid's per-system id getters, its command runner, its salting by root and its id
 * rules, building each expected value with the same UuidHasher. Getters for other systems run on
 * this Linux machine in two ways: asOs switches os.name for the duration of one call, and the
 * commands read the values pom.xml supplies.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Runs on a Linux machine on no cloud and outside a Docker cgroup, with stubs/bin first on PATH and
 * the wmic, ioreg, prtdiag and zone values that pom.xml gives the tests.
 */
class MachineUuidTest {

    /**
     * Calls as if os.name named another system. The JDK must have started a process and opened a
     * socket under the real name first, which new MachineUuid() does.
     */
    static <T> T asOs(String osName, Supplier<T> call) {
        // The real name is restored in finally, so a call that throws still leaves later tests
        // running under Linux.
        String realName = System.getProperty("os.name");
        System.setProperty("os.name", osName);
        try {
            return call.get();
        } finally {
            System.setProperty("os.name", realName);
        }
    }

    @Test
    void getUuidOnThisMachineIsTheLinuxId() throws Exception {
        // The file is hashed exactly as read, with its trailing newline included.
        String machineId = Files.readString(Paths.get("/etc/machine-id"));
        assertEquals(UuidHasher.hash(machineId), new MachineUuid().getUuid());
    }

    @Test
    void getUuidTakesTheGetterOfTheSystemThatOsNameNames() {
        MachineUuid machineUuid = new MachineUuid();
        assertEquals(machineUuid.getWindowsUuid(), asOs("Windows 10", machineUuid::getUuid));
        assertEquals(machineUuid.getMacUuid(), asOs("Mac OS X", machineUuid::getUuid));
        assertEquals(machineUuid.getSolarisUuid(), asOs("SunOS", machineUuid::getUuid));
        // A name that matches no system yields the default id, unhashed.
        assertEquals("000000000", asOs("Plan 9", machineUuid::getUuid));
    }

    @Test
    void runCommandGivesOutputErrOrNothing() {
        assertEquals("one\ntwo\n", MachineUuid.runCommand(new String[] {"printf", "one\\ntwo\\n"}));
        // A nonzero exit gives Err even though the command printed partial first.
        assertEquals("Err", MachineUuid.runCommand(new String[] {"/bin/sh", "-c", "echo partial; exit 3"}));
        // A program that cannot be started gives an empty string rather than an exception.
        assertEquals("", MachineUuid.runCommand(new String[] {"no-such-program-here"}));
    }

    @Test
    void computeHashedUuidSaltsWithTheRootsParent() throws Exception {
        // The root /opt/server/instance has the parent /opt/server, so id is salted to
        // id/opt/server. Clearing the property in finally sends later tests back to user.dir.
        System.setProperty("server.root", "/opt/server/instance");
        try {
            assertEquals(UuidHasher.hash("id/opt/server"), new MachineUuid().computeHashedUuid("id"));
        } finally {
            System.clearProperty("server.root");
        }
    }

    @Test
    void getCloudUuidHashesGoogleAndAzureIdsAndRefusesOtherNames() throws Exception {
        MachineUuid machineUuid = new MachineUuid();
        assertEquals(UuidHasher.hash("1234567890"), machineUuid.getCloudUuid("GoogleCloud", "1234567890"));
        assertEquals(UuidHasher.hash("vm-id"), machineUuid.getCloudUuid("AZURE", "vm-id"));
        // valueOf is case-sensitive, so Azure names no constant while AZURE does.
        assertThrows(IllegalArgumentException.class, () -> machineUuid.getCloudUuid("Azure", "vm-id"));
    }

    @Test
    void getDockerUuidOutsideAContainerHashesTheDefaultId() throws Exception {
        // Outside a container the default id is hashed, unlike the unhashed default that
        // getAwsUuid returns.
        assertEquals(UuidHasher.hash("000000000"), new MachineUuid().getDockerUuid());
    }

    @Test
    void idRules() {
        // An id of i- plus 17 hex digits passes, and so does one with 8 digits once trimmed and
        // read without regard to case. Nine digits, another prefix and null all fail without
        // throwing.
        assertTrue(MachineUuid.isAwsInstanceId("i-0123456789abcdef0"));
        assertTrue(MachineUuid.isAwsInstanceId(" I-01234567\n"));
        assertFalse(MachineUuid.isAwsInstanceId("i-012345678"));
        assertFalse(MachineUuid.isAwsInstanceId("x-01234567"));
        assertFalse(MachineUuid.isAwsInstanceId(null));
        // Only the id starting with EC2 counts as an EC2 machine.
        assertTrue(CloudMetadata.isEc2Id("EC2E1916-9099-7CAA-FD56-E7A2A1D4B4D4"));
        assertFalse(CloudMetadata.isEc2Id("4A2D1916-9099-7CAA-FD56-E7A2A1D4B4D4"));
    }

    /**
     * The five values are joined with dots, so the empty part shows as two dots in a row.
     */
    @Test
    void getWindowsUuidJoinsTheFiveWmicValues() throws Exception {
        // pom.xml leaves WMIC_CPU_REVISION unset, so its part is empty.
        assertEquals(UuidHasher.hash("S1.9.6..U"), new MachineUuid().getWindowsUuid());
    }

    @Test
    void getMacUuidHashesTheSerialNumber() throws Exception {
        assertEquals(UuidHasher.hash("C02XK0ZZJGH5"), new MachineUuid().getMacUuid());
    }

    @Test
    void getSolarisUuidInTheGlobalZoneAddsTheChassisSerial() throws Exception {
        // hostid runs on this machine, so the expected value follows it. In the global zone, the
        // chassis serial is appended after the zone name.
        String hostid = MachineUuid.runCommand(new String[] {"hostid"}).trim();
        assertEquals(UuidHasher.hash(hostid + ".global.AK00123456"), new MachineUuid().getSolarisUuid());
    }
}
