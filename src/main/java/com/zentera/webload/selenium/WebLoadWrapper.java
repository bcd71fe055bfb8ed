/*
 * Passes transaction boundaries, named measurements, info and debug messages and parameter lookups
 * from Java to a JavaScript root object through JSObject calls. The root is stored per thread, so
 * each thread must register its own root before its calls reach the script. Without a root, calls
 * are dropped silently, or throw when strict mode is on.
 */
package com.zentera.webload.selenium;

import netscape.javascript.JSObject;

/**
 * Forwards transactions, measurements and messages to the WebLOAD root object.
 *
 */
public class WebLoadWrapper implements WebLoadWrapperInterface {

    /**
     * Each thread sees only the root it set itself; a root set on one thread is invisible to the
     * others.
     */
    protected static ThreadLocal<JSObject> rootWebLoadObject = new ThreadLocal<JSObject>();

    /**
     * Per instance, unlike the per-thread root: when true, any call made without a root throws
     * instead of doing nothing.
     */
    private boolean strictWebLoadUse = false;

    public WebLoadWrapper () {
        // Only a null context class loader is replaced with the system loader; an existing one is
        // kept.
        if (Thread.currentThread().getContextClassLoader() == null) {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        }
    }

    public static void setThreadWebLoadRootObject(Object root) {
        // The unchecked cast throws ClassCastException for any value that is not a JSObject.
        rootWebLoadObject.set((JSObject) root);
    }

    @Override
    public void setWebLoadRootObject(Object root) {
        // Rejects a non-JSObject root with a message naming its actual class.
        if (!(root instanceof JSObject)){
            throw new RuntimeException("Invalid root object. Expeting JSObject, got " + root.getClass().getName());
        }
        setThreadWebLoadRootObject(root);

        if (Thread.currentThread().getContextClassLoader() == null) {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        }
    }

    protected boolean shouldContinue() {
        if (rootWebLoadObject.get() == null) {
            if (strictWebLoadUse) {
                throw new RuntimeException("WebLOAD Root not set. Aborting");
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the calling thread's root, or null when it is unset and strict mode is off.
     */
    protected JSObject getJsRoot() {
        JSObject jsObject = rootWebLoadObject.get();
        if (jsObject != null) {
            return jsObject;
        }

        if (strictWebLoadUse) {
            throw new RuntimeException("WebLOAD Root not set. Aborting");
        }

        return null;
    }

    @Override
    public void beginTransaction(String name) {
        JSObject jsObject = getJsRoot();
        // A null root here means strict mode is off, so the call is skipped.
        if (jsObject == null) { return; }
        jsObject.call("BeginTransaction", name);
    }

    @Override
    public void endTransaction (String name) {
        JSObject jsObject = getJsRoot();
        if (jsObject == null) { return; }
        jsObject.call("EndTransaction", name);
    }

    @Override
    public void endTransaction (String name, String level) {
        JSObject jsObject = getJsRoot();
        if (jsObject == null) { return; }
        jsObject.call("EndTransaction", name, level);
    }

    @Override
    public void sendMeasurement(String name, Number value) {
        JSObject jsObject = getJsRoot();
        if (jsObject == null) { return; }
        jsObject.call("SendMeasurement", name, value);
    }

    public boolean isStrictWebLoadUse() {
        return strictWebLoadUse;
    }

    public void setStrictWebLoadUse(boolean strictWebLoadUse) {
        this.strictWebLoadUse = strictWebLoadUse;
    }

    @Override
    public void infoMessage(String msg) {
        JSObject jsObject = getJsRoot();
        if (jsObject == null) { return; }
        jsObject.call("InfoMessage", msg);
    }

    @Override
    public void debugMessage(String msg) {
        JSObject jsObject = getJsRoot();
        if (jsObject == null) { return; }
        jsObject.call("DebugMessage", msg);
    }

    @Override
    public String getValue(String parameterName, String defaultValue) {
        JSObject jsObject = getJsRoot();
        if (jsObject == null) { return defaultValue; }
        // A parameter name "user" is evaluated as "user.getValue()"; the default is used only when
        // there is no root, and a null result becomes the string "null".
        return String.valueOf(jsObject.eval(parameterName  + ".getValue()"));
    }

    @Override
    public Object getWebLoadRootObject() {
        return getJsRoot();
    }
}
