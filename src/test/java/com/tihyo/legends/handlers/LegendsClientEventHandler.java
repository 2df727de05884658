/*
 * Keeps two renderer fields: onRenderTick writes its argument to prevRenderer and entityRenderer,
 * then copies prevRenderer over entityRenderer; restore writes only entityRenderer.
 */
package com.tihyo.legends.handlers;

import net.minecraft.client.renderer.EntityRenderer;

public class LegendsClientEventHandler {

    public EntityRenderer entityRenderer;
    public EntityRenderer prevRenderer;

    public void onRenderTick(EntityRenderer renderer) {
        prevRenderer = renderer;
        entityRenderer = renderer;
        entityRenderer = prevRenderer;
    }

    public void restore(EntityRenderer renderer) {
        entityRenderer = renderer;
    }
}
