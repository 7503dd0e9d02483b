// Stand-in for the loaders' mod loading (Fabric entry points, NeoForge @Mod construction), run inside the game class loader.
package standin.host;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import java.lang.reflect.Constructor;

/** Loads the mod the launcher read ({@link ModInfo#current()}), then runs the client or the dedicated server. */
public final class Game {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static String loader;
    private static boolean client;

    private Game() {
    }

    /** "fabric" or "neoforge". */
    public static String loader() {
        return loader;
    }

    /** True in the client, false in the dedicated server. */
    public static boolean client() {
        return client;
    }

    public static void main(String[] args) throws Exception {
        ModInfo mod = ModInfo.current();
        loader = mod.loader;
        client = mod.client;
        if (loader.equals("fabric")) {
            // Each name is read as a class built through its public no-argument constructor;
            // Fabric also accepts Class::member references and language adapters, which this stub
            // does not.
            for (String name : mod.entrypoints("main")) {
                ((ModInitializer) construct(name)).onInitialize();
            }
            // Server entry points never run here, while Fabric runs them on a dedicated server.
            if (client) {
                for (String name : mod.entrypoints("client")) {
                    ((ClientModInitializer) construct(name)).onInitializeClient();
                }
            }
        } else {
            IEventBus modBus = BusBuilder.builder().build();
            Constructor<?> constructor = modClass(mod).getConstructors()[0];
            Object[] params = new Object[constructor.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                Class<?> type = constructor.getParameterTypes()[i];
                // Other parameter types get null, whereas NeoForge can also pass the ModContainer.
                params[i] = type == IEventBus.class ? modBus : type == Dist.class ? (client ? Dist.CLIENT : Dist.DEDICATED_SERVER) : null;
            }
            constructor.newInstance(params);
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        if (client) {
            standin.client.ClientMain.main(args);
        } else {
            standin.server.ServerMain.main(args);
        }
    }

    private static Object construct(String name) throws ReflectiveOperationException {
        try {
            return Class.forName(name, true, Game.class.getClassLoader()).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new ModInfo.LoadError("entry point " + name + " named by fabric.mod.json is not in the mod");
        }
    }

    /** The class of the mod annotated {@code @Mod(modId)}, found from its bytes without loading the others. */
    private static Class<?> modClass(ModInfo mod) throws ClassNotFoundException {
        for (String file : mod.classFiles()) {
            ClassNode node = new ClassNode();
            new ClassReader(mod.read(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (node.visibleAnnotations == null) {
                continue;
            }
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (annotation.desc.equals(MOD_ANNOTATION) && annotation.values != null
                        && mod.modId.equals(annotation.values.get(annotation.values.indexOf("value") + 1))) {
                    return Class.forName(Type.getObjectType(node.name).getClassName(), true, Game.class.getClassLoader());
                }
            }
        }
        throw new ModInfo.LoadError("no class in " + mod.path + " is annotated @Mod(\"" + mod.modId + "\")");
    }
}
