/*
 * Declares the calls a script bridge offers: registering and reading a root object, marking
 * transactions, sending measurements, logging messages and reading named parameters with a
 * fallback value.
 */
package com.zentera.webload.selenium;

public interface WebLoadWrapperInterface {

    public void setWebLoadRootObject(Object root);

    public Object getWebLoadRootObject();

    public void beginTransaction(String name);

    public void endTransaction (String name);

    public void endTransaction (String name, String level);

    public void sendMeasurement(String name, Number value);

    public void infoMessage(String msg);

    public void debugMessage(String msg);

    public String getValue(String parameterName, String defaultValue);

}
