import coldfusion.license.UsageAnalytics.utils.MachineUuid;

/**
 * Prints this machine's hashed id and, when cloud metadata was found, the cloud's name.
 */
public class PrintMachineUuid {

    public static void main(String[] args) {
        MachineUuid machineUuid = new MachineUuid();
        System.out.println(machineUuid.getUuid());
        if (machineUuid.getMetadata().detectCloudOnce()) {
            System.out.println(machineUuid.getMetadata().getCloudTypeName());
        }
    }
}
