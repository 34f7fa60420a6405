// Stand-in for Forge's TagsUpdatedEvent: tags were (re)loaded, on the server or from a packet.
package net.minecraftforge.event;

import net.minecraft.core.RegistryAccess;
import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD }

    private final RegistryAccess registryAccess;
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(RegistryAccess registryAccess, UpdateCause updateCause) {
        this.registryAccess = registryAccess;
        this.updateCause = updateCause;
    }

    public RegistryAccess getRegistryAccess() { return registryAccess; }

    public UpdateCause getUpdateCause() { return updateCause; }
}
