/*
 * Empty renderer base whose constructor and updateCameraAndRender do nothing.
 */
package net.minecraft.client.renderer;

public class EntityRenderer {

    public EntityRenderer(Object mc) {
    }

    public void updateCameraAndRender(float partialTicks) {
    }
}
