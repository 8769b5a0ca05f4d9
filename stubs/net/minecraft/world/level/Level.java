// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public class Level {
    public Level() {
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }
}
