// Stand-in for Fabric Loader and Fabric API, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to a joined player; the stand-in has no client to send to. */
public interface PacketSender {
}
