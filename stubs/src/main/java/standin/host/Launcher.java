// Stand-in for the game launcher and the mod loaders' start-up (Fabric's Knot, NeoForge's FML): the jar's main class.
package standin.host;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;
import standin.profiles.ProfileService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;

/** {@code profiles ...} runs the account service; {@code client ...} and {@code server ...} load the mod and run the game. */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        switch (mode) {
            case "profiles" -> ProfileService.main(Arrays.copyOfRange(args, 1, args.length));
            case "client", "server" -> {
                try {
                    launch(args, mode.equals("client"));
                } catch (ModInfo.LoadError e) {
                    System.err.println("error: " + e.getMessage());
                    System.exit(1);
                } catch (Throwable e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
            default -> {
                System.err.println("usage: profiles --port N --dir FOLDER | client --loader fabric|neoforge --mod PATH ..."
                        + " | server --loader fabric|neoforge --mod PATH --port N");
                System.exit(2);
            }
        }
    }

    static String option(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return null;
    }

    private static void launch(String[] args, boolean client) throws Throwable {
        String loaderName = option(args, "--loader");
        String modPath = option(args, "--mod");
        if (loaderName == null || modPath == null) {
            throw new ModInfo.LoadError("--loader fabric|neoforge and --mod PATH are required");
        }
        // Only the one mod named by --mod is read, while the real loaders find every mod in the
        // mods folder.
        ModInfo mod = ModInfo.read(Path.of(modPath).toAbsolutePath(), loaderName, client);
        // The event bus logs through log4j-api; without this it complains that no log4j implementation is present.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");

        MixinBootstrap.init();
        HostMixinService service = (HostMixinService) MixinService.getService();
        URL standin = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        GameClassLoader gameLoader = new GameClassLoader(
                new URL[] {standin, mod.path.toUri().toURL()}, Launcher.class.getClassLoader(), service);
        HostMixinService.gameLoader = gameLoader;
        MixinEnvironment.getDefaultEnvironment().setSide(client ? Side.CLIENT : Side.SERVER);
        for (String config : mod.mixinConfigs) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(gameLoader);
        try {
            Class.forName("standin.host.Game", true, gameLoader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
