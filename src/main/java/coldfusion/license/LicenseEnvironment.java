package coldfusion.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Facts about the environment the server runs in.
 */
public class LicenseEnvironment {

    /**
     * True when a line of /proc/self/cgroup names docker, as in ".../docker/<id>" or
     * "docker-<id>.scope", the lines MachineUuid.getDockerUuid takes the container id from.
     */
    public static boolean isRunningInDocker() {
        try (Stream<String> lines = Files.lines(Paths.get("/proc/self/cgroup"))) {
            return lines.anyMatch(line -> line.contains("docker"));
        }
        catch (IOException e) {
            return false;
        }
    }
}
