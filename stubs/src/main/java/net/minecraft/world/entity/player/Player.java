// Stand-in for Minecraft's Player: inventory, hands, sneaking, effects; every chat/action-bar message is printed and kept.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private final List<String> messages = new ArrayList<>();
    private final List<ItemStack> dropped = new ArrayList<>();
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private boolean sneaking;

    /** A player named so, with the offline-mode UUID of that name (host call). */
    public Player(Level level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    // getInventory
    public Inventory m_150109_() { return inventory; }

    // getMainHandItem
    public ItemStack m_21205_() { return inventory.getSelected(); }

    // getItemInHand
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? inventory.getOffhand() : inventory.getSelected();
    }

    /** Puts a stack in a hand (host call). */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.OFF_HAND) inventory.setOffhand(stack);
        else inventory.m_6836_(inventory.selected, stack);
    }

    // sendSystemMessage
    public void m_213846_(Component message) { tell("[chat] ", message); }

    // displayClientMessage: in the action bar or in chat
    public void m_5661_(Component message, boolean actionBar) { tell(actionBar ? "[actionbar] " : "[chat] ", message); }

    private void tell(String prefix, Component message) {
        String line = prefix + message.getString();
        synchronized (messages) { messages.add(line); }
        System.out.println(line);
    }

    /** Every message the player was told, in order, as printed ("[chat] ..." / "[actionbar] ...") (host call). */
    public List<String> messages() { synchronized (messages) { return new ArrayList<>(messages); } }

    /** Forgets the messages told so far (host call). */
    public void clearMessages() { synchronized (messages) { messages.clear(); } }

    // playNotifySound: sounds do nothing here
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // isShiftKeyDown
    public boolean m_6144_() { return sneaking; }

    /** Starts or stops sneaking (host call). */
    public void setShiftKeyDown(boolean sneaking) { this.sneaking = sneaking; }

    // mayBuild
    public boolean m_36326_() { return true; }

    // drop: the stack is thrown on the ground; kept here so the host can see it
    public void m_7197_(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.m_41619_()) return;
        dropped.add(stack);
        System.out.println("[drop] " + stack.m_41613_() + "x " + stack.m_41786_().getString());
    }

    // getActiveEffects
    public Collection<MobEffectInstance> m_21220_() { return effects; }
}
