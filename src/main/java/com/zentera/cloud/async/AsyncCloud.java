/*
 * Wraps a cloud obtained from CloudFactory so that a slow machine start blocks each call for only
 * about ten seconds. startAMInstances runs the wrapped start on its own single-thread executor and
 * waits ten seconds. If the start is not done by then, the Future stays in futureStartAMInstances
 * and num is returned. Each later start, get, status or terminate call first waits up to ten more
 * seconds on that Future and clears it once it completes or fails. asyncCloudFor keeps one wrapper
 * per cloud name and reuses it only while a start is still pending.
 */
package com.zentera.cloud.async;

import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.CloudOption;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/* 
 * This class is a decorator for cloud calls, so that callers can check the cloud status
 * without waiting for a long-running start of machines to return.
 * 
 * The logic is to use Futures - launching the start action and storing the future result. While waiting for the result to return
 * we pass the waiting. When calling get() again we either get the result from the previous execution or receive another
 * waiting period.
 */
public class AsyncCloud implements CloudInterface {

	/**
	 * Non-null only while a start has outlived its wait. Every operation that waits on a start
	 * checks this field, and currentlyRunning reports on it.
	 */
	private Future<Integer> futureStartAMInstances;
	private CloudInterface internalCloud;
	/**
	 * Keyed by cloud name alone. The XML path is not part of the key, so a second path for the
	 * same name reuses or replaces the same entry.
	 */
	private static Map<String,AsyncCloud> cloudsMap = new HashMap<String,AsyncCloud>();
	private static Logger log =  Logger.getLogger(AsyncCloud.class.getName());
	
	/**
	 * Leaves internalCloud null, which each public operation rejects with IllegalStateException.
	 */
	private AsyncCloud(){}
	
	private AsyncCloud(CloudInterface internalCloud) {
		this.internalCloud = internalCloud;
	}
	
	public boolean currentlyRunning()
	{
		return futureStartAMInstances != null;
	}
	
	/**
	 * Only the existing wrapper can see a pending start, so it is returned in that case. Otherwise
	 * a new wrapper around a fresh CloudFactory cloud replaces any cached one.
	 */
	public static CloudInterface asyncCloudFor(String cloudsDataXmlPath, String cloudName)
	{
		AsyncCloud existingCloud = cloudsMap.get(cloudName);
		if (existingCloud != null && existingCloud.currentlyRunning()) {
			return existingCloud;
		}
		existingCloud = new AsyncCloud(CloudFactory.getCloud(cloudsDataXmlPath, cloudName, true));
		cloudsMap.put(cloudName, existingCloud);
		return existingCloud;
	}
	
	public int startAMInstances(final int num) {
		return startAMInstances(num, null);
	}

	public int startAMInstances(final int num, final String executionName)
	{
	    log.entering("AsyncCloud", "startAMInstances", new Object[] { num, executionName });
		if (internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		// If a start is still pending after ten more seconds, this call throws instead of
		// launching a second start. A previous start that ended in an exception is dropped, and a
		// new start follows.
		if (futureStartAMInstances != null) {
			try {
			    log.info("Previous job already stating machine - wait for it to finish...");
				Integer previousStart = futureStartAMInstances.get(10L, TimeUnit.SECONDS);
				futureStartAMInstances = null;
				log.info("Previous job already stating machine returned " + previousStart + ", will continue to start, maybe more machines needed?");
			} catch (InterruptedException e) {
			    log.log(Level.FINE, "Interrupted while starting machines", e);
				throw new CloudException("Error starting cloud machines. Previous start command still running. " + e.getLocalizedMessage(), e);
			} catch (TimeoutException e) {
			    log.info("Staring machines - no results yet, it will continue asynchronousely");
			    throw new CloudException("Error starting cloud machines. Previous start command still running. " + e.getLocalizedMessage(), e);
			} catch (ExecutionException e) {
			    log.log(Level.WARNING, "Previous start machines ended with error! Will try now again.", e);
			    futureStartAMInstances = null;
			}
		}
		// A new executor is made for each start. Calling shutdown right after submit lets the
		// submitted task run to its end and then lets the thread exit.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		futureStartAMInstances = executor.submit(new Callable<Integer>()
		{
           
            @Override
            public Integer call() throws Exception {
                log.fine("Async - calling internal startAMInstances");
                    return internalCloud.startAMInstances(num, executionName);
            }
		});
		executor.shutdown(); // the submitted call still runs to its end
		try {
			// A timeout or an interrupt keeps the Future and reports num as if the start
			// succeeded, so later calls pick up the real outcome. Only a failure within the wait
			// is thrown here.
			Integer retval = futureStartAMInstances.get(10L, TimeUnit.SECONDS);
			log.fine("startAMInstances finished with result " + retval);
			futureStartAMInstances = null; // we done, start is complete
			return retval;
		} catch (InterruptedException e) {
            log.log(Level.FINE, "Interrupted while starting machines", e);
            return num; // Assume anyways.. - since we were called to start these number of machines
        } catch (TimeoutException e) {
            log.info("Staring machines - no results yet, it will continue asynchronousely");
            return num; // Assume anyways.. - since we were called to start these number of machines
        } catch (ExecutionException e) {
			futureStartAMInstances = null;
			log.log(Level.WARNING, "Error starting cloud machines." + e.getLocalizedMessage(), e);
			throw new CloudException("Error starting cloud machines." + e.getLocalizedMessage(), e);
		}
	}

	
	public String[] getAMInstances(int num) {
	    return getAMInstances(num, null);
	}
	public String[] getAMInstances(int num, String executionId) {
		String[] retVal = new String[0];
		if (internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		// While the start is still pending, this returns an empty array instead of addresses, so
		// callers see zero instances rather than an error.
		if (futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10L, TimeUnit.SECONDS);
				futureStartAMInstances = null; // we done, start is complete
			} catch (InterruptedException e) {
                log.log(Level.FINE,"getAMInstances - Interrupted", e);
            	return retVal;
            } catch (TimeoutException e) {
                log.info("getAMInstances - no results yet, it will continue asynchronously");
                // the previous start is still not done
                return retVal;
			} catch (ExecutionException e) {
				futureStartAMInstances = null;
				log.log(Level.WARNING,"Error getAMInstances cloud machines." + e.getLocalizedMessage(), e);
				throw new CloudException("Error getAMInstances cloud machines." + e.getLocalizedMessage(), e);
			}
		}
		return internalCloud.getAMInstances(num, executionId);
	}

	public String getStatus() {
		if (internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}

        String status = "";
		// A pending start puts the prefix "STILL STARTING! " before the wrapped status instead of
		// failing. A start that failed throws here and clears the Future.
		if (futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10L, TimeUnit.SECONDS);
				futureStartAMInstances = null; // we done, start is complete
			} catch (InterruptedException e) {
			    log.log(Level.FINE,"getStatus - Interrupted", e);
                status = "STILL STARTING! ";
            } catch (TimeoutException e) {
                log.info("getStatus - still starting");
                status = "STILL STARTING! ";
			} catch (ExecutionException e) {
				futureStartAMInstances = null;
				log.log(Level.WARNING,"Error getStatus cloud machines." + e.getLocalizedMessage(), e);
				throw new CloudException("Error starting cloud machines." + e.getLocalizedMessage(), e);
			}
		}
		return status + internalCloud.getStatus();
	}

	public String terminateAMIs() {
	    return terminateAMIs(null);
	}
	public String terminateAMIs(String executionId) {
		if (internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
        String status = "";
		// The wrapped terminate runs even while the start is still pending, and its result gets a
		// prefix saying so.
		if (futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10L, TimeUnit.SECONDS);
				futureStartAMInstances = null;
			} catch (InterruptedException e) {
                log.log(Level.FINE,"terminateAMIs - Interrupted", e);
                status = "STILL STARTING! Will try to stop...";
			} catch (TimeoutException e) {
                log.info("terminateAMIs - still starting");
                status = "STILL STARTING! Will try to stop...";
			} catch (ExecutionException e) {
				futureStartAMInstances = null;
				log.log(Level.WARNING,"Error terminateAMIs cloud machines." + e.getLocalizedMessage(), e);
				throw new CloudException("Error terminateAMIs cloud machines." + e.getLocalizedMessage(), e);
			}
		}
		return status + internalCloud.terminateAMIs(executionId);
	}

	/**
	 * setName and getOption pass straight through without waiting on a pending start.
	 */
	public void setName(String lgName, String lgIp) {
		if (internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		internalCloud.setName(lgName, lgIp);
	}

	public Set<String> getOption(CloudOption option) {
		if (internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		return internalCloud.getOption(option);
	}

}
