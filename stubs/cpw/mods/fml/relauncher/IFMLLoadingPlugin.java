// Stand-in for Forge Mod Loader's IFMLLoadingPlugin, which the game supplies at run time.
package cpw.mods.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {

    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}
