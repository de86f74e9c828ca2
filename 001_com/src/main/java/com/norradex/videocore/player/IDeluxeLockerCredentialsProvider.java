package com.norradex.videocore.player;

/**
 * Supplies a user ID together with a temporary password or token.
 */
public interface IDeluxeLockerCredentialsProvider {
	/**
	 * Return the user ID
	 * @return String of the user ID
	 */
	public String getUserID();

	/**
	 * Return the Temporary Password or token
	 * @return String which represent a temporary password
	 */
	public String getTemporaryPassword();
}
