/*
 * Kinds of option a provider can be queried for; no constants are declared.
 */
package com.zentera.cloud;

public enum CloudOption {
}
