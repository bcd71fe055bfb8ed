/*
 * Hands the wrapper a stub root holding two parameters, then makes the calls a script makes: two
 * transactions, a measurement inside the first, a level on the second's end, and two messages
 * built from parameter values.
 */
import com.zentera.stubs.WebLoadRootStub;
import com.zentera.webload.selenium.WebLoadWrapper;

import java.util.Map;

/** WebLOAD hands its root to the wrapper; then the calls a Selenium script makes. */
public class WebLoadExample {
    public static void main(String[] args) throws InterruptedException {
        WebLoadWrapper webload = new WebLoadWrapper();
        webload.setWebLoadRootObject(new WebLoadRootStub(Map.of("user", "alice", "region", "eu-west")));

        webload.beginTransaction("login");
        // The sleep gives login a measurable length, which the root prints when it ends.
        Thread.sleep(120);
        webload.sendMeasurement("items", 42);
        webload.endTransaction("login");
        webload.beginTransaction("checkout");
        Thread.sleep(30);
        webload.endTransaction("checkout", "warning");
        webload.infoMessage("logged in as " + webload.getValue("user", "nobody"));
        webload.debugMessage("region " + webload.getValue("region", "none"));
    }
}
