package com.syrenix.policy;

/**
 * One link of the policy: the text shown in the link line and the URL a tap opens.
 */
public class PrivancyLink {
    public String text;
    public String link;
}
