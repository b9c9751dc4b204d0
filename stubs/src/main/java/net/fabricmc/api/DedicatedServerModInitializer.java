// Stand-in for Fabric Loader and Fabric API, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.fabricmc.api;

/** A mod's server entrypoint, named in its fabric.mod.json. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
