/*
 * Stand-in for the SMB file server's optional driver interface giving the disk size.
 */
package com.drabedor.server.filesys;

public interface DiskSizeInterface
{
	public void getDiskInformation(DiskDeviceContext ctx, SrvDiskInfo info);
}
