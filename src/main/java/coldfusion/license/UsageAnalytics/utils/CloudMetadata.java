/*
 * Probes the host for a cloud environment and keeps the identifier it finds. The constructor runs
 * detectCloudOnce, which calls detectCloud. That method submits one MetadataTask per CloudType
 * constant to a three-thread pool, and each task dispatches to detectGoogleCloud, detectAws or
 * detectAzure. The first result to complete with found set is copied into the cloudType and uuid
 * fields. The checked flag makes later calls return that stored outcome without probing again. AWS
 * evidence comes from the product or hypervisor UUID and from /proc/1/cgroup. Azure and Google
 * evidence comes from HTTP metadata requests with a one-second connect timeout, and Azure can also
 * be found through cgroup data.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.log.CFLogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CloudMetadata {

    /**
     * Adapts one cloud probe to Callable so detectCloud can run the probes concurrently. For a
     * CloudType with no matching branch, the task yields null, which detectCloud treats as not
     * found.
     */
    private final class MetadataTask implements Callable<CloudResult> {

        private final CloudType type;

        MetadataTask(CloudType type) {
            this.type = type;
        }

        @Override
        public CloudResult call() throws Exception {
            if (type.equals(CloudType.GoogleCloud)) {
                return detectGoogleCloud();
            } else if (type.equals(CloudType.AWS)) {
                return detectAws();
            } else if (type.equals(CloudType.AZURE)) {
                return detectAzure();
            }
            return null;
        }
    }

    /**
     * Stays null unless a probe reports found, so getCloudTypeName is only usable after
     * detectCloudOnce has returned true.
     */
    private CloudType cloudType = null;
    private String uuid = null ;
    private boolean detected = false;
    /**
     * Set after the first detection attempt whether it succeeded, failed or threw, so detection
     * runs at most once per instance.
     */
    private boolean checked = false;

    public CloudMetadata() {
        detectCloudOnce();
    }
    private void setCloudType(CloudType cloudType) {
        this.cloudType = cloudType;
    }

    private void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCloudTypeName() {
        return cloudType.toString();
    }

    /**
     * Results are taken in completion order, not enum order, so a quick negative answer from one
     * probe does not delay a positive one from another. The loop takes at most one result per
     * CloudType constant, which matches the number of submitted tasks, so take never waits for a
     * task that was not submitted. An exception thrown inside a task surfaces from get as an
     * ExecutionException and ends the search.
     */
    CloudResult detectCloud() throws InterruptedException,  ExecutionException  {
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        CompletionService<CloudResult> cs = new ExecutorCompletionService<CloudResult>(executorService);
        for (CloudType t : CloudType.values()) {
            cs.submit(new MetadataTask(t));
        }

        CloudResult cloudResult = null;
        for (CloudType cloudType : CloudType.values()) {
            Future<CloudResult> futureResult = cs.take();
            CloudResult metadata = futureResult.get();
            if (metadata!= null && metadata.found) {
                cloudResult = metadata;
                break;
            }
        }
        // Interrupts any probes still running, such as a slow HTTP request, once a winner is
        // chosen or all results are in. Without this, the pool threads would stay alive.
        executorService.shutdownNow();
        return cloudResult;
    }

    public boolean detectCloudOnce() {
        if(!checked) {
            try {
                CloudResult cloudResult = detectCloud();
                if(cloudResult != null) {
                    this.uuid = cloudResult.uuid;
                    this.cloudType = cloudResult.cloudType;
                    this.detected = true;
                }
            }catch (Exception e){
                CFLogs.LICENSINGDATA_LOG.debug(e);
            }
            this.checked = true;
        }
        return detected;
    }

    public String getUuid()  {
        return this.uuid;
    }

    /**
     * AWS is reported when any of three checks succeeds: on Windows, the wmic product UUID passes
     * isEc2Id; on Linux, /sys/hypervisor/uuid passes isEc2Id; on any OS, /proc/1/cgroup has an ECS
     * path. When only the ECS check matches, the stored uuid may be empty or an unrelated value.
     * MachineUuid.getCloudUuid ignores this uuid for AWS anyway.
     */
    private CloudResult detectAws() {
        CloudResult result = null;
        boolean wmicSuccess = false;
        boolean dmiSuccess = false;
        String response = new String();
        Scanner s;
        String osName = System.getProperty("os.name").toUpperCase();
        try {
            if (osName.startsWith("WINDOWS")) {
                String uuid = MachineUuid.runCommand(new String[]{"wmic","path","win32_computersystemproduct","get","uuid"});
                s = new Scanner(uuid);
                while (s.hasNext()) {
                    // The wmic output is a header followed by a value, so the token after the
                    // header "uuid" (compared case-insensitively) is the UUID. If the header is
                    // the last token, next throws, the catch logs it, and response stays empty.
                    if ("uuid".equalsIgnoreCase(s.next())) {
                        response = s.next().trim();
                        break;
                    }
                }
                if (isEc2Id(response.trim()) == true) {
                    wmicSuccess = true;
                    response = response.trim();
                }
            }
            else if (osName.startsWith("LINUX")) {
                response = MachineUuid.runCommand(new String[] {"/bin/sh","-c","cat /sys/hypervisor/uuid"});
                if (isEc2Id(response.trim()) == true) {
                    dmiSuccess = true;
                    response = response.trim();
                }
            }
        }
        catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.debug(e);
        }
        boolean ecsResponse=false;
        File ecsFile = new File("/proc/1/cgroup");
        if (ecsFile.exists()) {
            try(BufferedReader reader = new BufferedReader(new FileReader(ecsFile)))
            {
                String line;

                while ((line = reader.readLine()) != null){
                    // Any cgroup line containing ":/ecs/" counts as a container running on ECS.
                    // Only the first match matters.
                    if(line.toLowerCase().contains(":/ecs/")) {
                        ecsResponse = true;
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
        if(wmicSuccess || dmiSuccess || ecsResponse) {
            result = new CloudResult(CloudType.AWS, true, response);
        }
        return result;
    }

    static boolean isEc2Id(String uuid) {
        // True when the lowercase UUID starts with "ec2". For example, "EC2A1B2C-..." passes and
        // "4C4C4544-..." does not.
        String AWS_UUID_PREFIX = "ec2";
        ByteBuffer byteBuffer = ByteBuffer.wrap(uuid.split("-")[0].getBytes());
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return ((uuid.toLowerCase().startsWith(AWS_UUID_PREFIX) || byteBuffer.toString().toLowerCase().startsWith(AWS_UUID_PREFIX)));
    }

    /**
     * A vmId reply is accepted only when it trims to 36 characters, the length of a hyphenated
     * UUID. A failed request returns "false", which has length 5 and so is rejected. The cgroup
     * container check runs only when the vmId check fails.
     */
    private CloudResult detectAzure() {
        CloudResult result = null;
        boolean vmIdSuccess = false;
        String response = fetchAzureMetadata("http://169.254.169.254/metadata/instance/compute/vmId", "2020-06-01", "format=text");

        if (response.trim().length() == 36) {
            vmIdSuccess = true;
        }
        boolean containerSuccess=false;
        if (vmIdSuccess == false) {
            boolean containerResponse=false;
            File containerFile = new File("/proc/1/cgroup");
            String containerId = null;
            if (containerFile.exists()) {
                try(BufferedReader reader = new BufferedReader(new FileReader(containerFile)))
                {
                    String line;

                    while ((line = reader.readLine()) != null){
                        if (line.toLowerCase().contains(":/containers/")) {
                            containerResponse = true;
                            // For a line like "12:cpu:/containers/<id>", splitting on "/" gives
                            // ["12:cpu:", "containers", "<id>"]. Index 2 is therefore the
                            // container id, and it must be 64 characters long.
                            String[] split = line.split("/");
                            if(split.length > 2 && split[2] != null && split[2].length() == 64) {
                                containerId = split[2].trim();
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                }
            }
            if(containerResponse && containerId != null) {
                containerSuccess = true;
                response = containerId;
            }
        }
        if(vmIdSuccess || containerSuccess) {
            result = new CloudResult(CloudType.AZURE, true, response.trim());
        }
        return result;
    }

    /**
     * Appends the api-version parameter and, when queryParams is non-empty, the extra parameters
     * after "&". Returns the response body on a successful status and "false" on any exception. An
     * error status also leaves "false".
     */
    private String fetchAzureMetadata(String urlString, String apiVersion, String queryParams) {
        String response = "false";
        urlString = urlString + "?api-version=" + apiVersion;
        if(!(queryParams == null || queryParams.isEmpty())) {
            urlString = urlString + "&" + queryParams;
        }
        try {

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The Azure metadata service expects the header "Metadata: True" on each request.
            conn.setRequestProperty("Metadata", "True");
            conn.setConnectTimeout(1000);

            // Calling getResponseCode sends the request and reads the status. After that,
            // getErrorStream is non-null only for an error status, which decides whether the body
            // is read.
            conn.getResponseCode();

            InputStream is = conn.getErrorStream();
            if(is == null) {
                BufferedReader reader = new BufferedReader(new
                InputStreamReader(conn.getInputStream()));
                StringBuffer output = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    CFLogs.LICENSINGDATA_LOG.debug(line);
                    output.append(line);
                }
                reader.close();
                response = output.toString();
            } else{
                CFLogs.LICENSINGDATA_LOG.debug(is);
            }
        } catch(Exception e) {
            response = "false";
        }//end of try catch block
        return response;
    }


    /**
     * Reports Google Cloud with the trimmed response body as its id whenever the instance-id
     * request returns a non-error status. It returns null when the request fails, times out or
     * returns an error. It is public, so it can also be called outside detectCloud.
     */
    public CloudResult detectGoogleCloud() {
        CloudResult result = null;
        String urlString = "http://metadata.google.internal/computeMetadata/v1/instance/id";

        try {

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The Google metadata server expects the header "Metadata-Flavor: Google".
            conn.setRequestProperty("Metadata-Flavor", "Google");
            conn.setConnectTimeout(1000);

            conn.getResponseCode();

            InputStream is = conn.getErrorStream();
            if(is == null) {
                BufferedReader reader = new BufferedReader(new
                InputStreamReader(conn.getInputStream()));
                StringBuffer output = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    CFLogs.LICENSINGDATA_LOG.debug(line);
                    output.append(line);
                }
                reader.close();
                result = new CloudResult(CloudType.GoogleCloud, true, output.toString().trim());
            } else{
                CFLogs.LICENSINGDATA_LOG.debug(is);
            }
        } catch(Exception e) {

        }//end of try catch block
        return result;
    }

    /**
     * Carries one probe's outcome from a MetadataTask back to detectCloud. The found field is
     * boxed, so detectCloud unboxes it in its null-checked condition.
     */
    private static final class CloudResult {
        CloudType cloudType;
        String uuid;
        Boolean found;

        public CloudResult(CloudType cloudType, Boolean found, String uuid) {
            this.cloudType = cloudType;
            this.uuid = uuid;
            this.found = found;
        }

        @Override
        public String toString() {
            return "Result:"+ found +" Cloud Type "+ cloudType + "with UUID" +uuid;
        }

    }
}
