/*
 * Holds every backup setting as a mutable public field with a default value, and groups related
 * settings into nested section objects. Each leaf field's Option annotation carries its
 * description and flags, which ConfigKeys reads by reflection to build dotted keys such as
 * schedule.times. sanitize repairs a config in place: null sections and lists become fresh
 * defaults, and numbers are pulled into their allowed ranges. Code that dereferences a section,
 * such as schedule.times, depends on sanitize having run first when the object did not come from
 * the constructor.
 */
package dev.jan.gdrivebackup.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup configuration. Each setting is a public field, described by its
 * {@link Option} annotation; nested sections are the static inner classes.
 */
public final class BackupConfig {

	@Option("Prefix of archive names; empty uses the world folder name")
	public String backupName = "";

	// ── Extra files ─────────────────────────────────────────────────────

	@Option(value = "Files or folders next to the world that are backed up too", sensitive = true)
	public List<String> extraFiles = new ArrayList<>(List.of("server.properties"));

	@Option("Glob patterns, relative to the world folder, of files that are never copied")
	public List<String> exclude = new ArrayList<>(List.of("session.lock"));

	// ── Local storage ───────────────────────────────────────────────────

	@Option(value = "Folder for finished archives", sensitive = true)
	public String localDir = "backups";

	/**
	 * An empty value here also lets users clear the folder with the word none, because ConfigKeys
	 * turns none into an empty string for free-text settings.
	 */
	@Option(value = "Folder the world is copied to before archiving; empty uses localDir", sensitive = true)
	public String stagingDir = "";

	/**
	 * sanitize raises zero or negative counts to 1, so at least one archive is always kept.
	 */
	@Option("Number of archives kept locally")
	public int keepLocal = 3;

	/**
	 * sanitize enforces a floor of 256, so a configured 100 becomes 256.
	 */
	@Option("Backups abort instead of letting free disk space drop below this (MiB)")
	public long minFreeSpaceMiB = 2048;

	/**
	 * sanitize turns negative values into 0, the unthrottled case.
	 */
	@Option("Copy throttle in MiB/s; 0 disables throttling")
	public int maxDiskMiBps = 0;

	// ── Consistency ─────────────────────────────────────────────────────

	@Option("Saving is re-enabled and the backup aborted if copying takes longer than this (minutes)")
	public int saveOffTimeoutMinutes = 30;

	/**
	 * sanitize raises negative counts to 0.
	 */
	@Option("How often a file that changed while being copied is copied again")
	public int copyRetries = 3;

	// ── Compression ─────────────────────────────────────────────────────
	public Compression compression = new Compression();

	// ── Google Drive archive ────────────────────────────────────────────
	public Drive drive = new Drive();

	// ── Schedule ────────────────────────────────────────────────────────

	public Schedule schedule = new Schedule();

	// ── Prune ───────────────────────────────────────────────────────────
	public Prune prune = new Prune();

	/**
	 * Applies only to full backups, as the description says.
	 */
	@Option("Parse every chunk of full backups and report chunks that are corrupt in the world")
	public boolean verifyChunks = true;

	// ── Discord notifications ──────────────────────────────────────────
	public Discord discord = new Discord();

	/**
	 * Section reached through the schedule field, so its settings appear under the path prefix
	 * schedule.
	 */
	public static final class Schedule {
		@Option("Run backups automatically")
		public boolean enabled = true;

		/**
		 * Values set through ConfigKeys are normalized to two-digit hours, so a typed 2:05 is
		 * stored as 02:05.
		 */
		@Option(value = "Local times of day (HH:mm)", format = Option.Format.TIME)
		public List<String> times = new ArrayList<>(List.of("02:00"));

		/**
		 * When set through ConfigKeys, the zone is validated by ZoneId.of and stored as that
		 * zone's id.
		 */
		@Option(value = "Time zone such as Europe/Berlin; none uses the system time zone",
				format = Option.Format.ZONE)
		public String zone = "";

		@Option("Run a backup shortly after startup if a scheduled time passed while the server was offline")
		public boolean catchUpOnStartup = true;

		/**
		 * sanitize raises values below 1 to 1, so the catch-up never starts at startup itself.
		 */
		@Option("Delay of the catch-up backup after startup (minutes)")
		public int catchUpDelayMinutes = 5;

		@Option("Skip scheduled backups if nobody was online since the last one")
		public boolean skipIfNoPlayersSinceLast = false;

		/**
		 * Parsing matches the choices case-insensitively and stores the listed spelling, so FULL
		 * is saved as full.
		 */
		@Option(value = "Mode of scheduled backups; pruned needs prune.enabled",
				choices = {"pruned", "full"})
		public String mode = "pruned";

		/**
		 * Typing none stores an empty string instead of a day name, and other input is
		 * upper-cased, so sunday becomes SUNDAY.
		 */
		@Option(value = "Scheduled backups on this day are full backups; none to disable",
				format = Option.Format.WEEKDAY)
		public String fullBackupWeekday = "SUNDAY";

		/**
		 * sanitize turns negative values into 0, the disabled case.
		 */
		@Option("A scheduled backup is full if the last full one is older than this many days; 0 disables")
		public int maxDaysBetweenFull = 7;
	}

	public static final class Prune {
		@Option("Allow pruned backups")
		public boolean enabled = true;

		/**
		 * The default of 2400 ticks is two minutes of play at 20 ticks per second; sanitize raises
		 * negatives to 0.
		 */
		@Option("Chunks where players spent less than this many ticks (20 per second) are left out")
		public long minInhabitedTicks = 20 * 120;

		/**
		 * sanitize clamps to 0..8, so a configured 12 becomes 8.
		 */
		@Option("Kept chunks also keep this many neighbouring chunks, to avoid terrain seams")
		public int marginChunks = 1;

		@Option("Always keep chunks in which players broke, placed or used blocks or entities")
		public boolean trackPlayerChanges = true;

		/**
		 * ConfigKeys only exposes List<String> fields, so this list of areas gets no dotted key
		 * and is not reachable through ConfigKeys.
		 */
		public List<Area> alwaysKeep = new ArrayList<>();
	}

	/**
	 * Has no Option fields and is not a section of BackupConfig, so ConfigKeys never turns these
	 * coordinates into keys.
	 */
	public static final class Area {
		public String dimension = "minecraft:overworld";
		public int fromX, fromZ, toX, toZ;
	}

	// ── Discord ──────────────────────────────────────────────────────────

	public static final class Discord {
		/**
		 * Marked secret, so ConfigKeys shows it only as (hidden) or none and never offers its
		 * value as a suggestion; typed values must pass DiscordWebhook.isValidUrl.
		 */
		@Option(value = "Webhook URL from the channel's Integrations settings; none disables notifications",
				format = Option.Format.DISCORD_WEBHOOK, secret = true)
		public String webhookUrl = "";

		@Option("Post successful backups")
		public boolean notifyOnSuccess = true;

		@Option("Post failed backups")
		public boolean notifyOnFailure = true;

		@Option("Post warnings such as skipped uploads or corrupt chunks")
		public boolean notifyOnWarning = true;

		@Option(value = "Prepended to failure messages, e.g. <@123456789> to ping a user",
				sensitive = true)
		public String mentionOnFailure = "";
	}

	// ── Drive ────────────────────────────────────────────────────────────

	public static final class Drive {
		@Option("Upload backups to Google Drive")
		public boolean enabled = true;

		/**
		 * Sensitive but not secret: it is still displayed and suggested, unlike clientSecret.
		 */
		@Option(value = "OAuth client ID (type \"TVs and Limited Input devices\")", sensitive = true)
		public String clientId = "";

		@Option(value = "OAuth client secret", secret = true)
		public String clientSecret = "";

		@Option("Folder in My Drive that holds the backups of all servers")
		public String rootFolderName = "GDriveMC";

		@Option("Address players connect to, e.g. play.example.com:25565, used as folder name "
				+ "(play_example_com-25565); none uses server-ip and server-port")
		public String serverAddress = "";

		/**
		 * sanitize raises this and keepPruned to at least 1.
		 */
		@Option("Full backups kept in Drive")
		public int keepFull = 4;

		@Option("Pruned backups kept in Drive")
		public int keepPruned = 14;

		@Option("Delete old backups permanently instead of moving them to the trash, where they still use quota")
		public boolean deletePermanently = true;

		@Option("Delete the local archive once it is in Drive")
		public boolean deleteLocalAfterUpload = false;

		/**
		 * sanitize clamps to 1..256 MiB.
		 */
		@Option("Upload chunk size (MiB)")
		public int chunkMiB = 8;

		/**
		 * sanitize clamps to 0..20.
		 */
		@Option("Retries of failed Drive requests")
		public int maxRetries = 8;
	}

	// ── Compression ──────────────────────────────────────────────────────

	public static final class Compression {
		/**
		 * Only these three spellings are accepted when set through ConfigKeys.
		 */
		@Option(value = "auto uses the zstd tool if installed, else the built-in Java encoder",
				choices = {"auto", "system", "java"})
		public String tool = "auto";

		/**
		 * sanitize clamps to 1..19, so 22 becomes 19.
		 */
		@Option("zstd level for the command line tool (1-19)")
		public int level = 3;

		/**
		 * sanitize clamps to between 1 and the JVM's available processors, so 8 on a four-core
		 * machine becomes 4.
		 */
		@Option("Compression threads for the command line tool")
		public int threads = 2;
	}

	/**
	 * Each section is replaced before its own fields are read, because clamping a field of a null
	 * section would throw NullPointerException.
	 */
	public void sanitize() {
		keepLocal = Math.max(1, keepLocal);
		minFreeSpaceMiB = Math.max(256, minFreeSpaceMiB);
		maxDiskMiBps = Math.max(0, maxDiskMiBps);
		saveOffTimeoutMinutes = Math.max(1, saveOffTimeoutMinutes);
		copyRetries = Math.max(0, copyRetries);
		if (schedule == null) {
			schedule = new Schedule();
		}
		if (schedule.times == null) {
			schedule.times = new ArrayList<>();
		}
		schedule.catchUpDelayMinutes = Math.max(1, schedule.catchUpDelayMinutes);
		if (prune == null) {
			prune = new Prune();
		}
		prune.minInhabitedTicks = Math.max(0, prune.minInhabitedTicks);
		// Math.clamp keeps values in 0..8: -3 becomes 0 and 10 becomes 8.
		prune.marginChunks = Math.clamp(prune.marginChunks, 0, 8);
		if (prune.alwaysKeep == null) {
			prune.alwaysKeep = new ArrayList<>();
		}
		schedule.maxDaysBetweenFull = Math.max(0, schedule.maxDaysBetweenFull);
		if (discord == null) {
			discord = new Discord();
		}
		if (drive == null) {
			drive = new Drive();
		}
		drive.keepFull = Math.max(1, drive.keepFull);
		drive.keepPruned = Math.max(1, drive.keepPruned);
		drive.chunkMiB = Math.clamp(drive.chunkMiB, 1, 256);
		drive.maxRetries = Math.clamp(drive.maxRetries, 0, 20);
		if (compression == null) {
			compression = new Compression();
		}
		compression.level = Math.clamp(compression.level, 1, 19);
		// The upper bound comes from the running machine, so the same file can give different
		// thread counts on different hosts.
		compression.threads = Math.clamp(compression.threads, 1,
				Runtime.getRuntime().availableProcessors());
		if (extraFiles == null) {
			extraFiles = new ArrayList<>();
		}
		if (exclude == null) {
			exclude = new ArrayList<>();
		}
	}
}
