import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.async.AsyncCloud;

import java.util.Arrays;

/** Starts, lists, reports and terminates load generators of one execution: CloudExample clouds.xml cloudName */
public class CloudExample {
    public static void main(String[] args) {
        // args[0] is the clouds XML file and args[1] a cloud name in it. Every call uses the
        // execution id "example", so terminate ends what start began.
        CloudInterface cloud = AsyncCloud.asyncCloudFor(args[0], args[1]);
        System.out.println("Started: " + cloud.startAMInstances(4, "example"));
        System.out.println("Addresses: " + Arrays.toString(cloud.getAMInstances(4, "example")));
        System.out.println("Status: " + cloud.getStatus());
        System.out.println("Terminated: " + cloud.terminateAMIs("example"));
    }
}
