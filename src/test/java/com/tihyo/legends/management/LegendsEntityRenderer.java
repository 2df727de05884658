/*
 * Renderer subclass whose constructor and updateCameraAndRender only delegate to EntityRenderer;
 * active returns the renderer passed in, or this one when that is null.
 */
package com.tihyo.legends.management;

import net.minecraft.client.renderer.EntityRenderer;

public class LegendsEntityRenderer extends EntityRenderer {

    public LegendsEntityRenderer(Object mc) {
        super(mc);
    }

    @Override
    public void updateCameraAndRender(float partialTicks) {
        super.updateCameraAndRender(partialTicks);
    }

    public EntityRenderer active(EntityRenderer gameRenderer) {
        return gameRenderer == null ? this : gameRenderer;
    }
}
