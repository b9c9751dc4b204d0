package dev.jan.gdrivebackup.perm;

import java.util.Arrays;
import java.util.Optional;

/** A permission for /gdrive; ALL stands for every node. */
public enum Node {
    ALL("gdrivebackup.all"),
    BACKUP("gdrivebackup.backup"),
    CONFIG("gdrivebackup.config"),
    AUTH("gdrivebackup.auth");

    private final String id;

    Node(String id) {
        this.id = id;
    }

    /** As chat shows it and permissions.json stores it. */
    public String id() {
        return id;
    }

    public static Optional<Node> byId(String id) {
        return Arrays.stream(values()).filter(n -> n.id.equalsIgnoreCase(id)).findFirst();
    }
}
