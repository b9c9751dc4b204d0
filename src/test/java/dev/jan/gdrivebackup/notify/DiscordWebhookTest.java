/*
 * Drives DiscordWebhook against a local GoogleStandIn server that records webhook posts, checking
 * success and failure messages, the per-event flags and the results of test(). Posts arrive
 * asynchronously, so await polls the recorded list. The webhook reads cfg through a supplier, so
 * tests change cfg after the webhook is built.
 */
package dev.jan.gdrivebackup.notify;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import dev.jan.gdrivebackup.backup.BackupMode;
import dev.jan.gdrivebackup.backup.BackupResult;
import dev.jan.gdrivebackup.config.BackupConfig;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.GoogleStandIn;

class DiscordWebhookTest {

    private GoogleStandIn server;
    /**
     * A fresh instance per test under JUnit's default lifecycle, so flag changes never leak into
     * the next test.
     */
    private final BackupConfig.Discord cfg = new BackupConfig.Discord();
    private DiscordWebhook webhook;

    @BeforeEach
    void start() throws Exception {
        server = GoogleStandIn.start(0, "id", "secret", 1L << 30);
        // testRefused drops the final token segment from this path and expects the server's 404.
        cfg.webhookUrl = server.baseUrl() + "/api/webhooks/123/token";
        webhook = new DiscordWebhook(HttpClient.newHttpClient(), () -> cfg, "myworld");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static BackupResult result() {
        return new BackupResult(BackupMode.FULL, Path.of("backups", "full-2025-01-01.tar.zst"), 3, 4096, 2048,
                Duration.ofSeconds(5), Duration.ofSeconds(1), null, null, null, List.of());
    }

    /** Posts are asynchronous, so this polls until n messages arrived. */
    private List<String> await(int n) throws InterruptedException {
        // At most 100 waits of 50 ms, about 5 s; the exact-count check that follows also fails on
        // extra posts.
        for (int i = 0; i < 100 && server.webhookMessages().size() < n; i++) {
            Thread.sleep(50);
        }
        assertEquals(n, server.webhookMessages().size());
        return server.webhookMessages();
    }

    @Test
    void successIsPosted() throws Exception {
        webhook.completed(result());
        String body = await(1).get(0);
        assertTrue(body.contains("myworld"), body);
        assertTrue(body.contains("full-2025-01-01.tar.zst"), body);
    }

    @Test
    void failureStartsWithMention() throws Exception {
        cfg.mentionOnFailure = "<@42>";
        webhook.failed("disk full");
        String body = await(1).get(0);
        assertTrue(JsonParser.parseString(body).getAsJsonObject().get("content").getAsString().startsWith("<@42>"), body);
        assertTrue(body.contains("disk full"), body);
    }

    @Test
    void disabledFlagPostsNothing() throws Exception {
        cfg.notifyOnSuccess = false;
        webhook.completed(result());
        // No message can be awaited here, so half a second is the window in which a post would
        // have shown up.
        Thread.sleep(500);
        assertTrue(server.webhookMessages().isEmpty());
    }

    @Test
    void testMessage() throws Exception {
        cfg.notifyOnWarning = false; // test() ignores the flags
        // test() completes with null on success and with an error text otherwise.
        assertNull(webhook.test().join());
        await(1);
    }

    @Test
    void testWithoutUrl() {
        cfg.webhookUrl = "";
        assertNotNull(webhook.test().join());
    }

    @Test
    void testRefused() {
        cfg.webhookUrl = server.baseUrl() + "/api/webhooks/123";
        String error = webhook.test().join();
        assertNotNull(error);
        assertTrue(error.contains("404"), error);
    }
}
