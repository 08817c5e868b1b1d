/*
 * Stand-in for the SMB file server's client session (the host of the disk driver plug-in): the
 * drivers only pass it along.
 */
package com.drabedor.server;

public class SrvSession
{
}
