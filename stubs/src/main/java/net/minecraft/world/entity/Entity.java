// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public abstract class Entity {
    protected BlockPos position = new BlockPos(0, 64, 0);

    public BlockPos blockPosition() {
        return position;
    }
}
