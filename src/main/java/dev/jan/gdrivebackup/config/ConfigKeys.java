/*
 * Walks BackupConfig's public instance fields by reflection once, when the class is initialized.
 * It descends into fields whose type is a nested class of BackupConfig and turns each String, int,
 * long, boolean or List<String> leaf into a Key. A Key holds the leaf's dotted path and the chain
 * of fields leading to it, so it can read or write that setting on any BackupConfig instance.
 * parse and parseElement turn typed text into a value of the field's type, enforcing choices and
 * the Option format, and suggestions builds completion candidates from the same metadata.
 */
package dev.jan.gdrivebackup.config;

import dev.jan.gdrivebackup.notify.DiscordWebhook;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The settings of {@link BackupConfig}, discovered by reflection: every
 * supported public field becomes a {@link Key} addressable by a dotted path.
 * Also parses typed values and offers suggestions for them.
 */
public final class ConfigKeys {

	/** The word that clears an optional setting. */
	public static final String NONE = "none";

	/**
	 * Output pattern, so any accepted time is stored with two hour digits.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

	/** {@code 2:05} is a valid time to type even though the preferred input is {@code 02:05}. */
	public static final DateTimeFormatter TIME_INPUT = DateTimeFormatter.ofPattern("H:mm");

	/** One setting, addressable by a dotted path such as {@code schedule.times}. */
	public record Key(String path, List<Field> chain, Option option) {

		/**
		 * For list settings this is the raw List type; the element type was only checked once,
		 * during collection.
		 */
		public Class<?> type() {
			return chain.getLast().getType();
		}

		public boolean isList() {
			return type() == List.class;
		}

		/**
		 * Secret settings count as sensitive too.
		 */
		public boolean sensitive() {
			return option != null && (option.sensitive() || option.secret());
		}

		/** A credential: never shown and never suggested. */
		public boolean secret() {
			return option != null && option.secret();
		}

		/**
		 * A leaf without Option falls back to an empty description, the ANY format and no choices.
		 */
		public String description() {
			return option == null ? "" : option.value();
		}

		public Option.Format format() {
			return option == null ? Option.Format.ANY : option.format();
		}

		public List<String> choices() {
			return option == null ? List.of() : List.of(option.choices());
		}

		/**
		 * Follows the chain from the root, for example root.schedule and then .times; a null
		 * section on the way makes Field.get throw NullPointerException.
		 */
		public Object get(BackupConfig root) {
			try {
				Object current = root;
				for (Field field : chain) {
					current = field.get(current);
				}
				return current;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Walks every field except the last to reach the owning section object, then assigns the
		 * last field there; a boxed Integer, Long or Boolean from parse is unboxed by Field.set.
		 */
		public void set(BackupConfig root, Object value) {
			try {
				Object current = root;
				for (Field field : chain.subList(0, chain.size() - 1)) {
					current = field.get(current);
				}
				chain.getLast().set(current, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The value for display, masked for secrets and shown as {@code none} for empty strings. */
		public String display(BackupConfig root) {
			// Secrets reveal only whether a value is present: an empty or null value shows none,
			// anything else shows (hidden).
			Object value = get(root);
			if (secret()) {
				return value == null || value.toString().isEmpty() ? NONE : "(hidden)";
			}
			if (value instanceof String s && s.isEmpty()) {
				return NONE;
			}
			return String.valueOf(value);
		}
	}

	/**
	 * Built once at class initialization and made unmodifiable, so all() hands out the same list
	 * every time.
	 */
	private static final List<Key> KEYS = List.copyOf(collect(BackupConfig.class, "", List.of()));

	private ConfigKeys() {
	}

	public static List<Key> all() {
		return KEYS;
	}

	public static Optional<Key> find(String path) {
		// Matching ignores case, so Schedule.Times finds schedule.times; the first match wins.
		return KEYS.stream().filter(k -> k.path().equalsIgnoreCase(path)).findFirst();
	}

	/**
	 * Parses a typed value for {@code key}: booleans, whole numbers, strings,
	 * or comma-separated elements for lists.
	 */
	public static Object parse(Key key, String raw) {
		String text = raw.trim();
		Class<?> type = key.type();
		// Accepts three spellings for each state, in any case; anything else, such as 1, is
		// rejected.
		if (type == boolean.class) {
			return switch (text.toLowerCase(Locale.ROOT)) {
				case "true", "on", "yes" -> true;
				case "false", "off", "no" -> false;
				default -> throw new IllegalArgumentException("Expected true or false");
			};
		}
		if (type == int.class || type == long.class) {
			try {
				// The cast to Object stops the conditional from promoting an int result to long;
				// without it an int field would receive a Long and Field.set would fail.
				return type == int.class ? (Object) Integer.parseInt(text) : Long.parseLong(text);
			} catch (NumberFormatException e) {
				// Also covers overflow, for example 3000000000 typed for an int field.
				throw new IllegalArgumentException("Expected a whole number");
			}
		}
		// none, an empty text or "" give an empty list; otherwise each comma-separated element
		// goes through parseElement, so 2:00, 3:00 becomes [02:00, 03:00], and 02:00,,03:00 fails
		// because the middle element is empty.
		if (key.isList()) {
			List<String> values = new ArrayList<>();
			if (!isEmpty(text)) {
				for (String element : text.split(",")) {
					values.add(parseElement(key, element));
				}
			}
			return values;
		}
		return parseElement(key, text);
	}

	public static String parseElement(Key key, String raw) {
		String text = raw.trim();
		// An empty value clears only a free-text setting to an empty string; settings with choices
		// and list elements require a value.
		if (isEmpty(text)) {
			if (key.choices().isEmpty() && !key.isList()) {
				return "";
			}
			throw new IllegalArgumentException("A value is required");
		}
		if (!key.choices().isEmpty()) {
			// Returns the declared spelling rather than the typed one.
			return key.choices().stream().filter(c -> c.equalsIgnoreCase(text)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException(
							"Expected one of " + String.join(", ", key.choices())));
		}
		return switch (key.format()) {
			case TIME -> {
				try {
					// H:mm accepts one or two hour digits and rejects out-of-range values such as
					// 25:00.
					yield LocalTime.parse(text, TIME_INPUT).format(TIME);
				} catch (DateTimeParseException e) {
					throw new IllegalArgumentException("Expected a time like 02:00");
				}
			}
			case ZONE -> {
				try {
					// Catching DateTimeException also covers the unknown-region error, which is a
					// subclass of it.
					yield ZoneId.of(text).getId();
				} catch (DateTimeException e) {
					throw new IllegalArgumentException("Unknown time zone " + text);
				}
			}
			case WEEKDAY -> {
				try {
					// none never reaches this point, because the empty check above turns it into
					// an empty string.
					yield DayOfWeek.valueOf(text.toUpperCase(Locale.ROOT)).name();
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("Expected a weekday like SUNDAY, or " + NONE);
				}
			}
			case DISCORD_WEBHOOK -> {
				if (!DiscordWebhook.isValidUrl(text)) {
					throw new IllegalArgumentException(
							"Expected a Discord webhook URL (https://discord.com/api/webhooks/...)");
				}
				yield text;
			}
			case ANY -> text;
		};
	}

	/**
	 * Values offered as completions while editing {@code key}: fixed
	 * vocabularies (times, zone ids, weekdays) first, then the current and the
	 * default value unless the key is secret, then {@code none} for strings.
	 */
	public static Collection<String> suggestions(Key key, BackupConfig current) {
		List<String> result = new ArrayList<>();
		// Booleans and keys with choices return their fixed set at once, without current values or
		// none.
		if (key.type() == boolean.class) {
			return List.of("true", "false");
		}
		if (!key.choices().isEmpty()) {
			return key.choices();
		}
		switch (key.format()) {
			case TIME -> result.addAll(List.of("00:00", "02:00", "03:00", "04:00", "12:00"));
			// The full zone id set is sorted so completions appear alphabetically.
			case ZONE -> result.addAll(ZoneId.getAvailableZoneIds().stream().sorted().toList());
			case WEEKDAY -> Arrays.stream(DayOfWeek.values()).map(Enum::name).forEach(result::add);
			default -> {
			}
		}
		if (!key.secret()) {
			// Lists are joined with commas, the same form parse splits, so a suggested list can be
			// typed back unchanged; a fresh BackupConfig supplies the default for comparison.
			String now = key.isList() ? String.join(",", stringList(key.get(current))) : String.valueOf(key.get(current));
			String def = key.isList()
					? String.join(",", stringList(key.get(new BackupConfig())))
					: String.valueOf(key.get(new BackupConfig()));
			for (String value : List.of(now, def)) {
				// Empty values and duplicates are skipped, so a default equal to the current value
				// appears once.
				if (!value.isEmpty() && !result.contains(value)) {
					result.add(value);
				}
			}
		}
		// Free-text strings, secrets included, also offer none so the setting can be cleared.
		if (key.type() == String.class && key.choices().isEmpty()) {
			result.add(NONE);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static List<String> stringList(Object value) {
		// Anything that is not a list, null included, yields an empty list; the unchecked cast
		// trusts that collected list fields hold strings.
		return value instanceof List<?> list ? (List<String>) list : List.of();
	}

	private static boolean isEmpty(String text) {
		// Three spellings count as empty: nothing, the word none in any case, and two double
		// quotes.
		return text.isEmpty() || text.equalsIgnoreCase(NONE) || text.equals("\"\"");
	}

	private static List<Key> collect(Class<?> type, String prefix, List<Field> parents) {
		List<Key> keys = new ArrayList<>();
		for (Field field : type.getFields()) {
			// Static fields such as constants are not settings and are skipped.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// Each field gets its own copy of the parent chain, so sibling keys never share or
			// extend one another's chain.
			List<Field> chain = new ArrayList<>(parents);
			chain.add(field);
			String path = prefix + field.getName();
			Class<?> fieldType = field.getType();
			// Only types declared inside BackupConfig are treated as sections and expanded with a
			// dotted prefix, for example drive.keepFull.
			if (fieldType.getDeclaringClass() == BackupConfig.class) {
				keys.addAll(collect(fieldType, path + ".", chain));
			} else if (isSupported(field)) {
				keys.add(new Key(path, List.copyOf(chain), field.getAnnotation(Option.class)));
			}
		}
		return keys;
	}

	/**
	 * Fields of any other type, and lists whose element type is not String, are left out without
	 * notice.
	 */
	private static boolean isSupported(Field field) {
		Class<?> type = field.getType();
		if (type == String.class || type == int.class || type == long.class || type == boolean.class) {
			return true;
		}
		return type == List.class
				&& field.getGenericType() instanceof ParameterizedType p
				&& p.getActualTypeArguments()[0] == String.class;
	}
}
