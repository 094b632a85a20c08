/*
 * Holds one shared URL prefix constant for policy downloads.
 */
package com.syrenix.policy;

public class PolicyConfig {
    public static final String policy_url = "https://cdn.example/publisher_";

}
