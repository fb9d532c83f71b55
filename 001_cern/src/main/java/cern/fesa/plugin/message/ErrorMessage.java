package cern.fesa.plugin.message;

/**
 * <code>ErrorMessage</code> defines error message keys that can be externalized in the messages.properties file.
 * 
 */
public enum ErrorMessage {

	CLASS_VERSION_EXISTS,
	FILE_EXISTS,
	FILE_OVERWRITE,
	FORBIDDEN_CHANGES,
	INVALID_CREDENTIAL,
	NAME_EMPTY,
	NAME_EXISTS,
	NAME_INCORRECT,
	NAME_TOO_LONG,
	PLUGIN_NEEDS_UPDATE,
	SECURE_STORAGE_ERROR
}
