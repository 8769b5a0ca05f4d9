// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.core;

public final class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();

    private RegistryAccess() {
    }
}
