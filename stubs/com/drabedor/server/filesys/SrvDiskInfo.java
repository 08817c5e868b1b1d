/*
 * Stand-in for the SMB file server's disk size information: units of blocksPerUnit blocks of
 * blockSize bytes.
 */
package com.drabedor.server.filesys;

public class SrvDiskInfo
{
	private long blockSize;
	private int blocksPerUnit;
	private long freeUnits;
	private long totalUnits;

	public void setBlockSize(long size)
	{
		blockSize = size;
	}

	public void setBlocksPerAllocationUnit(int count)
	{
		blocksPerUnit = count;
	}

	public void setFreeUnits(long units)
	{
		freeUnits = units;
	}

	public void setTotalUnits(long units)
	{
		totalUnits = units;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public int getBlocksPerAllocationUnit()
	{
		return blocksPerUnit;
	}

	public long getFreeUnits()
	{
		return freeUnits;
	}

	public long getTotalUnits()
	{
		return totalUnits;
	}
}
