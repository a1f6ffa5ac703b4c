/*
 * Shared names of parameters and a registry setting used when moving or renaming servers and
 * instances; SetupProcessIndepthFocal implements the interface and so gains these constants.
 */
package com.sydalia.infra.setup.core.process;

public interface SetupProcessRenameMoveInterface {
	String SETUP_REGISTRY_ADD_PARAMETERS = "add-move-rename-script-input";
	
	String PARAMETER_FOCAL_ADMIN = "focal-admin-mode";
	String PARAMETER_SERVER_OPERATION = "server-operation";
	String PARAMETER_MOVE_PW_DB = "move-pw-db";
	String PARAMETER_INSTANCE_ADMIN = "instance-admin-mode";
	String PARAMETER_INSTANCE_OLD_NAME = "move-rename-instance-old-name";
	String PARAMETER_INSTANCE_NEW_NAME = "move-rename-instance-new-name";
	String PARAMETER_SERVER_OLD = "move-rename-old-server-machine-name";
	String PARAMETER_SERVER_NEW = "move-rename-new-server-machine-name";
	String PARAMETER_COMPONENT_STILL_ACTIVE = "component-still-active";
}
