// Does the game's part of loading a coremod: reads FMLCorePlugin from the jar's manifest, creates that
// plugin and the transformers it names, and passes each class under a folder through them, as the game's
// class loader does.
// Usage: CoreModHost <coremod jar> <classes folder> <output folder>

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import net.minecraft.launchwrapper.IClassTransformer;

public class CoreModHost {

    public static void main(String[] args) throws Exception {
        String pluginName;
        try (JarFile jar = new JarFile(args[0])) {
            pluginName = jar.getManifest().getMainAttributes().getValue("FMLCorePlugin");
        }
        ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
            CoreModHost.class.getClassLoader());
        // Unlike the game, this never calls injectData.
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) loader.loadClass(pluginName).newInstance();
        List<IClassTransformer> transformers = new ArrayList<>();
        for (String transformerName : plugin.getASMTransformerClass()) {
            transformers.add((IClassTransformer) loader.loadClass(transformerName).newInstance());
        }

        Path in = Paths.get(args[1]);
        Path out = Paths.get(args[2]);
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(in)) {
            classFiles = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path classFile : classFiles) {
            String relative = in.relativize(classFile).toString().replace(File.separatorChar, '/');
            String name = relative.substring(0, relative.length() - ".class".length()).replace('/', '.');
            byte[] bytes = Files.readAllBytes(classFile);
            for (IClassTransformer transformer : transformers) {
                bytes = transformer.transform(name, name, bytes);
            }
            Path target = out.resolve(relative);
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        }
    }
}
