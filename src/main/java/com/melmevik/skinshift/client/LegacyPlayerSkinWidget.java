/*
 * Widget that draws the skin from its supplier through its own LegacyPlayerPreviewRenderer on
 * every render call and lets the user turn it with the mouse. A left press inside the widget
 * starts a drag, drag events then change yaw and pitch, and a left release ends it. The rotation
 * is kept as instance state, so it persists between frames and across drags.
 */
package com.melmevik.skinshift.client;

import java.util.function.Supplier;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_6382;

public final class LegacyPlayerSkinWidget extends class_339 {
    /**
     * Degrees of rotation per unit of mouse movement.
     */
    private static final float ROTATION_SENSITIVITY = 2.5f;
    private static final float DEFAULT_ROTATION_X = 0f;
    private static final float DEFAULT_ROTATION_Y = -30f;
    private static final float ROTATION_X_LIMIT = 50f;

    private final Supplier<CompatSkinTextures> skinSupplier;
    private final LegacyPlayerPreviewRenderer renderer = new LegacyPlayerPreviewRenderer();
    private float rotationX = DEFAULT_ROTATION_X;
    private float rotationY = DEFAULT_ROTATION_Y;
    /**
     * Set only by a left press inside the widget and cleared by a left release; drag events do
     * nothing while it is false.
     */
    private boolean dragging;

    public LegacyPlayerSkinWidget(int width, int height, Supplier<CompatSkinTextures> skinSupplier) {
        super(0, 0, width, height, class_2561.method_43473());
        this.skinSupplier = skinSupplier;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // The supplier is queried on every render call, so a changed skin shows at once; a null
        // result draws nothing.
        renderer.render(context, method_46426(), method_46427(), field_22758, field_22759, skinSupplier.get(), rotationX, rotationY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25405(mouseX, mouseY)) {
            dragging = true;
            method_25365(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (dragging && button == 0) {
            // Example: deltaX 4 lowers rotationY by 10 degrees, with no bound on yaw; deltaY 4 at
            // pitch 45 passes 55 to method_15363 together with the -50 and 50 limits.
            rotationY -= (float) deltaX * ROTATION_SENSITIVITY;
            rotationX = class_3532.method_15363(rotationX + (float) deltaY * ROTATION_SENSITIVITY, -ROTATION_X_LIMIT, ROTATION_X_LIMIT);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }

    @Override
    public void method_25354(class_1144 soundManager) {
    }
}
