/*
 * Runs a single-player game of the mod inside this JVM and drives it from text lines. loadMod must
 * come first: on the first call it builds MonetaryMod as the client dist, loads the configs and
 * fires the registration, common-setup and overlay events; later calls only point FML at the new
 * run folder and reload its configs. start then starts a server on that folder's world and logs in
 * an operator player whose client joins it. line turns each command into calls on the player, the
 * server and the client, and stop leaves the world and stops the server.
 */
package com.elviza.example;

import com.elviza.MonetaryMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The example host: does what Forge and Minecraft do for a single-player game of Monetary,
 * then reads the player's input lines from standard input.
 */
public final class ExampleHost {
    public final Path runFolder;
    public final MinecraftServer server;
    public final ServerPlayer player;

    private ExampleHost(Path runFolder, MinecraftServer server, ServerPlayer player) {
        this.runFolder = runFolder;
        this.server = server;
        this.player = player;
    }

    /** Loads the mod once per JVM (the game loads it once), as the client dist. */
    private static boolean loaded;

    /**
     * Synchronized because the static loaded flag decides whether the mod is built and its events
     * fired, so those happen only once per JVM. The run folder is set on every call, so a later
     * start with another folder reads that folder's configs.
     */
    public static synchronized void loadMod(Path runFolder) {
        FMLPaths.setRunFolder(runFolder);
        if (!loaded) {
            FMLEnvironment.dist = Dist.CLIENT;
            // The active mod id is taken from the value of the @Mod annotation on MonetaryMod and
            // set before its constructor runs.
            ModLoadingContext.get().setActiveModId(MonetaryMod.class.getAnnotation(Mod.class).value());
            new MonetaryMod();
        }
        // each start reads the run folder's config files, before setup
        for (ModConfig.Type type : ModConfig.Type.values()) ModLoadingContext.get().loadConfigs(type, FMLPaths.CONFIGDIR.get());
        // Later calls end here, after the configs are reloaded, so registration and setup events
        // are fired only on the first call.
        if (loaded) return;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Registration is fired before common setup, and the overlay registration comes last.
        ForgeRegistries.fireRegistration(modBus);
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterGuiOverlaysEvent());
        loaded = true;
    }

    /** Loads the mod, starts the server of the run folder's world and logs in one operator player. */
    public static ExampleHost start(Path runFolder) {
        loadMod(runFolder);
        // The world lives under the run folder, so "run" gives run/saves/world; tests put data
        // packs in its datapacks folder.
        MinecraftServer server = new MinecraftServer(runFolder.resolve("saves").resolve("world"));
        server.start();
        // Level 4 makes the player an operator, so admin commands typed as "/..." lines work; the
        // name "Player" is what those commands refer to.
        ServerPlayer player = server.login("Player", 4, p -> Minecraft.m_91087_().joinWorld(p));
        return new ExampleHost(runFolder, server, player);
    }

    /** Runs one input line; false for stop. */
    public boolean line(String line) throws IOException {
        // Splits into at most two parts, the command word and the rest. For example "click 250
        // 197" gives "click" and "250 197". A blank line becomes "", which does nothing.
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        Minecraft mc = Minecraft.m_91087_();
        switch (words[0]) {
            case "" -> { }
            case "use" -> player.useItem(InteractionHand.MAIN_HAND);
            case "slot" -> player.m_150109_().selected = Integer.parseInt(arg);
            // With no argument one tick runs; "tick 100" runs 100 rounds, each ticking the server
            // first and then the client.
            case "tick" -> { for (int i = 0, n = arg.isEmpty() ? 1 : Integer.parseInt(arg); i < n; i++) { server.tick(); mc.tick(); } }
            // Needs two numbers: "click 250" has no second part, so xy[1] throws
            // ArrayIndexOutOfBoundsException, and main reports that as bad input.
            case "click" -> { String[] xy = arg.split("\\s+"); mc.click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])); }
            case "type" -> mc.type(arg);
            case "key" -> mc.pressKey(arg);
            case "scroll" -> { String[] s = arg.split("\\s+"); mc.scroll(Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2])); }
            case "screenshot" -> { mc.screenshot(new File(arg)); System.out.println("[screenshot] " + arg); }
            // Returns false and nothing else; the caller decides when stop() runs.
            case "stop" -> { return false; }
            default -> {
                // Any other line that starts with "/" runs as a command of the player, with the
                // slash kept; everything else is only reported.
                if (line.trim().startsWith("/")) server.runCommand(player, line.trim());
                else System.out.println("[host] unknown input: " + line);
            }
        }
        return true;
    }

    /** Logs the player out, stops the server and saves. */
    public void stop() {
        Minecraft.m_91087_().leaveWorld();
        server.stop();
    }

    public static void main(String[] args) throws IOException {
        // With no argument the run folder is "run" under the working directory.
        ExampleHost host = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!host.line(line)) break;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println("[host] bad input: " + line);
            }
        }
        // Reached at the end of input or after a "stop" line.
        host.stop();
    }
}
