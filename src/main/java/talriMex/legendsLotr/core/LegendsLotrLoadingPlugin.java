/*
 * Registers one bytecode transformer, LegendsLotrClassTransformer, by its binary class name for
 * the game's loader to run over class bytes; every other hook returns null or does nothing.
 */
package talriMex.legendsLotr.core;

import java.util.Map;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

public class LegendsLotrLoadingPlugin implements IFMLLoadingPlugin {

    @Override
    public String[] getASMTransformerClass() {
        return new String[] { LegendsLotrClassTransformer.class.getName() };
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
