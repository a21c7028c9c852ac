/*
 * Derives a per-machine identifier and returns it hashed through UuidHasher. getUuid tries the
 * cloud identity first through the shared CloudMetadata, then the Docker container id, then an
 * OS-specific source: wmic on Windows, ioreg on macOS, machine-id and DMI data on Linux, and
 * hostid plus zone data on Solaris. Every external value is read by runCommand, which runs a
 * process and collects its standard output. When a source yields nothing usable, the methods
 * return defaultUuid, and getUuid logs an error when the final result equals it. Each platform
 * method also stores its hash in the static cachedUuid.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseEnvironment;
import coldfusion.license.LicenseMessages;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

public class MachineUuid {

    // Runs the command and returns its standard output, "Err" on a non-zero exit or "" on failure.
    public static String runCommand(String[] commandArgs) {
        try {
            Process proc = Runtime.getRuntime().exec(commandArgs);
            // The collector thread is joined before waitFor, so standard output is fully drained
            // first and a process with a lot of output cannot block on a full pipe. Standard error
            // is not read.
            StreamCollector output = new StreamCollector(proc.getInputStream());
            Thread t = new Thread(output);
            t.start();
            t.join();

            proc.waitFor();
            int exitCode = proc.exitValue();
            String value = output.getOutput();

            // If error logged during execution we return error
            // This way it won't be propagated to uuid
            if ( exitCode != 0) {
                return "Err";
            }
            return value;
        }
        catch (Exception e) {
            return "";
        }
    }
    /**
     * Shared by all instances and overwritten by every platform method that hashes successfully.
     * getUuid never reads it.
     */
    private static String cachedUuid = null;
    /**
     * Marks "no identifier found". getUuid compares its result to this value, ignoring case, to
     * decide whether to log an error.
     */
    private static String defaultUuid = "000000000";
   
    /**
     * Static, yet replaced by each constructor call. Every new MachineUuid therefore runs a fresh
     * cloud detection, and all instances then see the latest one.
     */
    public static CloudMetadata cloudMetadata;

    public MachineUuid() {
        cloudMetadata = new CloudMetadata();
    }

    public CloudMetadata getMetadata() {
            return cloudMetadata;
    }

    public String getUuid() {
        String uuid = MachineUuid.defaultUuid;
        String os = System.getProperty("os.name").toUpperCase();

        // Cloud detection takes precedence, so a Docker container on AWS is identified by
        // getAwsUuid, not by getDockerUuid. An OS not matched by any branch keeps defaultUuid.
        if(getMetadata().detectCloudOnce()) {
            uuid = getCloudUuid((getMetadata().getCloudTypeName()), getMetadata().getUuid());
        }
        else if(LicenseEnvironment.isRunningInDocker()) {
            uuid = getDockerUuid();
        }
        else if (os.startsWith("WINDOWS")) {
            uuid = getWindowsUuid();
        }
        else if (os.startsWith("MAC")) {
            uuid = getMacUuid();            
        }
        else if (os.startsWith("LINUX")) {
            uuid = getLinuxUuid();
        }
        else if ((os.startsWith("SOLARIS")) || (os.startsWith("SUNOS"))) {
            uuid = getSolarisUuid();
        }

        if(uuid.equalsIgnoreCase(MachineUuid.defaultUuid)) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidError"));
        }
        return uuid;
    }

    //----------------- Windows Related Code ------------------------------//
    public String getWindowsUuid() {

        // Each wmicValue call returns "" when its value is missing, but the join keeps every
        // separator. For example, with no disk serial the hashed input becomes ".9.6.1234.<uuid>",
        // which is still stable across calls.
        String diskDriveSerialNumber = wmicValue("diskdrive", "SerialNumber");
        String cpuArchitecture = wmicValue("cpu", "Architecture");
        String cpuLevel = wmicValue("cpu", "Level");
        String cpuRevision = wmicValue("cpu", "Revision");
        String csProductUuid = wmicValue("CSProduct", "UUID");
        try {
            cachedUuid = UuidHasher.hash(
                                        diskDriveSerialNumber
                                        + "." + cpuArchitecture
                                        + "." + cpuLevel
                                        + "." + cpuRevision
                                        + "." + csProductUuid
                                        );
        }
        catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            return MachineUuid.defaultUuid;
        }
        return cachedUuid;
    }

    /**
     * Scans the wmic table for the column header equal to property (case-sensitive) and takes the
     * next token, so only the first row counts. If the header is the last token, the second next()
     * throws and the result stays "".
     */
    public String wmicValue(String alias, String property) {
        String uuid = "";
        try {
            String s = runCommand(new String[]{"wmic",alias,"get",property});

            Scanner parser = new Scanner(s);
            while (parser.hasNext()) {
                if (property.equals(parser.next())) {
                    uuid = parser.next().trim();
                    break;
                }
            }
        }
        catch (Exception e) { }

        return uuid;
    }

    /**
     * The identifier is tied to the installation location by hashing it together with the parent
     * of the server root. For root "/opt/cf/cfusion", the hash input is uuid + "/opt/cf". Returns
     * null if the hash algorithm is unavailable.
     */
    public String computeHashedUuid(String uuid) {
        Path p = Paths.get(CFService.getRoot());
        Path parent = p.getParent();
        String parentPath = parent.toString();
        String hashedUuid = null;
        try {
            hashedUuid = UuidHasher.hash(uuid+parentPath);
        }
        catch (NoSuchAlgorithmException e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            e.printStackTrace();
        }
        return hashedUuid;
    }
    //----------------- Mac OSX Related Code ------------------------------//
    public String getMacUuid() {
        // The awk field separator is a double quote, so $(NF-1) is the quoted serial number on the
        // IOPlatformSerialNumber line.
        String ioregCommand = "ioreg -c IOPlatformExpertDevice -d 2 | awk -F\\\" '/IOPlatformSerialNumber/{print $(NF-1)}'";
        String[] scriptvalue = new String[] {"/bin/sh","-c",ioregCommand};
        String value = runCommand(scriptvalue);
        if(value == null){
            return MachineUuid.defaultUuid;
        }
        try {
            cachedUuid = UuidHasher.hash(value.trim());
        }
        catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            return MachineUuid.defaultUuid;
        }
        return cachedUuid;            
    }

    //----------------- Solaris Related Code ------------------------------//
    
    public String getSolarisUuid() {
        String scriptvalue=null;
        try
        {
            scriptvalue = runCommand(new String[] {"/bin/sh","-c","hostid"});
            if(scriptvalue == null){
                return MachineUuid.defaultUuid;
            }
            scriptvalue = scriptvalue.trim();
            String zone = runCommand(new String[] {"/bin/sh","-c","zonename"});
            // In the global zone, the id combines hostid with the chassis serial, which prtdiag
            // prints two lines after its "Chassis Serial" header. In other zones, it combines
            // hostid with the fifth colon-separated field of zoneadm list -ap.
            if (zone.trim().equalsIgnoreCase("global")) {
                String chassistag = runCommand(new String[] {"/bin/sh","-c","prtdiag -v | awk '/Chassis Serial/{getline; getline; print}'"});
                scriptvalue = scriptvalue + ".global." + chassistag.trim();
            } else {
                String nonglobalzone = runCommand(new String[] {"/bin/sh","-c","zoneadm list -ap | awk '{split($0,a,\":\"); print a[5]}'"});
                scriptvalue = scriptvalue + "." + nonglobalzone.trim();
            }
            
        }
        catch (Exception e) {
            return MachineUuid.defaultUuid;
        }
        
        try {
            cachedUuid = UuidHasher.hash(scriptvalue);
        }
        catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            return MachineUuid.defaultUuid;
        }
        return cachedUuid;
    }
    //----------------- Linux Related Code ------------------------------//
    
    public String getLinuxUuid() {
        String value = null;
        String originalValue=null;
        try {
            // A machine-id must trim to 32 characters. A failed read ("" or "Err") fails that
            // check, so the dbus copy is tried next.
            value = runCommand(new String[] {"/bin/sh","-c","cat /etc/machine-id"});
            if (value.trim().length() != 32) {
                value = runCommand(new String[] {"/bin/sh","-c","cat /var/lib/dbus/machine-id"});
                if (value.trim().length() != 32) {
                    value = null;
                } else {
                    originalValue = value;
                }
            } else {
                originalValue = value;
            }
            // The DMI product_uuid is readable only by root, so it is read only when id -u prints
            // 0. When both values are valid, the hash input is "<machine-id>\n.<product_uuid>".
            // The first value is not trimmed, while the second is.
            String ourid = runCommand(new String[] {"/bin/sh","-c","id -u"});
            if (ourid.trim().equalsIgnoreCase("0")) {
                value = runCommand(new String[] {"/bin/sh","-c","cat /sys/class/dmi/id/product_uuid"});
                if (value.trim().length() != 36) {
                    //do nothing, we didn't get a valid value
                } else if ( originalValue == null ) {
                    originalValue = value.trim();
                } else {
                        originalValue = originalValue + "." + value.trim();
                }
            }

        }
        catch (Exception e) {
            return MachineUuid.defaultUuid;
        }
        
        try {
            // With neither a machine-id nor a product_uuid, the default is returned without
            // hashing, so getUuid can recognize it.
            if(originalValue==null) {
                cachedUuid=MachineUuid.defaultUuid;
            } else {
                cachedUuid = UuidHasher.hash(originalValue);
            }
        }
        catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
        }
        
        return cachedUuid;
    }

    public String getDockerUuid() {
        String value = MachineUuid.defaultUuid;

        String command = null;
        String output = null;
        String dockercontainername = null;
        try {

            for(int count = 1; count < 25; count++) {
                command =  "head -" + count
                    + " /proc/self/cgroup|tail -1|cut -d/ -f3";
                output=runCommand(new String[] {"/bin/sh","-c",command});
                if (output.trim().length() == 64) {
                    value=output.trim();
                    break;
                } else if (output.trim().length() > 64) {
                    String dockerstring = "docker-";
                    int startIndex = output.lastIndexOf(dockerstring);
                    int endIndex = output.lastIndexOf(".scope");
                    if (startIndex >= 0 && endIndex > 0) {
                        dockercontainername = output.substring(startIndex+dockerstring.length(),endIndex).trim();
                        if (dockercontainername.length() == 64) {
                            value = dockercontainername;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return MachineUuid.defaultUuid;
        }
        try {
            cachedUuid = UuidHasher.hash(value);
        }
        catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            return MachineUuid.defaultUuid;
        }
        return cachedUuid;
    }

    /**
     * Asks the instance metadata service for the instance id. The tokenless request is tried
     * first, then a request with a session token. Each reply must pass isAwsInstanceId. When
     * neither reply passes, or the OS is neither Windows nor Linux, the ECS container id from
     * /proc/1/cgroup is used instead. The default is returned only when that also fails.
     */
    public String getAwsUuid() {
        String value = null;

        try {
            String os = System.getProperty("os.name").toUpperCase();
            if (os.startsWith("WINDOWS")) {
                //On Windows the value must look like an EC2 instance id, otherwise the default Uuid is used.
                value=runCommand(new String[] {"powershell","-command","Invoke-RestMethod -uri http://169.254.169.254/latest/meta-data/instance-id"});
                if(!isAwsInstanceId(value)) {
                    String token = runCommand(new String[] {"powershell","-command","Invoke-RestMethod -Headers @{'X-aws-ec2-metadata-token-ttl-seconds' = '21600'} -Method PUT -Uri http://169.254.169.254/latest/api/token"});
                    value = runCommand(new String[] {"powershell","-command","Invoke-RestMethod -Headers @{'X-aws-ec2-metadata-token' = '"+token.trim()+"'} -Method GET -Uri http://169.254.169.254/latest/meta-data/instance-id"});
                    if(!isAwsInstanceId(value)) {
                        value = MachineUuid.defaultUuid;
                    }
                }
            }
            else if (os.startsWith("LINUX")) {
                //Works for linux machine also having Imdsv1 setting enabled.
                value = runCommand(new String[] {"/bin/sh","-c","curl http://169.254.169.254/latest/meta-data/instance-id"});
                if(!isAwsInstanceId(value)) {
                    //Fall back to the token based (Imdsv2) metadata request
                    value = runCommand(new String[] {"/bin/sh", "-c", "TOKEN=`curl -X PUT \"http://169.254.169.254/latest/api/token\" -H \"X-aws-ec2-metadata-token-ttl-seconds: 21600\"` \\\n"
                            + "&& curl -H \"X-aws-ec2-metadata-token: $TOKEN\" -v http://169.254.169.254/latest/meta-data/instance-id"});
                    if(!isAwsInstanceId(value)) {
                        value = MachineUuid.defaultUuid;
                    }
                }
            }
        } catch(Exception e) {
            value = MachineUuid.defaultUuid;
        }

        // A null value means the OS matched neither branch. The default means both metadata
        // requests failed or threw. Both cases fall back to the ECS container id.
        if(value == null || value.equalsIgnoreCase(MachineUuid.defaultUuid)) {
            String containerId = readEcsContainerId();
            if(containerId.equalsIgnoreCase(MachineUuid.defaultUuid)) {
                return MachineUuid.defaultUuid;
            }
            value = containerId.trim();
        }
        try {
            cachedUuid = UuidHasher.hash(value);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            return MachineUuid.defaultUuid;
        }
        return cachedUuid;
    }

    /**
     * Maps the detected cloud to a final identifier. AWS ignores resultUuid and recomputes through
     * getAwsUuid. GoogleCloud and AZURE reach the shared hashing step below, which returns
     * defaultUuid if hashing fails. Any other constant returns null. cloudTypeName must be an
     * exact CloudType constant name, or valueOf throws.
     */
    public String getCloudUuid(String cloudTypeName, String resultUuid) {
        String newUuid = null;
        CloudType cloudType = CloudType.valueOf(cloudTypeName);

        switch (cloudType){
            case AWS:
                return getAwsUuid();
            case GoogleCloud:
                try {
                    UuidHasher.hash(resultUuid);
                } catch(Exception e) {
                    CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
                }
                break;
            case AZURE:
                break;
            default:
                return newUuid;
        }
        try {
            newUuid = UuidHasher.hash(resultUuid);
        } catch(Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.uuidHashingError"));
            newUuid = MachineUuid.defaultUuid;
        }
        return newUuid;
    }

    /**
     * Accepts "i-" followed by 8 or 17 characters, giving total trimmed lengths of 10 or 19,
     * ignoring case. For example, "i-0123456789abcdef0" has length 19 and passes. "Err", "" and
     * null fail.
     */
    public static boolean isAwsInstanceId(String value) {
        if(value != null && value.trim().toLowerCase().startsWith("i-") && (value.trim().length() == 19 || value.trim().length() == 10)) {
            return true;
        }
        return false;
    }

    /**
     * Splitting a line like "9:perf:/ecs/<task>/<container>" on "/" gives ["9:perf:", "ecs",
     * "<task>", "<container>"]. Index 3 is taken only when it is 43 characters long and contains a
     * hyphen. Otherwise, or without any ECS line, defaultUuid is returned. getAwsUuid relies on
     * that value to detect failure.
     */
    public static String readEcsContainerId(){
        boolean ecsEntryFound = false;
        String containerId = null;
        File ecsFile = new File("/proc/1/cgroup");
        if(ecsFile.exists()) {
            try(BufferedReader reader = new BufferedReader(new FileReader(ecsFile)))
            {
                String line;

                while ((line = reader.readLine()) != null){
                    if(line.toLowerCase().contains(":/ecs/")) {
                        ecsEntryFound = true;
                        String[] split = line.split("/");
                        if(split.length > 3 && split[3] != null && split[3].length() == 43 && split[3].contains("-")) {
                            containerId = split[3].trim();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        if(ecsEntryFound == false || containerId == null) {
            return MachineUuid.defaultUuid;
        }
        return containerId;
    }
}
