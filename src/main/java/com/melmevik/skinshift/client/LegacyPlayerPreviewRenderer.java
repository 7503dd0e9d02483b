/*
 * Draws a player model textured with a CompatSkinTextures skin into a given screen rectangle,
 * turned by angles the caller passes in. render lazily builds and caches a wide and a slim model,
 * picks one by the skin's model type, resets its pose with prepareModel, sets up transforms and
 * lighting, and sends the geometry through a wrapper vertex consumer that overrides light and
 * normals. The cached models are reused by every later render call on the same instance, so their
 * state is reset before each draw.
 */
package com.melmevik.skinshift.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_5605;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Vector3f;

public final class LegacyPlayerPreviewRenderer {
    private static final float MODEL_OFFSET = 0.0625f;
    private static final float MODEL_HEIGHT = 2.125f;
    private static final float Z_OFFSET = 100.0f;
    /**
     * Direction (0, 0, 1) used for both shader lights and as the forced normal of every vertex;
     * the code here only reads it and never modifies it.
     */
    private static final Vector3f UNLIT_NORMAL = new Vector3f(0, 0, 1);
    /**
     * Passed as the light value both to the model draw and to every bulk vertex the wrapper
     * forwards.
     */
    private static final int PREVIEW_LIGHT = 15728880;
    private static final float PREVIEW_BRIGHTNESS = 0.79f;
    private static final float SKINSHIFT_FIT = 1.4f;
    private static final float SKINSHIFT_VERTICAL_OFFSET = 36.5f;

    /**
     * Each is assigned by ensureModels only while still null, then reused across render calls.
     */
    private class_591<class_742> wideModel;
    private class_591<class_742> slimModel;
    /**
     * Set before the loader attempt, so a failing attempt is not retried on later calls.
     */
    private boolean triedBakedModels;

    public void render(class_332 context, int x, int y, int width, int height, CompatSkinTextures skin, float rotationX, float rotationY) {
        // A null skin or texture draws nothing, and no models are built in that case.
        if (skin == null || skin.texture() == null) {
            return;
        }
        ensureModels();
        // Any model value other than SLIM, including null, selects the wide model.
        class_591<class_742> model = skin.model() == CompatSkinTextures.Model.SLIM ? slimModel : wideModel;
        prepareModel(model);

        float centerX = x + width * 0.5f;
        float centerY = y + height * 0.5f + SKINSHIFT_VERTICAL_OFFSET;
        // Worked example: a 100 by 120 rectangle gives min 100, divided by 2.125 is about 47.06,
        // times 1.4 is about 65.9 per model unit; centerY is then y + 60 + 36.5.
        float scale = Math.min(width, height) / MODEL_HEIGHT * SKINSHIFT_FIT;

        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(centerX, centerY, Z_OFFSET);
        // Z is scaled by -scale, flipping the depth axis; the -1 shift on y that follows is in
        // model units because it comes after the scaling.
        matrices.method_22905(scale, scale, -scale);
        matrices.method_46416(0, -1, 0);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rotationX));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rotationY));

        // Depth test and blending are switched on here; afterwards only blending is switched off
        // again.
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_51452();
        // Both shader light directions are set to the same forward vector that the wrapper writes
        // as every vertex normal.
        setupShadowlessPreviewLighting();
        class_4588 baseVertices = context.method_51450().getBuffer(model.method_23500(skin.texture()));
        // The wrapper replaces the light and normal of each vertex the model emits and forwards
        // positions, colours and texture coordinates as given.
        class_4588 previewVertices = new ShadowlessPreviewVertexConsumer(baseVertices);
        // Red, green and blue are each passed as PREVIEW_BRIGHTNESS (0.79), with alpha 1.
        model.method_2828(matrices, previewVertices, PREVIEW_LIGHT, class_4608.field_21444,
                PREVIEW_BRIGHTNESS, PREVIEW_BRIGHTNESS, PREVIEW_BRIGHTNESS, 1f);
        context.method_51452();
        class_308.method_24211();
        RenderSystem.disableBlend();
        // Pairs with the method_22903 call at the start; every transform above sits between these
        // two calls.
        matrices.method_22909();
    }

    private static void setupShadowlessPreviewLighting() {
        // Each light gets its own copy of UNLIT_NORMAL, so the shared constant is not handed to
        // the render system.
        RenderSystem.setShaderLights(new Vector3f(UNLIT_NORMAL), new Vector3f(UNLIT_NORMAL));
    }

    // Forwards vertices but forces full light and a camera-facing normal so the preview has no shading.
    private static final class ShadowlessPreviewVertexConsumer implements class_4588 {
        private final class_4588 delegate;

        private ShadowlessPreviewVertexConsumer(class_4588 delegate) {
            this.delegate = delegate;
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            this.delegate.method_22912(x, y, z);
            // Every chained setter returns the wrapper rather than the delegate's result, so later
            // calls in a chain still pass through the overrides below.
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(red, green, blue, alpha);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            this.delegate.method_22917(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            // The given values are ignored and 15 << 4 = 240 is sent for both components.
            this.delegate.method_22921(15 << 4, 15 << 4);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            // The incoming normal is discarded and (0, 0, 1) is written instead.
            this.delegate.method_22914(UNLIT_NORMAL.x, UNLIT_NORMAL.y, UNLIT_NORMAL.z);
            return this;
        }

        @Override
        public void method_1344() {
            this.delegate.method_1344();
        }

        @Override
        public void method_22901(int red, int green, int blue, int alpha) {
            this.delegate.method_22901(red, green, blue, alpha);
        }

        @Override
        public void method_35666() {
            this.delegate.method_35666();
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            // Bulk path: light becomes PREVIEW_LIGHT and the normal becomes (0, 0, 1); all other
            // arguments pass through unchanged.
            this.delegate.method_23919(x, y, z, red, green, blue, alpha, u, v, overlay, PREVIEW_LIGHT, UNLIT_NORMAL.x, UNLIT_NORMAL.y, UNLIT_NORMAL.z);
        }
    }

    private void ensureModels() {
        // Once both models exist this returns at once, so later calls do no work.
        if (wideModel != null && slimModel != null) {
            return;
        }
        // Try the baked entity models once; fall back to building the player model directly.
        if (!triedBakedModels) {
            triedBakedModels = true;
            // If the first lookup or constructor throws, neither model is set; if only the second
            // throws, the wide model is kept and only the slim one reaches the fallback below. The
            // exception is swallowed in both cases.
            try {
                class_5599 loader = class_310.method_1551().method_31974();
                wideModel = new class_591(loader.method_32072(class_5602.field_27577), false);
                slimModel = new class_591(loader.method_32072(class_5602.field_27581), true);
            } catch (RuntimeException ignored) {
            }
        }
        // Fallback builds a 64 by 64 model directly; the false and true flags match those used for
        // the wide and slim models in the loader path.
        if (wideModel == null) {
            wideModel = new class_591(class_591.method_32028(class_5605.field_27715, false).method_32111().method_32112(64, 64), false);
        }
        if (slimModel == null) {
            slimModel = new class_591(class_591.method_32028(class_5605.field_27715, true).method_32111().method_32112(64, 64), true);
        }
    }

    private static void prepareModel(class_591<?> model) {
        // The cached model may carry state from an earlier render or from other code, so every
        // flag and pose value the preview depends on is reset on each call.
        model.method_2805(true);
        model.field_3448 = false;
        model.field_3449 = false;
        model.field_3447 = 0;
        model.field_3400 = false;
        model.field_3396 = 0;
        model.field_3399 = class_572.class_573.field_3409;
        model.field_3395 = class_572.class_573.field_3409;
        // Twelve parts get field_3665 set to true.
        model.field_3398.field_3665 = true;
        model.field_3394.field_3665 = true;
        model.field_3391.field_3665 = true;
        model.field_3483.field_3665 = true;
        model.field_27433.field_3665 = true;
        model.field_3401.field_3665 = true;
        model.field_3484.field_3665 = true;
        model.field_3486.field_3665 = true;
        model.field_3397.field_3665 = true;
        model.field_3392.field_3665 = true;
        model.field_3482.field_3665 = true;
        model.field_3479.field_3665 = true;

        // For each of six pairs, three fields are zeroed on the first part and then method_17138
        // is called on the second with the first as argument; zeroing comes first so that call is
        // given the already-reset part.
        model.field_3398.field_3654 = 0;
        model.field_3398.field_3675 = 0;
        model.field_3398.field_3674 = 0;
        model.field_3394.method_17138(model.field_3398);

        model.field_3391.field_3654 = 0;
        model.field_3391.field_3675 = 0;
        model.field_3391.field_3674 = 0;
        model.field_3483.method_17138(model.field_3391);

        model.field_3401.field_3654 = 0;
        model.field_3401.field_3675 = 0;
        model.field_3401.field_3674 = 0;
        model.field_3486.method_17138(model.field_3401);

        model.field_27433.field_3654 = 0;
        model.field_27433.field_3675 = 0;
        model.field_27433.field_3674 = 0;
        model.field_3484.method_17138(model.field_27433);

        model.field_3392.field_3654 = 0;
        model.field_3392.field_3675 = 0;
        model.field_3392.field_3674 = 0;
        model.field_3479.method_17138(model.field_3392);

        model.field_3397.field_3654 = 0;
        model.field_3397.field_3675 = 0;
        model.field_3397.field_3674 = 0;
        model.field_3482.method_17138(model.field_3397);
    }
}
