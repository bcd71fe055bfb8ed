/*
 * Returns the cached provider for a cloud name, or builds one by reflection from the class named
 * in the clouds file. That class needs a public constructor taking the file path and the cloud
 * name. A build, forced or not, replaces the cached entry. An unknown name and the reflection
 * failures caught here surface as CloudException.
 */
package com.zentera.cloud;

import com.zentera.aws.core.CloudException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the cloud provider named by the class attribute of the cloud in the clouds XML file.
 */
public class CloudFactory {

    private static Map<String, CloudInterface> clouds = new HashMap<String, CloudInterface>();

    public static CloudInterface getCloud(String cloudsDataXmlPath, String cloudName, boolean newInstance) {
        CloudInterface cloud = clouds.get(cloudName);
        if (cloud != null && !newInstance) {
            return cloud;
        }
        String className = new CloudsLoader(cloudsDataXmlPath).getCloudClass(cloudName);
        if (className == null) {
            throw new CloudException("No cloud named '" + cloudName + "' in " + cloudsDataXmlPath);
        }
        try {
            cloud = (CloudInterface) Class.forName(className)
                    .getConstructor(String.class, String.class).newInstance(cloudsDataXmlPath, cloudName);
        } catch (InvocationTargetException e) {
            // A CloudException thrown inside the constructor is rethrown as it is, keeping its own
            // message. Any other cause is wrapped.
            if (e.getCause() instanceof CloudException) {
                throw (CloudException) e.getCause();
            }
            throw new CloudException("Cannot create cloud " + cloudName + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new CloudException("Cannot create cloud " + cloudName + " of class " + className, e);
        }
        clouds.put(cloudName, cloud);
        return cloud;
    }
}
