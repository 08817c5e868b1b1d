/*
 * Stand-in for the SMB file server's optional driver interface giving volume information.
 */
package com.drabedor.server.filesys;

public interface DiskVolumeInterface
{
	public VolumeInfo getVolumeInformation(DiskDeviceContext ctx);
}
