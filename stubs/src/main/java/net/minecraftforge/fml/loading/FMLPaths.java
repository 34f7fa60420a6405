// Stand-in for FML's FMLPaths: the game folder (the host's run folder) and its config folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path runFolder = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    // host: point the game folder at this run folder (default "run")
    public static void setRunFolder(Path folder) { runFolder = folder; }

    public Path get() {
        Path p = runFolder.toAbsolutePath().normalize();
        if (!relative.isEmpty()) p = p.resolve(relative);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
