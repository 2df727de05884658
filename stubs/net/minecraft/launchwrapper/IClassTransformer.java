// Stand-in for launchwrapper's IClassTransformer, which the game supplies at run time.
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] basicClass);
}
