/*
 * Pairs a permission name with the string resource that explains it; Companion4Activity checks and
 * requests the name and shows the text when advised.
 */
package com.ixvatro.MdvCompanion;

/**
 * A runtime permission the companion asks for, with the string resource explaining why.
 */
public class MdvPermission
{
	private String permission;
	/**
	 * Resource id, resolved with getString.
	 */
	private int rationaleStringRes;

	public MdvPermission(String permission, int rationaleStringRes)
	{
		this.permission = permission;
		this.rationaleStringRes = rationaleStringRes;
	}

	public String getPermission()
	{
		return permission;
	}

	public int getRationaleStringRes()
	{
		return rationaleStringRes;
	}
}
