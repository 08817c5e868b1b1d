/*
 * Holds two public string constants and one private static set shared across the class.
 */
package com.brimevan.p1.transfer;

import java.util.HashSet;

public class CommunityMailbox
{
    public static final String TERMINATION_PREFIX = "TERM";
    public static final String SINGLE_MESSAGE_TRANSFER_FINISHED = "SMT";

    private static HashSet terminationMap = new HashSet();
}
