/*
 * Posts the collected key/value data as a JSON body to an update endpoint on a background thread,
 * then turns the JSON reply into an integer response code. Callers add data, call start, then poll
 * getResponseStatus until it stops returning NOT_READY's ordinal. That call also fills status,
 * message and link, which the getters read afterwards. futureResponse is null until start runs, so
 * start must come before isDone, getRawResponse or getResponseStatus.
 */
package com.zentera.http;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateChecker {
	private static final String CHECK_UPDATE_URL = "https://updates.example/prod/checkUpdate";
	/**
	 * Seeded with a "timestamp" entry by the constructor; a later addStringData with the same name
	 * replaces the earlier value.
	 */
	private Map<String, Object> data;
	private Future<String> futureResponse;
	private Logger log = Logger.getLogger(UpdateChecker.class.getName());
	private String status;
	private String message;
	private String link;
	
	/**
	 * Callers receive these as ordinals, so declaration order defines the codes: NOT_READY 0,
	 * CONTINUE 1, STOP 2, ERROR 3, PROMPT 4, NOTICE 5; reordering changes them.
	 */
	public enum UpdateResponseCode {
		NOT_READY,
		CONTINUE,
		STOP,
		ERROR,
		PROMPT,
		NOTICE
	}

	public UpdateChecker() {
		data = new HashMap<String, Object>();
		data.put("timestamp", System.currentTimeMillis());
	}
	public void addStringData(String name, String value) {
		data.put(name,value);
	}
	
	public void start() throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		objectMapper.writeValue(out, data);
		// The update.url system property, when set, replaces the built-in endpoint.
		AsyncPost asyncPost = new AsyncPost(out.toByteArray(),System.getProperty("update.url", CHECK_UPDATE_URL));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		futureResponse = executor.submit(asyncPost);
		// shutdown still lets the submitted post run to completion; each start creates its own
		// single-thread executor.
		executor.shutdown();
	}
	
	public boolean isDone() {
		return futureResponse.isDone();
	}
	
	public String getRawResponse() throws InterruptedException, ExecutionException {
		return futureResponse.get();
	}
		
	public int getResponseStatus(long waitmillis) {
		try {
			// Throws TimeoutException if the reply is not ready within waitmillis, which maps to
			// NOT_READY so the caller can poll again.
			String response = futureResponse.get(waitmillis, TimeUnit.MILLISECONDS );
			ObjectMapper objectMapper = new ObjectMapper();
			// The reply must be a JSON object; a parse failure lands in the final catch and yields
			// ERROR.
			Map<String,String> results = objectMapper.readValue(response, new TypeReference<HashMap<String,String>>(){});
			status = results.get("status");
			message = results.get("message");
			link = results.get("link");
			if (status == null) {
				log.log(Level.SEVERE,"Error getting updates - no 'status' in response:" + response);
				return UpdateResponseCode.ERROR.ordinal();
			}
			
			// Matching ignores case, so a status of "Prompt" returns 4.
			if (status.equalsIgnoreCase("continue")) {
				return UpdateResponseCode.CONTINUE.ordinal();
			}
			
			if (status.equalsIgnoreCase("stop")) {
				return UpdateResponseCode.STOP.ordinal();
			}
			
			if (status.equalsIgnoreCase("prompt")) {
				return UpdateResponseCode.PROMPT.ordinal();
			}
			
			if (status.equalsIgnoreCase("notice")) {
				return UpdateResponseCode.NOTICE.ordinal();
			}
			
			//return status not recognized
			log.log(Level.SEVERE,"Error getting updates - unexpected status '" + status + "'in response:" + response);
			return UpdateResponseCode.ERROR.ordinal();

		} catch (InterruptedException e) {
			log.info("interrupted while waiting");
			return UpdateResponseCode.NOT_READY.ordinal();
		} catch (ExecutionException e) {
			log.log(Level.SEVERE, "Error getting updates", e);
			return UpdateResponseCode.ERROR.ordinal();
		} catch (TimeoutException e) {
			// Not logged, since a timeout is the expected result while polling.
			return UpdateResponseCode.NOT_READY.ordinal();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error getting updates", e);
			return UpdateResponseCode.ERROR.ordinal();
		}
	}
	
	public String getStatus() { return status;}
	public String getMessage() { return message;}
	public String  getLink() { return link;}
	
	/**
	 * Demo run: polls once per second, printing each code, until a code other than NOT_READY (0)
	 * arrives, then prints the message.
	 */
	public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
		UpdateChecker checker = new UpdateChecker();
		checker.addStringData("ipaddress", "203.0.113.1");
		checker.addStringData("lic_addr", "MAC-12332-BFS");
		checker.addStringData("version", "10.5.0");
		checker.addStringData("build", "101");
		checker.addStringData("cust_name", "Sample Customer");
		checker.addStringData("company", "ExampleCo");
		checker.addStringData("country", "Israel");
		checker.addStringData("max_vu", "100");
		checker.start();
		checker.isDone();
		int responseCode = UpdateResponseCode.NOT_READY.ordinal();
		while (responseCode == UpdateResponseCode.NOT_READY.ordinal()) {
			responseCode=checker.getResponseStatus(1000);
			System.out.println("Response code:" + responseCode);
		}
		System.out.println("Response " + checker.getMessage());

	}


}
