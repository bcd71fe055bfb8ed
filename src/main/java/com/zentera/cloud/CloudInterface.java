/*
 * Contract for a provider of load-generator machines: start, list, report on and terminate them,
 * optionally per execution id, plus naming a generator and querying options.
 */
package com.zentera.cloud;

import java.util.Set;

public interface CloudInterface {

    public int startAMInstances(int num);

    public int startAMInstances(int num, String executionId);

    public String[] getAMInstances(int num);

    public String[] getAMInstances(int num, String executionId);

    public String getStatus();

    public String terminateAMIs();

    public String terminateAMIs(String executionId);

    public void setName(String lgName, String lgIp);

    public Set<String> getOption(CloudOption option);
}
