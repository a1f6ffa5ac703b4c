/*
 * Holds the shared constants of the infra request layer. It has integer results for existence,
 * dependency and error-state checks, numeric error codes kept as strings, and string names for
 * add, update, delete, check and get operations and for entity kinds. The class has no state or
 * methods, and every field is a compile-time constant. Java copies such constants into the classes
 * that use them, so a changed value only reaches other classes once they are recompiled.
 */
package com.sydalia.infra.infraRequest;

public class DBParams {

	/**
	 * Results of an existence check, 0 to 3. Value 2 separates an object marked as deleted from
	 * one that is absent (0), and 3 means the check itself could not be made.
	 */
	public static final int OBJECT_DOESNT_EXIST = 0;
	public static final int OBJECT_EXIST = 1;
	public static final int OBJECT_STATUS_DELETED = 2;
	public static final int FAILED_TO_CHECK_OBJECT_EXISTENCE = 3;
	
	/**
	 * Results of a dependency check, 0 to 2. These reuse the numbers of the existence results
	 * above, so an int alone does not tell which check produced it.
	 */
	public static final int OBJECT_HAVE_NO_DEPENDENCY = 0;
	public static final int OBJECT_HAVE_DEPENDENCY = 1;
	public static final int OBJECT_HAVE_DEPENDENCY_BUT_CAN_BE_DELETED = 2;

	/**
	 * Error codes are numeric text rather than ints, in the same form as the string
	 * DBUtils.getErrorElement writes into the code element of an error reply.
	 */
	public static final String USER_DO_NOT_HAVE_ENOUGH_PERMMISION_TO_DELETE_OBJECT = "11206";
	public static final String UNKNOWN_I3FP_DB_ERROR = "11208";
	
	/**
	 * Codes for failed adds, one per kind of object: user, environment, apptier, apptier
	 * connection, user-environment connection and entity.
	 */
	public static final String FAILED_TO_ADD_USER_TO_INFRA_DB = "11209";
	public static final String FAILED_TO_ADD_ENVIRONMENT_TO_INFRA_DB = "11210";
	public static final String FAILED_TO_ADD_APPTIER_TO_INFRA_DB = "11211";
	public static final String FAILED_TO_ADD_APPTIER_CONNECTION_TO_INFRA_DB = "11212";
	public static final String FAILED_TO_ADD_USER_ENVIRONMENT_CONNECTION_TO_INFRA_DB = "11213";
	public static final String FAILED_TO_ADD_ENTITY_TO_INFRA_DB = "11221";

	/**
	 * Codes for failed deletes, following the same order of object kinds as the add codes.
	 */
	public static final String FAILED_TO_DELETE_ENTITY_FROM_INFRA_DB = "11207";
	public static final String FAILED_TO_DELETE_USER_FROM_INFRA_DB = "11214";
	public static final String FAILED_TO_DELETE_ENVIRONMENT_FROM_INFRA_DB = "11215";
	public static final String FAILED_TO_DELETE_APPTIER_FROM_INFRA_DB = "11216";
	public static final String FAILED_TO_DELETE_APPTIER_CONNECTION_FROM_INFRA_DB = "11217";
	public static final String FAILED_TO_DELETE_USER_ENVIRONMENT_CONNECTION_FROM_INFRA_DB = "11218";

	public static final String FAILED_TO_UPDATE_USER_TO_INFRA_DB = "11221";
	public static final String FAILED_TO_UPDATE_USER_FOR_ADMIN_TO_INFRA_DB = "11222";
	public static final String FAILED_TO_UPDATE_ENV_TO_INFRA_DB = "11223";
	public static final String FAILED_TO_UPDATE_APPTIER_TO_INFRA_DB = "11224";
	public static final String FAILED_TO_UPDATE_ENTITY_TO_INFRA_DB = "11226";
	/**
	 * Unlike the 112xx codes around it, this value is "-1".
	 */
	public static final String FAILED_TO_MOVE_INSTANCE_FROM_TAC_APPTIER = "-1";
	
	public static final String LOGIN_FAILED_INTERNAL_ERROR = "11225";
	public static final String LOGIN_NON_ADMIN_ERROR = "11355";
	
	public static final String FAILED_TO_GET_ENVIRONMENTS_FOR_SITE_MAP = "11227";
	public static final String FAILED_TO_CHECK_EXISTENCE_OF_ENTITY = "11228";
	
	public static final String FAILED_TO_GET_TECHNOLOGIES_REPORT = "11229";
	public static final String FAILED_TO_GET_INSTALLED_PRODUCT_REPORT = "11230";
	
	public static final String INTERNAL_ERROR = "11238";

	/**
	 * Codes for an add refused because the object already exists. They follow the same five object
	 * kinds, in the same order, as the plain add failures above.
	 */
	public static final String FAILED_TO_ADD_USER_TO_INFRA_DB_USER_ALREADY_EXIST = "11231";
	public static final String FAILED_TO_ADD_ENVIRONMENT_TO_INFRA_DB_ENVIRONMENT_ALREADY_EXIST = "11232";
	public static final String FAILED_TO_ADD_APPTIER_TO_INFRA_DB_APPTIER_ALREADY_EXIST = "11233";
	public static final String FAILED_TO_ADD_APPTIER_CONNECTION_TO_INFRA_DB_APPTIER_CONNECTION_ALREADY_EXIST = "11234";
	public static final String FAILED_TO_ADD_USER_ENVIRONMENT_CONNECTION_TO_INFRA_DB_USER_ENVIRONMENT_CONNECTION_ALREADY_EXIST = "11235";
	
	/**
	 * Hyphenated identifiers for the five add operations. Constant names are used as they stand,
	 * including ADD_ENVIRONMET.
	 */
	public static final String ADD_USER = "add-user";
	public static final String ADD_ENVIRONMET = "add-environment";
	public static final String ADD_APPTIER = "add-apptier";
	public static final String ADD_APPTIER_CONNECTION = "add-apptier-connection";
	public static final String ADD_ENV_USER_CONNECTION = "add-env-user-connection";
	
	/**
	 * CamelCase names for the add, update and delete operations. The text does not always match
	 * the constant name: ADD_NEW_APPTIER_CONNECTION holds "addApptierConnection". When tracing
	 * where one is used, search by value as well as by name.
	 */
	public static final String ADD_NEW_USER = "addNewUser";
	public static final String ADD_NEW_ENVIRONMET = "addNewEnvironment";
	public static final String ADD_NEW_APPTIER = "addNewApptier";
	public static final String ADD_NEW_APPTIER_CONNECTION = "addApptierConnection";
	public static final String ADD_NEW_ENV_USER_CONNECTION = "addUserEnvConnection";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATE_USER_FOR_ADMIN = "updateUserForAdmin";
	public static final String UPDATE_ENVIRONMENT = "updateEnvironment";
	public static final String UPDATE_APPTIER = "updateApptier";
	public static final String UPDATE_APPTIER_ENV = "updateApptierEnv";
	public static final String UPDATE_INSTANCE_APPTIER = "updateInstanceApptier";
	public static final String DELETE_ENVIRONMENT_BY_ID = "deleteEnvironmentById";
	public static final String DELETE_APPTIER_BY_ID = "deleteApptierById";
	public static final String DELETE_USER = "deleteUser";
	public static final String DELETE_APPTIER_CONNECTION = "deleteApptierConnection";
	public static final String DELETE_ALL_APPTIER_CONNECTIONS_BY_APP_ID = "deleteAllApptierConnectionsByAppId";
	public static final String DELETE_USER_ENV_CONNECTION = "deleteUserEnvConnection";
	public static final String DELETE_USER_ENV_ALL_CONNECTIONS = "deleteUserEnvAllConnections";
	public static final String DELETE_USER_ENV_ALL_CONNECTIONS_BY_ENV_ID = "deleteUserEnvAllConnectionsByEnvId";
	
	/**
	 * These names start with a capital letter, unlike the names above. String.equals is case
	 * sensitive, so the exact case must be kept.
	 */
	public static final String CHECK_USER_EXISTENCE = "CheckUserExistence";
	public static final String CHECK_ENV_EXISTENCE = "CheckEnvExistence";
	public static final String CHECK_APPTIER_EXISTENCE = "CheckApptierExistence";
	public static final String CHECK_APPTIER_CONNECTION_EXISTENCE = "CheckApptierConnectionExistence";
	public static final String CHECK_ENV_USER_CONNECTION_EXISTENCE = "CheckEnvUserConnectionExistence";
	
	/**
	 * The two connection lookups by apptier id differ only by the trailing 1 and 2 in their names
	 * and values.
	 */
	public static final String GET_APPTIER_BY_ENV_ID = "GetApptiersByEnvId";
	public static final String GET_USER_ENV_BY_ENV_ID = "GetUserEnvByEnvId";
	public static final String GET_APPTIER_CONN_BY_APP_ID1 = "GetApptierConnByApptierId1";
	public static final String GET_APPTIER_CONN_BY_APP_ID2 = "GetApptierConnByApptierId2";
	public static final String GET_USER_ENV_CONN = "GetUserEnvConnection";
	public static final String GET_INSTANCE_BY_ID_AND_BY_TECH = "GetInstanceByIdAndByTech";
	public static final String LOGIN = "login";

	/**
	 * Entity kind names, capitalised. ENVIROMENT keeps its spelling as declared.
	 */
	public static final String ENVIROMENT = "Environment";
	public static final String APPTIER = "Apptier";
	public static final String USER = "User";
	
	/**
	 * Outcome of checking a reply for errors, 0 to 2; 2 separates a missing result set from a
	 * reported error (1).
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_EXIST = 1;
	public static final int RESULTSET_IS_NULL = 2;


}
