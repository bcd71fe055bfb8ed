/*
 * Base provider holding the cloud name and a loader that parses the clouds file on construction.
 */
package com.zentera.cloud;

public abstract class AbstractCloud implements CloudInterface {

    protected final String cloudName;
    protected final CloudsLoader cl;

    public AbstractCloud(String cloudsDataXmlPath, String cloudName) {
        this.cloudName = cloudName;
        this.cl = new CloudsLoader(cloudsDataXmlPath);
    }
}
