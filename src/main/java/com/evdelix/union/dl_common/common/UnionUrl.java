/*
 * Holds the SDK backend's endpoint strings, all built on one host.
 */
package com.evdelix.union.dl_common.common;

/**
 * The SDK backend's endpoints. The host is a setting: the system property dl.union.host replaces
 * the default, so that a run or a test can point the SDK at a server on this machine.
 */
public class UnionUrl {

    /**
     * Read once when the class loads, so the property must be set before UnionUrl is first used;
     * PRIVATE_RULES is fixed at that moment too.
     */
    public static final String HOST = System.getProperty("dl.union.host", "https://sdk.example");

    /**协议与隐私政策*/
    public static final String PRIVATE_RULES = HOST + "/v1/agreement/privateRules";

    public static final String AGENT_SDK_TYPE = "agent";
}
