// Stand-in for Minecraft's dedicated server, which no registry here serves: its start, reading the
// console. Run it in the server folder.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = MinecraftServer.start(Path.of(""));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.input(line);
            }
            if (line.strip().equals("stop")) {
                return;
            }
        }
        server.stop();
    }
}
