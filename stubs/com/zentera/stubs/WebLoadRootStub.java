/*
 * Stand-in for the WebLOAD engine's root object (not the engine): a JSObject whose call() keeps and prints
 * the transactions, measurements and messages that WebLoadWrapper sends, and whose eval("NAME.getValue()")
 * reads parameter NAME from the map it was made with.
 */
package com.zentera.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class WebLoadRootStub extends JSObject {
    private final Map<String, String> parameters;
    private final Map<String, Long> started = new HashMap<String, Long>();
    /** What the root received, one line a call, as printed. */
    public final List<String> received = new ArrayList<String>();

    public WebLoadRootStub(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public Object call(String methodName, Object... args) {
        switch (methodName) {
        case "BeginTransaction":
            started.put((String) args[0], System.nanoTime());
            return keep("BeginTransaction " + args[0]);
        case "EndTransaction":
            Long start = started.remove(args[0]);
            if (start == null) {
                throw new JSException("Transaction not begun: " + args[0]);
            }
            long millis = (System.nanoTime() - start) / 1000000;
            return keep("EndTransaction " + args[0] + " " + millis + " ms" + (args.length > 1 ? " level " + args[1] : ""));
        case "SendMeasurement":
            return keep("SendMeasurement " + args[0] + " = " + args[1]);
        case "InfoMessage":
        case "DebugMessage":
            return keep(methodName + " " + args[0]);
        default:
            throw new JSException(methodName + " is not a function");
        }
    }

    private Object keep(String line) {
        System.out.println(line);
        received.add(line);
        return null;
    }

    @Override
    public Object eval(String s) {
        String name = s.replaceFirst("\\.getValue\\(\\)$", "");
        if (name.equals(s) || !parameters.containsKey(name)) {
            throw new JSException("ReferenceError: cannot evaluate " + s);
        }
        return parameters.get(name);
    }

    @Override
    public Object getMember(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMember(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMember(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getSlot(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSlot(int index, Object value) {
        throw new UnsupportedOperationException();
    }
}
