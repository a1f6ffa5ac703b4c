package com.sydalia.infra.renamemove.core.focal;

/**
 * Values of the "focal-admin-mode" setup parameter: NONE for a regular setup run, MOVE while the
 * focal is being moved to another server.
 */
public class FocalAdminMode
{
	public static final String NONE = "none";
	public static final String MOVE = "move";
}
