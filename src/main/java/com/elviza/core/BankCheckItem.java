/*
 * Creates and redeems check items whose value, issuer, date and serial live in the stack's tag.
 * createCheck writes those keys, and the static getters read them back with fallbacks when the tag
 * or key is missing. The display name, tooltip and use handler all read through those getters.
 * Redeeming looks the serial up in the overworld's saved data and marks it redeemed before
 * crediting the holder's account. It then records the transaction, sends updated balances to the
 * player and shrinks the stack by one.
 */
package com.elviza.core;

import com.elviza.compat.ftbteams.FTBTeamsCompat;
import com.elviza.data.MonetarySavedData;
import com.elviza.network.PacketHandler;
import com.elviza.network.SyncHudPacket;
import com.elviza.util.MonetaryFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Bank Check — a physical item carrying a credit value.
 * The check stores the value, the issuer's name, the issue date and a serial in NBT.
 * Right-clicking credits the holder and consumes the item.
 */
public class BankCheckItem extends Item {

    public BankCheckItem() {
        super(new Item.Properties()
                .m_41487_(16)
                .m_41497_(Rarity.RARE));
    }

    /**
     * Creates a check ItemStack with the given value and issuer name.
     */
    public static ItemStack createCheck(long value, String issuerName) {
        ItemStack stack = new ItemStack(ModItems.BANK_CHECK.get());
        CompoundTag tag = stack.m_41784_();
        // Negative values are clamped to zero, so createCheck(-50, "Bob") yields a check of value
        // 0, which the use handler and tooltip treat as blank.
        tag.m_128356_("value", Math.max(0L, value));
        // A null or blank issuer falls back to the fixed default name, so the issuer key is always
        // written.
        tag.m_128359_("issuer", issuerName != null && !issuerName.isBlank() ? issuerName : "Banca Monetary");
        // The date is formatted once at creation for display only; redemption never reads it.
        tag.m_128359_("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        // Unique serial so each check can only be redeemed once
        tag.m_128359_("serial", "CHK-" + Long.toHexString(System.currentTimeMillis()).toUpperCase() + "-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        return stack;
    }

    /**
     * Get the check value from an ItemStack.
     */
    public static long getCheckValue(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag or no value key reads as 0, which every caller treats as a blank
        // check.
        return (tag != null && tag.m_128441_("value")) ? tag.m_128454_("value") : 0L;
    }

    /**
     * Get the issuer name from a check ItemStack.
     */
    public static String getCheckIssuer(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return (tag != null && tag.m_128441_("issuer")) ? tag.m_128461_("issuer") : "Sconosciuto";
    }

    /**
     * Get the issue date from a check ItemStack.
     */
    public static String getCheckDate(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // An empty string stands for "absent"; the tooltip skips the date line in that case.
        return (tag != null && tag.m_128441_("date")) ? tag.m_128461_("date") : "";
    }

    /**
     * Get the serial from a check ItemStack.
     */
    public static String getCheckSerial(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // An empty serial makes the use handler refuse the check, so stacks lacking the key can
        // never be redeemed.
        return (tag != null && tag.m_128441_("serial")) ? tag.m_128461_("serial") : "";
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns true only for checks with a positive value; blank checks answer false.
        return getCheckValue(stack) > 0L;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        long value = getCheckValue(stack);
        if (value > 0L) {
            // Checks with a value get the parameterised name key with the compact-formatted
            // amount; blank ones use the plain key below.
            return Component.m_237110_("item.monetary.bank_check_value", MonetaryFormat.formatCompact(value));
        }
        return Component.m_237115_("item.monetary.bank_check");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (level.m_5776_()) {
            // In this branch the stack is returned unchanged without reading or writing any saved
            // data.
            return InteractionResultHolder.m_19090_(stack);
        }

        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        long value = getCheckValue(stack);
        if (value <= 0L) {
            sp.m_5661_(Component.m_237115_("message.monetary.check_blank_info"), true);
            return InteractionResultHolder.m_19098_(stack);
        }

        String serial = getCheckSerial(stack);
        // Saved data is always taken from the overworld, so redemptions in every dimension share
        // one set of redeemed serials.
        ServerLevel overworld = sp.m_9236_().m_7654_().m_129783_();
        MonetarySavedData data = MonetarySavedData.get(overworld);

        // Both a missing serial and an already redeemed one are refused with the same message, and
        // the stack is left untouched.
        if (serial.isEmpty() || data.isCheckRedeemed(serial)) {
            sp.m_5661_(Component.m_237115_("message.monetary.check_invalid"), true);
            return InteractionResultHolder.m_19098_(stack);
        }

        // Mark serial as redeemed to prevent double-spending
        data.markCheckRedeemed(serial);

        // Get player account
        UUID accountUuid = FTBTeamsCompat.getAccountId(sp);

        // Credit the check's value to the player
        data.addCredits(accountUuid, value);

        // Record transaction
        String issuer = getCheckIssuer(stack);
        // The description embeds the issuer, e.g. "Incasso Assegno (Bob)" for a check issued by
        // Bob.
        data.recordTransaction(accountUuid, "Incasso Assegno (" + issuer + ")", value, 6);

        // Sync HUD
        long rcBalance = data.getCredits(accountUuid);
        // Balances are read after crediting, so the packet carries post-redemption figures, with
        // the redeemed amount and 0 as its last two fields.
        long rpBalance = data.getRP(accountUuid);
        long reputation = data.getReputation(accountUuid);
        PacketHandler.sendToPlayer(new SyncHudPacket(
                rcBalance, rpBalance, reputation, value, 0L), sp);

        // Feedback
        sp.m_5661_(Component.m_237110_("message.monetary.check_redeemed",
                MonetaryFormat.formatCompact(value), issuer), true);
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_12239_, SoundSource.PLAYERS, 0.6f, 1.0f);

        // Consume the check
        stack.m_41774_(1);
        // Any items left in the same stack share its tag and serial, so using them again hits the
        // redeemed check above and is refused.
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        long value = getCheckValue(stack);
        // Valued checks list value, issuer, optional date and serial, and a use hint; blank checks
        // show only the two blank-description lines.
        if (value > 0L) {
            tooltip.add(Component.m_237110_("tooltip.monetary.check_value",
                    MonetaryFormat.formatCompact(value)));
            String issuer = getCheckIssuer(stack);
            tooltip.add(Component.m_237110_("tooltip.monetary.check_issuer", issuer));
            String date = getCheckDate(stack);
            if (!date.isEmpty()) {
                tooltip.add(Component.m_237110_("tooltip.monetary.check_date", date));
            }
            String serial = getCheckSerial(stack);
            // The serial line is skipped when empty, matching the empty-string fallback of
            // getCheckSerial.
            if (!serial.isEmpty()) {
                tooltip.add(Component.m_237110_("tooltip.monetary.check_serial", serial));
            }
            tooltip.add(Component.m_237115_("tooltip.monetary.check_action"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.monetary.check_blank_desc"));
            tooltip.add(Component.m_237115_("tooltip.monetary.check_blank_hint"));
        }
    }
}
