/*
 * Turns backup outcomes into Discord webhook posts. completed, failed and warning each read the
 * current Discord settings, check their notify flag, build a JSON body of embeds and pass it to
 * send. send skips a blank URL and posts through the shared HttpClient without waiting, logging a
 * network error or a non-2xx answer instead of throwing, so a backup neither waits on Discord nor
 * fails because of it. test ignores the notify flags and reports its outcome through the returned
 * future.
 */
package dev.jan.gdrivebackup.notify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.backup.BackupListener;
import dev.jan.gdrivebackup.backup.BackupResult;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.util.Formatting;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Posts backup results and warnings to a Discord channel webhook. Every post
 * is asynchronous; a failed one is only logged.
 */
public final class DiscordWebhook implements BackupListener {

    /**
     * matches() needs the whole text to fit, so a trailing slash, a query string or surrounding
     * spaces make isValidUrl false, even though post trims the URL before sending.
     */
    private static final Pattern URL = Pattern.compile(
            "https://(?:ptb\\.|canary\\.)?discord(?:app)?\\.com/api/webhooks/\\d+/[A-Za-z0-9_-]+");

    /**
     * Set on each request; a post that gets no answer in time completes exceptionally and is
     * logged as unreachable.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static final int GREEN = 0x2ECC71;
    private static final int ORANGE = 0xE67E22;
    private static final int RED = 0xE74C3C;
    private static final int BLUE = 0x3498DB;

    private final HttpClient http;
    /**
     * Read again at the start of every notification, so a changed config takes effect on the next
     * post without building a new listener.
     */
    private final Supplier<BackupConfig.Discord> config;
    private final String worldName;

    public DiscordWebhook(HttpClient http, Supplier<BackupConfig.Discord> config, String worldName) {
        this.http = http;
        this.config = config;
        this.worldName = worldName;
    }

    /** True for https://discord.com/api/webhooks/<id>/<token> and its discordapp, ptb and canary hosts. */
    public static boolean isValidUrl(String url) {
        return URL.matcher(url).matches();
    }

    /**
     * Left empty, so progress steps never cause a request.
     */
    @Override
    public void progress(String message) {
        // Progress stays in the log and chat.
    }

    @Override
    public void completed(BackupResult result) {
        BackupConfig.Discord cfg = config.get();
        List<JsonObject> embeds = new ArrayList<>();
        if (cfg.notifyOnSuccess) {
            // The description puts the archive name in bold and the duration on the first line,
            // then the compressed size, the uncompressed size and the file count on the second.
            String text = "**" + result.archiveName() + "** in " + Formatting.duration(result.duration())
                    + "\n" + Formatting.bytes(result.archiveBytes()) + " (" + Formatting.bytes(result.sourceBytes())
                    + " uncompressed, " + result.files() + " files)";
            if (result.driveLink() != null) {
                text += "\n[Open in Google Drive](" + result.driveLink() + ")";
            }
            embeds.add(embed("Backup finished", text, GREEN));
        }
        if (cfg.notifyOnWarning) {
            // A new list, so inserting the upload problem does not touch the result's own
            // warnings.
            List<String> problems = new ArrayList<>(result.warnings());
            if (result.uploadProblem() != null) {
                // Inserted at index 0, so a missing upload comes before the other warnings.
                problems.add(0, "Not uploaded to Google Drive: " + result.uploadProblem());
            }
            if (!problems.isEmpty()) {
                // Joined as a Markdown bullet list: problems "a" and "b" give "- a\n- b".
                embeds.add(embed("Backup warnings", "- " + String.join("\n- ", problems), ORANGE));
            }
        }
        // Success and warning embeds go in one post; with both flags off, or success off and no
        // problems, nothing is sent.
        if (!embeds.isEmpty()) {
            send(cfg, body(null, embeds.toArray(JsonObject[]::new)));
        }
    }

    @Override
    public void failed(String message) {
        BackupConfig.Discord cfg = config.get();
        if (cfg.notifyOnFailure) {
            // The mention goes in the content, since mentions inside embeds do not ping.
            String mention = cfg.mentionOnFailure.isBlank() ? null : cfg.mentionOnFailure;
            send(cfg, body(mention, embed("Backup failed", message, RED)));
        }
    }

    /** Posts a warning outside a backup, e.g. a skipped scheduled run. */
    public void warning(String title, String message) {
        BackupConfig.Discord cfg = config.get();
        if (cfg.notifyOnWarning) {
            send(cfg, body(null, embed(title, message, ORANGE)));
        }
    }

    /**
     * Posts a test message regardless of the notify settings. Completes with
     * null once Discord accepted it, otherwise with the reason.
     */
    public CompletableFuture<String> test() {
        BackupConfig.Discord cfg = config.get();
        // Checked here because send would skip a blank URL silently, leaving no reason to report.
        if (cfg.webhookUrl.isBlank()) {
            return CompletableFuture.completedFuture("No webhook URL is set (discord.webhookUrl)");
        }
        JsonObject json = body(null, embed("Test message", "GDrive Backup can post to this channel.", BLUE));
        // handle turns a network error and a refused answer alike into reason text, so the caller
        // gets a message or null rather than an exception.
        return post(cfg.webhookUrl, json).handle((response, error) -> {
            if (error != null) {
                return "Could not reach Discord: " + cause(error);
            }
            return accepted(response) ? null : "Discord answered " + response.statusCode() + ": " + response.body();
        });
    }

    private void send(BackupConfig.Discord cfg, JsonObject body) {
        // A blank URL means Discord is not set up; returning here also keeps URI.create from
        // seeing an empty string.
        if (cfg.webhookUrl.isBlank()) {
            return;
        }
        // Only a callback is attached; the caller's thread continues at once.
        post(cfg.webhookUrl, body).whenComplete((response, error) -> {
            if (error != null) {
                GDriveBackupMod.LOGGER.warn("Could not post to Discord: {}", cause(error));
            } else if (!accepted(response)) {
                GDriveBackupMod.LOGGER.warn("Discord refused the message ({}): {}", response.statusCode(), response.body());
            }
        });
    }

    private CompletableFuture<HttpResponse<String>> post(String url, JsonObject body) {
        try {
            // Trimmed so spaces around the URL in the config do not break the URI parse.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            return http.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        } catch (IllegalArgumentException e) {
            // A malformed URL in config.json fails like a network error instead of throwing.
            return CompletableFuture.failedFuture(e);
        }
    }

    /** {"content": mention?, "embeds": [...]}, each embed footed with the world name. */
    private static JsonObject body(String content, JsonObject... embeds) {
        // The content field is present only for a mention; embeds is always present, even if
        // empty.
        JsonObject body = new JsonObject();
        if (content != null) {
            body.addProperty("content", content);
        }
        JsonArray array = new JsonArray();
        for (JsonObject embed : embeds) {
            array.add(embed);
        }
        body.add("embeds", array);
        return body;
    }

    /**
     * Not static, because every embed's footer names this listener's world.
     */
    private JsonObject embed(String title, String description, int color) {
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "World: " + worldName);
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        embed.add("footer", footer);
        return embed;
    }

    private static boolean accepted(HttpResponse<?> response) {
        // Any 2xx status counts as accepted: 200 and 204 pass, 429 or 404 fail.
        return response.statusCode() / 100 == 2;
    }

    private static String cause(Throwable error) {
        // Failures from sendAsync can arrive wrapped in CompletionException; unwrapping reports
        // the real error, and an exception without a message falls back to its simple class name.
        Throwable e = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
