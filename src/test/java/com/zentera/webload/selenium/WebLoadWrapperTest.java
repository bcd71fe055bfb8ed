/*
 * Tests WebLoadWrapper with stub roots that record each forwarded call. Each call must reach the
 * root set on the calling thread, and another thread setting a root must leave this thread's root
 * alone. A root that is not a JSObject is refused. With no root, calls are dropped, or they throw
 * once strict mode is on.
 */
package com.zentera.webload.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zentera.stubs.WebLoadRootStub;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WebLoadWrapperTest {

    @Test
    public void eachCallReachesTheRootThatIsSet() {
        WebLoadRootStub root = new WebLoadRootStub(Map.of("user", "alice"));
        WebLoadWrapper wrapper = new WebLoadWrapper();
        wrapper.setWebLoadRootObject(root);
        wrapper.beginTransaction("login");
        wrapper.sendMeasurement("items", 3);
        wrapper.endTransaction("login");
        wrapper.beginTransaction("pay");
        wrapper.endTransaction("pay", "warning");
        wrapper.infoMessage("hello");
        wrapper.debugMessage("details");

        assertSame(root, wrapper.getWebLoadRootObject());
        assertEquals("alice", wrapper.getValue("user", "nobody"));
        List<String> got = root.received;
        // Seven calls give seven lines: login's begin, measurement and end, pay's begin and end,
        // then the two messages.
        assertEquals(7, got.size());
        assertEquals("BeginTransaction login", got.get(0));
        assertEquals("SendMeasurement items = 3", got.get(1));
        // End lines include elapsed milliseconds, which vary, so only their fixed parts are
        // matched.
        assertTrue(got.get(2).startsWith("EndTransaction login "));
        assertTrue(got.get(4).startsWith("EndTransaction pay ") && got.get(4).endsWith(" level warning"));
        assertEquals(List.of("InfoMessage hello", "DebugMessage details"), got.subList(5, 7));
    }

    @Test
    public void eachThreadKeepsTheRootItSet() throws InterruptedException {
        WebLoadWrapper wrapper = new WebLoadWrapper();
        wrapper.setWebLoadRootObject(new WebLoadRootStub(Map.of("user", "ann")));
        // The other thread runs to completion before the check, so any leak of bob's root into
        // this thread would show.
        Thread other = new Thread(() -> wrapper.setWebLoadRootObject(new WebLoadRootStub(Map.of("user", "bob"))));
        other.start();
        other.join();
        assertEquals("ann", wrapper.getValue("user", "nobody"));
    }

    @Test
    public void aRootThatIsNotAJSObjectIsRefused() {
        assertThrows(RuntimeException.class, () -> new WebLoadWrapper().setWebLoadRootObject("root"));
    }

    @Test
    public void withoutARootCallsAreDroppedOrThrowInStrictMode() {
        // Clears any root an earlier test left on this thread, since the root is kept per thread.
        WebLoadWrapper.setThreadWebLoadRootObject(null);
        WebLoadWrapper wrapper = new WebLoadWrapper();
        wrapper.beginTransaction("login");
        wrapper.endTransaction("login", "ok");
        // With no root and strict mode off, the default comes back.
        assertEquals("nobody", wrapper.getValue("user", "nobody"));

        wrapper.setStrictWebLoadUse(true);
        assertThrows(RuntimeException.class, () -> wrapper.beginTransaction("login"));
        assertThrows(RuntimeException.class, () -> wrapper.getValue("user", "nobody"));
    }
}
