/*
 * Names two cloud providers as enum constants: AWS and AZURE.
 */
package com.zentera.cloud;

public enum ProviderEnum {
    AWS,
    AZURE
}
