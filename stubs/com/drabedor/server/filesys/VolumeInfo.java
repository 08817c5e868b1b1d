/*
 * Stand-in for the SMB file server's volume information.
 */
package com.drabedor.server.filesys;

public class VolumeInfo
{
	private String label;

	public VolumeInfo(String label)
	{
		this.label = label;
	}

	public String getVolumeLabel()
	{
		return label;
	}
}
