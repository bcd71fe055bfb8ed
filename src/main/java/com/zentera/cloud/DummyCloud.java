/*
 * Simulates a cloud provider with no real machines. It keeps machine counts per execution id in a
 * static map shared by every instance, returns addresses from a configured list, and can be set to
 * throw, delay or randomly fail in chosen calls. The constructor reads the failure bits into fail,
 * and each operation checks them through checkFail. An execution id must be started before
 * getAMInstances accepts it, and terminateAMIs removes one execution, or all of them for a null or
 * empty id.
 */
package com.zentera.cloud;

import com.zentera.aws.core.CloudException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DummyCloud extends AbstractCloud {

    /**
     * Shared by all DummyCloud objects in the JVM, so executions started through one instance can
     * be seen and terminated through any other. A null execution id is stored under the empty
     * string.
     */
    private static Map<String, Integer> executions = new HashMap<String, Integer>();
	private static final Logger log = Logger.getLogger(DummyCloud.class.getName());
	private final String fail;
	
	/**
	 * Bit flags tested against the integer parsed from the fail attribute; for example fail="6"
	 * (2|4) makes startAMInstances and getAMInstances throw while the other calls succeed.
	 */
	private static final int FAIL_CONSTRUCTOR = 1;
	private static final int FAIL_START = 2;
	private static final int FAIL_GET = 1<<2;
	private static final int FAIL_TERMINATE = 1<<3;
	private static final int FAIL_STATUS = 1<<4;
	private static final int ADD_DELAY = 1<<5;
	private static final int RANDOMIZE = 1<<6;
	
	/**
	 * Returns true when the call named by failToCheck should throw, and a null or non-numeric fail
	 * never fails. With ADD_DELAY set, a selected call sleeps for the configured delay in
	 * milliseconds and then reports no failure, so fail="36" (32|4) slows getAMInstances without
	 * throwing. With RANDOMIZE set, about 70% of selected calls return false at once and skip both
	 * the failure and the delay.
	 */
	private boolean checkFail(int failToCheck) {
	    if (fail == null) {
            return false;
        }
	    int failBits;
	    try {
            failBits = Integer.parseInt(fail);
        } catch (NumberFormatException nfe) {
            log.warning("Failed to parse 'fail', ignore it " + fail);
            return false;
        }
	    if ((failBits & failToCheck) != 0) {
	        if ((failBits & ADD_DELAY) != 0) {
	            if ((failBits & RANDOMIZE) != 0) {
	                if (Math.random() < 0.7) {
	                    return false;
	                }
	            }
	            // An absent or empty delay skips the sleep; an unparsable delay or an interrupt is
	            // logged and the method still returns false.
	            String delay = cl.getAttribute(cloudName, "instance", "delay", "delay");
	            if (delay != null && !delay.isEmpty()) {
	                try {
                        Thread.sleep(Long.parseLong(delay));
                    } catch (NumberFormatException e) {
                        log.log(Level.INFO, "delay is not a number: " + delay, e);
                    } catch (InterruptedException e) {
                        log.log(Level.INFO, "delay interrupted ", e);
                    }
	            }
	            return false;
	        }
	        if ((failBits & RANDOMIZE) != 0) {
                if (Math.random() < 0.7) {
                    return false;
                }
            }
	        return true;
	    }
	    return false;
	}
	
    public DummyCloud(String cloudsDataXmlPath, String cloudName) {
        super(cloudsDataXmlPath, cloudName);
        // Must be set before checkFail runs below, because checkFail reads this field.
        fail = cl.getAttribute(cloudName, "instance", "fail", "fail");
        log.info("Creating DummyCloud " + cloudName);
        if (checkFail(FAIL_CONSTRUCTOR)) {
            throw new CloudException("throwing error at constructor");
        }
    }
    
    @Override
    public String getStatus() {
        log.info("getStatus DummyCloud " + cloudName);
        if (checkFail(FAIL_STATUS)) {
            throw new CloudException("throwing error at getStatus");
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("Dummy cloud provider.\n");
        if (executions.isEmpty()) {
            sb.append("No running machines");
        } else {
            // Lists every execution in the shared map, including those started through other
            // instances.
            for (Map.Entry<String, Integer> execution : executions.entrySet()) {
                sb.append("Execution '" + execution.getKey() + ":" + execution.getValue() + "\n");
            }
        }
        return sb.toString();
    }

    @Override
    public int startAMInstances(int num) {
        return startAMInstances(num, null);
    }

    @Override
    public int startAMInstances(int num, String executionId) {
        log.info("startAMInstances DummyCloud " + cloudName + " " + num + " '" + executionId + "'");
        if (executionId == null) {
            executionId = "";
        }
        
        // A first start for an id counts as at least 3 machines, and later starts only raise the
        // count: num=2 on a new id stores 3, then num=5 stores 5, then num=4 keeps 5.
        Integer machinesForExecution = executions.get(executionId);
        if (machinesForExecution == null) {
            log.info("new execution " + executionId);
            machinesForExecution = 3; // mocking - a new execution runs at least 3 machines.
        } else {
            log.info("execution " + executionId + " for " + num + " machines. already running " + machinesForExecution);
        }
        // The count is stored before the failure check, so an injected start failure still leaves
        // the execution registered. The return value is the requested num, not the stored count.
        executions.put(executionId, Math.max(num, machinesForExecution));
        if (checkFail(FAIL_START)) {
            throw new CloudException("throwing error at startAMInstances.");
        }
        return num;
    }

    @Override
    public String[] getAMInstances(int num) {
        return getAMInstances(num, null);
    }

    @Override
    public String[] getAMInstances(int num, String executionId) {
        String ipList = cl.getAttribute(cloudName, "instance", "ip", "ip");
        
        if (executionId == null) {
            executionId = "";
        }

        // Only checks that the id was started; the stored count does not limit how many addresses
        // are returned.
        Integer machinesForExecution = executions.get(executionId);
        if (machinesForExecution == null) {
            throw new CloudException("Execution not started: " + executionId);
        }

        return getAMInstances(num, executionId, ipList);
    }
    
    /**
     * Repeats the semicolon-separated list in a cycle to fill num slots, so "a;b" with num=3 gives
     * a, b, a. A null or empty list falls back to the two loopback names, and num=0 returns an
     * empty array.
     */
    public String[] getAMInstances(int num, String executionId, String ipList) {
        log.info("getAMInstances DummyCloud " + cloudName + " " + num + " '" + executionId + "'");
        if (checkFail(FAIL_GET)) {
            throw new CloudException("throwing error at getAMInstances");
        }
        String[] ipListArr;
        if (ipList == null || ipList.isEmpty()) {
            ipListArr = new String[] {"localhost", "127.0.0.1"};
        } else {
            ipListArr = ipList.split(";");
        }
        String[] retVal = new String[num];
        for (int i = 0 ; i < num; i++)
        {
            retVal[i] = ipListArr[i % ipListArr.length];
        }
        return retVal;
    }

    @Override
    public String terminateAMIs(String executionId) {
        log.info("terminateAMIs with executionId '" + executionId + "'");
        // The injected failure is checked before the id is normalized or looked up, so it also
        // fires for unknown ids.
        if (checkFail(FAIL_TERMINATE)) {
            throw new CloudException("throwing error at terminateAMIs");
        }

        if (executionId == null) {
            executionId = "";
        }
        
        Integer machinesForExecution = executions.get(executionId);
        // An unknown non-empty id throws. A null or empty id goes to the clear-all branch even
        // when nothing is running.
        if (machinesForExecution == null && !executionId.isEmpty()) {
            throw new CloudException("Execution not started, cannot terminate: " + executionId);
        }
        
        StringBuilder sb = new StringBuilder();
        if (executionId.isEmpty()) {
            log.info("Terminating ALL machines!");
            sb.append("Terminating ALL machines:\n");
            for (Map.Entry<String, Integer> execution : executions.entrySet()) {
                sb.append("Execution '" + execution.getKey() + ":" + execution.getValue() + "\n");
            }
            // Clearing the static map ends the executions of every DummyCloud instance.
            executions.clear();
            
        } else { 
            log.info("Terminating " + machinesForExecution + " machines for execution " + executionId);
            sb.append("Terminating " + machinesForExecution + " machines for execution " + executionId);
            executions.remove(executionId);
        }

        return sb.toString();
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public void setName(String lgName, String lgIp) {
        log.info("setName");
    }

    @Override
    public Set<String> getOption(CloudOption option) {
        log.info("getOption");
        // Always returns null; setName above only logs.
        return null;
    }

}
