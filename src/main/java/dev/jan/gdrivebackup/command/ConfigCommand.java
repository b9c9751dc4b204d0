/*
 * Builds the Brigadier tree for the config command, which lists, reads and changes options defined
 * by ConfigKeys and manages the list of always-kept prune areas. Values are read from the mod's
 * current BackupConfig. Every change is a Consumer passed to updateConfig, and the returned config
 * is compared with what was asked for, so the user is told when the stored value differs.
 * Permission checks go through has, which falls back to non-player sources when the mod has no
 * Permissions. Suggestions are filtered per source, but each executing handler checks access
 * again, because a word argument accepts any text the user types.
 */
package dev.jan.gdrivebackup.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.ConfigKeys;
import dev.jan.gdrivebackup.perm.Node;
import dev.jan.gdrivebackup.perm.Permissions;
import dev.jan.gdrivebackup.schedule.ScheduledBackups;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code /gdrive config}. The configuration in chat form: every value is
 * listed, clicking an editable one pre-fills a {@code set} command, and changes
 * are parsed by {@link ConfigKeys} and stored through {@code updateConfig}. Each
 * option checks its own permission node.
 */
final class ConfigCommand {

	/**
	 * Formats the next scheduled run that update shows after a schedule option changes; the z
	 * field prints the zone name.
	 */
	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z");

	private ConfigCommand() {}

	/**
	 * The root accepts holders of either node so that a source with only AUTH can still edit
	 * sensitive keys. The area branch additionally needs CONFIG. get offers every key, set and
	 * reset offer only keys the source may edit, and add and remove offer only editable list keys.
	 */
	static LiteralArgumentBuilder<CommandSourceStack> build() {
		return literal("config")
				.requires(s -> has(s, Node.CONFIG) || has(s, Node.AUTH))
				.executes(c -> list(c, ""))
				.then(literal("list")
						.executes(c -> list(c, ""))
						.then(argument("section", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(sections(), b))
								.executes(c -> list(c, StringArgumentType.getString(c, "section")))))
				.then(literal("get").then(key(s -> ConfigKeys.all())
						.executes(ConfigCommand::get)))
				.then(literal("set").then(key(ConfigCommand::editableKeys)
						.then(argument("value", StringArgumentType.greedyString())
								.suggests(ConfigCommand::suggestValues)
								.executes(ConfigCommand::set))))
				.then(literal("reset").then(key(ConfigCommand::editableKeys)
						.executes(ConfigCommand::reset)))
				.then(literal("add").then(key(ConfigCommand::listEditableKeys)
						.then(argument("value", StringArgumentType.greedyString())
								.suggests(ConfigCommand::suggestValues)
								.executes(c -> changeList(c, true)))))
				.then(literal("remove").then(key(ConfigCommand::listEditableKeys)
						.then(argument("value", StringArgumentType.greedyString())
								.suggests(ConfigCommand::suggestElements)
								.executes(c -> changeList(c, false)))))
				.then(literal("area")
						.requires(s -> has(s, Node.CONFIG))
						.executes(ConfigCommand::listAreas)
						.then(literal("list").executes(ConfigCommand::listAreas))
						.then(literal("add")
								.then(argument("from", ColumnPosArgument.columnPos())
										.then(argument("to", ColumnPosArgument.columnPos())
												.executes(c -> addArea(c, c.getSource().getLevel()))
												.then(argument("dimension", DimensionArgument.dimension())
														.executes(c -> addArea(c, DimensionArgument.getDimension(c, "dimension")))))))
						.then(literal("remove")
								.then(argument("index", IntegerArgumentType.integer(1))
										.suggests((c, b) -> SharedSuggestionProvider.suggest(areaIndices(), b))
										.executes(ConfigCommand::removeArea))));
	}

	/**
	 * Suggestions are recomputed for each source from the given function; the word itself is not
	 * validated here, and resolve rejects unknown paths at execution.
	 */
	private static RequiredArgumentBuilder<CommandSourceStack, String> key(
			java.util.function.Function<CommandSourceStack, java.util.List<ConfigKeys.Key>> keys) {
		return argument("key", StringArgumentType.word())
				.suggests((c, b) -> SharedSuggestionProvider.suggest(
						keys.apply(c.getSource()).stream().map(ConfigKeys.Key::path), b));
	}

	// -- permissions ------------------------------------------------------------

	private static boolean has(CommandSourceStack source, Node node) {
		// With no Permissions instance, any source that is not a player passes, such as the server
		// console, and every player is refused.
		Permissions perms = GDriveBackupMod.instance().permissions();
		return perms != null ? perms.has(source, node) : source.getPlayer() == null;
	}

	/** Sensitive keys need {@code Node.AUTH}, everything else {@code Node.CONFIG}. */
	private static boolean canEdit(CommandSourceStack source, ConfigKeys.Key key) {
		return has(source, key.sensitive() ? Node.AUTH : Node.CONFIG);
	}

	/**
	 * Keys are filtered in ConfigKeys.all() order, with each key checked against the node it
	 * needs.
	 */
	private static java.util.List<ConfigKeys.Key> editableKeys(CommandSourceStack source) {
		return ConfigKeys.all().stream().filter(k -> canEdit(source, k)).toList();
	}

	private static java.util.List<ConfigKeys.Key> listEditableKeys(CommandSourceStack source) {
		return editableKeys(source).stream().filter(ConfigKeys.Key::isList).toList();
	}

	/**
	 * The section is the text before the first dot of a path, so "a.b.c" falls in "a", and a path
	 * without a dot falls in "general". distinct keeps the first-seen order.
	 */
	private static java.util.List<String> sections() {
		return ConfigKeys.all().stream()
				.map(k -> k.path().contains(".") ? k.path().substring(0, k.path().indexOf('.')) : "general")
				.distinct()
				.toList();
	}

	private static BackupConfig current() {
		return GDriveBackupMod.instance().config();
	}

	// -- list ---------------------------------------------------------------------

	private static int list(CommandContext<CommandSourceStack> context, String section) {
		// An empty section lists every key; a section that matches no key fails with the list of
		// known sections and returns 0.
		CommandSourceStack source = context.getSource();
		BackupConfig cfg = current();
		java.util.List<ConfigKeys.Key> keys = ConfigKeys.all().stream()
				.filter(k -> matchesSection(k, section)).toList();
		if (keys.isEmpty()) {
			return fail(source, "Unknown section " + section + ", try one of " + String.join(", ", sections()));
		}

		source.sendSystemMessage(ChatFeedback.prefixed("Configuration" + (section.isEmpty() ? "" : " (" + section + ")")
						+ ", click an option to change it:", ChatFormatting.GRAY));
		for (ConfigKeys.Key key : keys) {
			source.sendSystemMessage(line(source, key, cfg));
		}
		// Areas are not listed key by key; they are shown as a count with a pointer to the area
		// command, both in the full listing and in the prune section.
		if (section.isEmpty() || section.equals("prune")) {
			source.sendSystemMessage(Component.literal(" prune.alwaysKeep = " + cfg.prune.alwaysKeep.size()
					+ " area(s), see /gdrive config area").withStyle(ChatFormatting.GRAY));
		}
		return 1;
	}

	/**
	 * The trailing dot keeps section "prune" from matching a path such as "pruneX.y"; "general"
	 * matches only paths without a dot.
	 */
	private static boolean matchesSection(ConfigKeys.Key key, String section) {
		if (section.isEmpty()) {
			return true;
		}
		if (section.equals("general")) {
			return !key.path().contains(".");
		}
		return key.path().startsWith(section + ".");
	}

	/**
	 * Editable names are aqua and clicking one fills the chat box with a set command ending in a
	 * space, ready for the value. Other names are dark gray, not clickable, and their hover text
	 * names the node they need.
	 */
	private static MutableComponent line(CommandSourceStack source, ConfigKeys.Key key, BackupConfig cfg) {
		boolean editable = canEdit(source, key);
		MutableComponent name = Component.literal(key.path()).withStyle(style -> {
			net.minecraft.network.chat.Style s = style
					.withColor(editable ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY)
					.withHoverEvent(new HoverEvent.ShowText(Component.literal(hover(key, editable))));
			return editable
					? s.withClickEvent(new ClickEvent.SuggestCommand("/gdrive config set " + key.path() + " "))
					: s;
		});
		return Component.literal(" ").append(name)
				.append(Component.literal(" = " + key.display(cfg)).withStyle(ChatFormatting.WHITE));
	}

	/**
	 * An empty description falls back to the path, so the hover never shows blank text.
	 */
	private static String hover(ConfigKeys.Key key, boolean editable) {
		String text = key.description().isEmpty() ? key.path() : key.description();
		if (!editable) {
			text += "\n(requires " + (key.sensitive() ? Node.AUTH.id() : Node.CONFIG.id()) + ")";
		}
		return text;
	}

	// -- get / set / reset / add / remove -------------------------------------------

	private static int get(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		java.util.Optional<ConfigKeys.Key> key = resolve(context);
		if (key.isEmpty()) {
			return 0;
		}
		ConfigKeys.Key k = key.get();
		source.sendSystemMessage(ChatFeedback.prefixed(k.path() + " = " + k.display(current()), ChatFormatting.WHITE));
		if (!k.description().isEmpty()) {
			source.sendSystemMessage(Component.literal(" " + k.description()).withStyle(ChatFormatting.GRAY));
		}
		// The default is read from a freshly constructed BackupConfig, so it reflects that class's
		// initial field values and not the stored file.
		String def = k.display(new BackupConfig());
		source.sendSystemMessage(Component.literal(" Default: " + def + ", changing it requires "
				+ (k.sensitive() ? Node.AUTH.id() : Node.CONFIG.id())).withStyle(ChatFormatting.GRAY));
		return 1;
	}

	/**
	 * resolveEditable has already sent the failure message when it returns empty. A parse error's
	 * message is shown after the key path, and nothing is stored.
	 */
	private static int set(CommandContext<CommandSourceStack> context) {
		java.util.Optional<ConfigKeys.Key> key = resolveEditable(context);
		if (key.isEmpty()) {
			return 0;
		}
		Object value;
		try {
			value = ConfigKeys.parse(key.get(), StringArgumentType.getString(context, "value"));
		} catch (IllegalArgumentException e) {
			return fail(context.getSource(), key.get().path() + ": " + e.getMessage());
		}
		// The parsed value is also passed as the requested value so that update can detect when
		// the stored value ends up different.
		return update(context.getSource(), key.get(), cfg -> key.get().set(cfg, value), value);
	}

	private static int reset(CommandContext<CommandSourceStack> context) {
		java.util.Optional<ConfigKeys.Key> key = resolveEditable(context);
		if (key.isEmpty()) {
			return 0;
		}
		// The default is taken from a fresh BackupConfig, so reset restores the initial value and
		// not a previously saved one.
		Object def = key.get().get(new BackupConfig());
		// Lists are copied so the stored config gets its own instance.
		Object copy = def instanceof java.util.List<?> list ? new ArrayList<>(list) : def;
		return update(context.getSource(), key.get(), cfg -> key.get().set(cfg, copy), copy);
	}

	/**
	 * The element is parsed and checked before anything is stored. Adding an element already
	 * present, or removing one that is absent, fails without saving.
	 */
	private static int changeList(CommandContext<CommandSourceStack> context, boolean add) {
		java.util.Optional<ConfigKeys.Key> key = resolveEditable(context);
		if (key.isEmpty()) {
			return 0;
		}
		ConfigKeys.Key k = key.get();
		if (!k.isList()) {
			return fail(context.getSource(), k.path() + " is not a list, use /gdrive config set");
		}
		String element;
		try {
			element = ConfigKeys.parseElement(k, StringArgumentType.getString(context, "value"));
		} catch (IllegalArgumentException e) {
			return fail(context.getSource(), k.path() + ": " + e.getMessage());
		}
		// Edits go to a new ArrayList, so the current config's list is not changed here; the
		// change reaches the stored config only through update.
		java.util.List<String> values = new ArrayList<>(ConfigKeys.stringList(k.get(current())));
		// For remove the condition itself does the removal: values.remove drops the first equal
		// element and returns false when none was found, which triggers the failure. For example,
		// removing "x" from [x, y] leaves [y].
		if (add ? values.contains(element) : !values.remove(element)) {
			return fail(context.getSource(), k.path() + (add ? " already contains " : " does not contain ") + element);
		}
		if (add) {
			values.add(element);
		}
		return update(context.getSource(), k, cfg -> k.set(cfg, values), values);
	}

	/** Applies a config change, persists it, and confirms what ended up stored. */
	private static int update(CommandSourceStack source, ConfigKeys.Key key, java.util.function.Consumer<BackupConfig> change, Object requested) {
		// updateConfig returns the config as it ended up after the change. An IOException while
		// saving is reported as a failure and returns 0.
		BackupConfig updated;
		try {
			updated = GDriveBackupMod.instance().updateConfig(change);
		} catch (IOException e) {
			return fail(source, "Could not save the configuration: " + e.getMessage());
		}
		Object actual = key.get(updated);
		String shown = key.display(updated);
		// A difference means updateConfig stored something other than the request, for instance a
		// number adjusted to its allowed range, so the user sees the real value. Lists compare
		// element by element, so an equal stored list still counts as a match.
		if (!Objects.equals(actual, requested)) {
			source.sendSystemMessage(ChatFeedback.prefixed(key.path() + " was limited to " + shown, ChatFormatting.YELLOW));
		} else {
			source.sendSystemMessage(ChatFeedback.prefixed(key.path() + " = " + shown, ChatFormatting.GREEN));
		}
		GDriveBackupMod.LOGGER.info("{} changed {} to {}", source.getTextName(), key.path(), shown);

		// Only schedule options print the next run, and only while a ScheduledBackups instance
		// exists.
		if (key.path().startsWith("schedule.")) {
			ScheduledBackups schedule = GDriveBackupMod.instance().schedule();
			if (schedule != null) {
				String next = schedule.nextRun().map(t -> t.format(WHEN)).orElse("not scheduled");
				source.sendSystemMessage(Component.literal(" Next scheduled backup: " + next).withStyle(ChatFormatting.GRAY));
			}
		}
		return 1;
	}

	/**
	 * An unknown path sends the failure here, so callers only return 0 when the result is empty.
	 */
	private static java.util.Optional<ConfigKeys.Key> resolve(CommandContext<CommandSourceStack> context) {
		String path = StringArgumentType.getString(context, "key");
		var key = ConfigKeys.find(path);
		if (key.isEmpty()) {
			fail(context.getSource(), "Unknown option " + path);
		}
		return key;
	}

	/**
	 * This repeats the check the suggestions already did, because a typed key is not limited to
	 * what was suggested. A key the source may not edit is reported with its required node and
	 * becomes empty.
	 */
	private static java.util.Optional<ConfigKeys.Key> resolveEditable(CommandContext<CommandSourceStack> context) {
		var key = resolve(context);
		if (key.isPresent() && !canEdit(context.getSource(), key.get())) {
			fail(context.getSource(), "Changing " + key.get().path() + " requires "
					+ (key.get().sensitive() ? Node.AUTH.id() : Node.CONFIG.id()));
			return java.util.Optional.empty();
		}
		return key;
	}

	// -- suggestions ------------------------------------------------------------------

	private static CompletableFuture<Suggestions> suggestValues(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
		// Unknown keys and keys the source may not edit get no value suggestions.
		var key = ConfigKeys.find(StringArgumentType.getString(context, "key"));
		if (key.isEmpty() || !canEdit(context.getSource(), key.get())) {
			return builder.buildFuture();
		}
		return SharedSuggestionProvider.suggest(ConfigKeys.suggestions(key.get(), current()), builder);
	}

	private static CompletableFuture<Suggestions> suggestElements(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
		// remove suggests the elements currently in the list, since only those can be removed.
		var key = ConfigKeys.find(StringArgumentType.getString(context, "key"));
		if (key.isEmpty() || !key.get().isList()) {
			return builder.buildFuture();
		}
		return SharedSuggestionProvider.suggest(ConfigKeys.stringList(key.get().get(current())), builder);
	}

	// -- areas ------------------------------------------------------------------------

	private static int listAreas(CommandContext<CommandSourceStack> context) {
		// Areas are numbered from 1, matching the index that area remove takes.
		java.util.List<BackupConfig.Area> areas = current().prune.alwaysKeep;
		CommandSourceStack source = context.getSource();
		if (areas.isEmpty()) {
			return reply(source, "No always-kept areas. Add one with /gdrive config area add <from> <to> [dimension]");
		}
		source.sendSystemMessage(ChatFeedback.prefixed("Areas that pruned backups always keep:", ChatFormatting.GRAY));
		for (int i = 0; i < areas.size(); i++) {
			BackupConfig.Area area = areas.get(i);
			source.sendSystemMessage(Component.literal(String.format(java.util.Locale.ROOT,
							" %d. %s from %d %d to %d %d", i + 1, area.dimension, area.fromX, area.fromZ, area.toX, area.toZ))
					.withStyle(ChatFormatting.WHITE));
		}
		return 1;
	}

	/**
	 * When no dimension argument is given, the caller passes the source's own level.
	 */
	private static int addArea(CommandContext<CommandSourceStack> context, ServerLevel level) throws CommandSyntaxException {
		ColumnPos from = ColumnPosArgument.getColumnPos(context, "from");
		ColumnPos to = ColumnPosArgument.getColumnPos(context, "to");
		BackupConfig.Area area = new BackupConfig.Area();
		area.dimension = level.dimension().identifier().toString();
		// The corners are normalised so from holds the smaller and to the larger coordinate on
		// each axis, whichever order they were typed in.
		area.fromX = Math.min(from.x(), to.x());
		area.fromZ = Math.min(from.z(), to.z());
		area.toX = Math.max(from.x(), to.x());
		area.toZ = Math.max(from.z(), to.z());
		// Shifting right by 4 floor-divides a block coordinate by 16, negatives included, giving
		// its chunk. For X from -1 to 16 that is chunks -1 to 1, so 3 columns. The long cast makes
		// the multiplication run in long.
		long chunks = (long) ((area.toX >> 4) - (area.fromX >> 4) + 1) * ((area.toZ >> 4) - (area.fromZ >> 4) + 1);

		try {
			GDriveBackupMod.instance().updateConfig(cfg -> cfg.prune.alwaysKeep.add(area));
		} catch (IOException e) {
			return fail(context.getSource(), "Could not save the configuration: " + e.getMessage());
		}
		return reply(context.getSource(), String.format(java.util.Locale.ROOT,
				"Pruned backups now always keep %s from %d %d to %d %d (%,d chunks)",
				area.dimension, area.fromX, area.fromZ, area.toX, area.toZ, chunks));
	}

	/**
	 * The Brigadier argument already enforces a minimum of 1. The check against the current list
	 * gives a readable error before anything is saved.
	 */
	private static int removeArea(CommandContext<CommandSourceStack> context) {
		int index = IntegerArgumentType.getInteger(context, "index");
		if (index > current().prune.alwaysKeep.size()) {
			return fail(context.getSource(), "There is no area " + index);
		}
		try {
			GDriveBackupMod.instance().updateConfig(cfg -> {
				// The bound is checked again against the config handed to the change, so
				// remove(index - 1) is never called past the end of that list.
				if (index <= cfg.prune.alwaysKeep.size()) {
					cfg.prune.alwaysKeep.remove(index - 1);
				}
			});
		} catch (IOException e) {
			return fail(context.getSource(), "Could not save the configuration: " + e.getMessage());
		}
		return reply(context.getSource(), "Removed area " + index);
	}

	/**
	 * Produces the strings "1" to the number of areas, for suggestions on area remove.
	 */
	private static java.util.List<String> areaIndices() {
		java.util.List<String> indices = new ArrayList<>();
		for (int i = 1; i <= current().prune.alwaysKeep.size(); i++) {
			indices.add(Integer.toString(i));
		}
		return indices;
	}

	// -- feedback ----------------------------------------------------------------------

	private static int reply(CommandSourceStack source, String message) {
		// 1 tells Brigadier the command succeeded; fail below sends a failure message and returns
		// 0.
		source.sendSystemMessage(ChatFeedback.prefixed(message, ChatFormatting.GREEN));
		return 1;
	}

	private static int fail(CommandSourceStack source, String message) {
		source.sendFailure(ChatFeedback.prefixed(message, ChatFormatting.RED));
		return 0;
	}
}
