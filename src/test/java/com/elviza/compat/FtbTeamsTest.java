/*
 * Checks that with FTB Teams loaded, a two-player party shares one account. Credits and purchases
 * by either member meet in one team wallet, and a member can switch to a personal wallet and back.
 * The HUD sync keeps the team's live rate, and a member can remove a team seal that an outsider
 * cannot. Each test starts a fresh host with Friend logged in and builds the party through crew();
 * afterwards it stops the host and clears all teams.
 */
package com.elviza.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elviza.core.ModItems;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;
import com.elviza.network.MarketTradePacket;
import com.elviza.network.PacketHandler;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M1: FTB Teams present; a party shares one account. */
class FtbTeamsTest {
    @TempDir Path dir;
    ExampleHost host;
    ServerPlayer friend;

    @BeforeAll
    static void ftbTeamsIsPresent() {
        // Runs once, before any host starts, so every host in this class sees ftbteams as loaded.
        ModList.setLoaded("ftbteams");
    }

    @BeforeEach
    void startWithAParty() {
        host = ExampleHost.start(dir);
        friend = host.server.login("Friend", 0);
    }

    @AfterEach
    void stop() {
        host.stop();
        // The team manager comes from the static FTBTeamsAPI.api() and outlives the host; without
        // clearing it, Crew would carry into the next test.
        FTBTeamsAPI.api().getManager().clearTeams();
    }

    private Team crew() {
        // A party named Crew holding host.player and friend; tests that need the team id keep the
        // returned Team.
        return FTBTeamsAPI.api().getManager().createPartyTeam("Crew", host.player.m_20148_(), friend.m_20148_());
    }

    private static String told(ServerPlayer p, String command) {
        p.m_20194_().runCommand(p, command);
        List<String> m = p.messages();
        // Takes the newest message because p's list is not cleared first; if the list is empty,
        // get(-1) throws.
        return m.get(m.size() - 1);
    }

    private static void use(ServerPlayer p, ItemStack held, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        p.useItemOn(pos, Direction.UP);
    }

    @Test
    void partyMembersShareOneAccountForWalletAndTrades() throws Exception {
        crew();
        host.line("/monetary admin addcredits Friend 700");
        PacketHandler.sendToServer(new MarketTradePacket("minecraft:iron_ingot", 5, true)); // Player buys 5 x 40 Cr
        // 700 is credited to Friend, then host.player spends 5 × 40 = 200, leaving 500. Friend
        // reads that balance, so both members draw on one account.
        assertEquals("[chat] Active wallet: team wallet (Crew) | 500 Cr, 0 RP", told(friend, "/monetary wallet"));
        int iron = 0;
        // Sums the m_41613_ of every entry in indices 0 to 35 whose m_41720_ is the registered
        // iron ingot, so the bought ingots count wherever they landed.
        for (int i = 0; i < 36; i++) if (host.player.m_150109_().m_8020_(i).m_41720_() == ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:iron_ingot"))) iron += host.player.m_150109_().m_8020_(i).m_41613_();
        assertEquals(5, iron);
    }

    @Test
    void walletPersonalOptsOutOfThePartyAccountAndWalletTeamRejoinsIt() throws Exception {
        crew();
        host.line("/monetary admin addcredits Friend 700");
        assertEquals("[chat] You are now using your personal wallet.", told(friend, "/monetary wallet personal"));
        host.line("/monetary admin addcredits Friend 1000");
        // The 1000 went to the personal account, which reads 2K; the team's 700 was left alone, as
        // the reading after rejoining confirms.
        assertEquals("[chat] Active wallet: personal wallet | 2K Cr, 0 RP", told(friend, "/monetary wallet"));
        assertEquals("[chat] You are now using the team wallet of Crew.", told(friend, "/monetary wallet team"));
        assertEquals("[chat] Active wallet: team wallet (Crew) | 700 Cr, 0 RP", told(friend, "/monetary wallet"));
    }

    @Test
    void theHudSyncKeepsTheTeamsLiveRatesWithEveryMemberOnline() throws Exception {
        Team crew = crew();
        host.line("tick 100");
        MonetarySavedData data = MonetarySavedData.get(host.server.m_129783_());
        // The stat is recorded on the team id, not on a player id.
        data.addStatMarket(crew.getId(), 50);
        host.line("tick 100");                                  // Player, then Friend: one account
        // Both members' syncs resolve to the same team entry, and it reports the 50 added.
        assertEquals(50, data.getLiveMarket(crew.getId()));
    }

    @Test
    void aPartyMemberMayRemoveTheTeamsSealWhileAnOutsiderIsRefused() {
        Team crew = crew();
        ServerPlayer stranger = host.server.login("Stranger", 0);
        BlockPos pos = new BlockPos(3, 64, 3);
        // A one-slot Crate at pos gives the seal a container with an item handler to be used on.
        host.server.m_129783_().setBlockEntity(pos, new Crate());

        use(host.player, new ItemStack(ModItems.EXPORT_SEAL.get()), pos);
        // The only seal recorded maps to the Crew id rather than to host.player's id, which is
        // what lets Friend remove it below.
        assertEquals(crew.getId(), MonetarySavedData.get(host.server.m_129783_()).getExportSeals().values().iterator().next());
        // Using the seal item on a block that is already sealed tries to remove the seal; Stranger
        // is outside Crew and is refused.
        use(stranger, new ItemStack(ModItems.EXPORT_SEAL.get()), pos);
        assertEquals("[chat] You are not authorized to remove this seal.", stranger.messages().get(stranger.messages().size() - 1));
        use(friend, new ItemStack(ModItems.EXPORT_SEAL.get()), pos);
        assertEquals("[chat] Export Seal removed.", friend.messages().get(friend.messages().size() - 1));
        assertEquals(0, MonetarySavedData.get(host.server.m_129783_()).getExportSeals().size());
    }

    /** A one-slot container block. */
    static final class Crate extends BlockEntity implements Container {
        private ItemStack slot = ItemStack.f_41583_;

        @Override public int m_6643_() { return 1; }
        @Override public ItemStack m_8020_(int i) { return slot; }
        @Override public void m_6836_(int i, ItemStack stack) { slot = stack; }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Any side gets a fresh InvWrapper over this crate for the item handler capability;
            // every other capability gets an empty LazyOptional.
            return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> new InvWrapper(this)).cast() : LazyOptional.empty();
        }
    }
}
