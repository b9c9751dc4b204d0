package dev.jan.gdrivebackup.config;

/** Runtime state persisted by {@link StateStore}. */
public final class ModState {
	/**
	 * Every field stays null or false until set, as after a missing or unreadable state file.
	 */
	public String driveRootFolderId;
	public String driveRootFolderName;
	public String driveServerFolderId;
	public String driveServerFolderName;
	public String lastSuccess;
	public String lastFullSuccess;
	/** Display name of the authorized Google account. */
	public String driveAccount;
	public boolean driveVerified;
	public boolean setupReminderDismissed;
}
