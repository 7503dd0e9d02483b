/*
 * Draws and drives a skin-picker screen: a panel with a searchable, filterable, scrollable list of
 * skins plus an "original" row, a 3D preview of the selected textures, model chips, and import and
 * folder buttons. init() computes every rectangle once on a virtual canvas, and the draw, hit-test
 * and mouse handlers all read those same fields, so they stay in step with each other. Mouse input
 * arrives in screen pixels and is divided by uiRenderScale, except for the preview widget, which
 * lives in screen pixels. Rendering, hit testing and scrolling share one row order: the optional
 * original row comes first, then filteredSkins(). Importing from a file goes through an
 * asynchronous SDL dialog whose callback hands the chosen path back to the client thread.
 */
package com.melmevik.skinshift.client;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.system.MemoryUtil.memGetAddress;
import static org.lwjgl.system.MemoryUtil.memUTF8;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.lwjgl.BufferUtils;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;

public final class SkinShiftScreen extends Screen {
    /**
     * Holds the screen that opened the pending native file dialog, or null when none is open; the
     * static callback finds its owner through this shared slot, and the slot keeps a second dialog
     * from opening.
     */
    private static final AtomicReference<SkinShiftScreen> ACTIVE_FILE_PICKER = new AtomicReference<>();
    /**
     * Kept in static fields so the native, NUL-terminated strings stay reachable as long as the
     * filter struct that points at them. They are declared before PNG_FILTERS because static
     * initialisers run in order and createPngFilters reads them.
     */
    private static final ByteBuffer PNG_FILTER_NAME = nativeString("PNG");
    private static final ByteBuffer PNG_FILTER_EXTENSION = nativeString("png");
    private static final SDL_DialogFileFilter.Buffer PNG_FILTERS = createPngFilters();

    /**
     * Copies the text as UTF-8 into a direct buffer with a trailing zero byte. For "png" that is 4
     * bytes, and flip() leaves position 0 and limit 4, so the whole string including the
     * terminator is visible.
     */
    private static ByteBuffer nativeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer result = BufferUtils.createByteBuffer(bytes.length + 1);
        result.put(bytes).put((byte) 0).flip();
        return result;
    }

    /**
     * Builds a one-element filter array so the dialog offers only files with the png extension,
     * labelled with PNG_FILTER_NAME.
     */
    private static SDL_DialogFileFilter.Buffer createPngFilters() {
        SDL_DialogFileFilter.Buffer filters = SDL_DialogFileFilter.create(1);
        filters.get(0).set(PNG_FILTER_NAME, PNG_FILTER_EXTENSION);
        return filters;
    }

    // May run off the client thread: the callback only copies the chosen path into a
    // Java String and hands the rest of the work to the client thread.
    private static final SDL_DialogFileCallback FILE_PICKER_CALLBACK = SDL_DialogFileCallback.create((userdata, filelist, filter) -> {
        // getAndSet(null) both claims the owner and frees the slot, so a later openFilePicker can
        // succeed; if no screen was registered the callback does nothing.
        SkinShiftScreen owner = ACTIVE_FILE_PICKER.getAndSet(null);
        if (owner == null) return;
        // A NULL list means the dialog failed. An empty list, whose first pointer is NULL, yields
        // no path and is later ignored without an error. Only the first entry is read because the
        // dialog is opened with multiple selection off.
        boolean failed = filelist == NULL;
        long nextFile = failed ? NULL : memGetAddress(filelist);
        String firstSelectedFile = nextFile == NULL ? null : memUTF8(nextFile);
        Minecraft client = Minecraft.getInstance();
        // The queued task runs on the client thread and first checks that the owner is still the
        // displayed screen, so a result that arrives after the user has left is dropped instead of
        // touching a screen that is no longer shown.
        client.execute(() -> {
            if (client.gui.screen() != owner) return;
            if (failed) {
                owner.errorMessage = Component.translatable("skinshift.error.file_picker").getString();
                return;
            }
            if (firstSelectedFile == null || firstSelectedFile.isBlank()) return;
            owner.importSelectedPng(firstSelectedFile);
        });
    });

    private static final int ORANGE = 0xFFFF8A24;
    private static final int PANEL = 0xF708080A;
    private static final int PANEL_BORDER = 0xFF424247;
    private static final int TEXT_MAIN = 0xFFF2F2F4;
    private static final int TEXT_MUTED = 0xFF9A9AA2;
    private static final int ERROR = 0xFFFF7777;

    // layout -----------------------------------------------------------------
    private static final double REFERENCE_GUI_SCALE = 3.0;
    /**
     * The layout constants below are in virtual pixels of the normalized canvas, not screen
     * pixels. SAFE_SCREEN_MARGIN is the total slack kept around the panel, so the canvas is never
     * smaller than 358 by 266.
     */
    private static final int SAFE_SCREEN_MARGIN = 14;
    private static final int PANEL_W = 344;
    private static final int PANEL_H = 252;
    private static final int OUTER_MARGIN = 12;
    private static final int HEADER_Y = 8;
    private static final int CONTENT_Y = 34;
    private static final int LIBRARY_W = 198;
    private static final int COLUMN_GAP = 12;
    private static final int SEARCH_H = 20;
    private static final int ROW_H = 32;
    private static final int SCROLLBAR_W = 5;
    private static final int BOTTOM_BUTTON_H = 20;
    private static final int IMPORT_W = 100;
    private static final int FOLDER_W = 96;
    private static final int SETTINGS_SIZE = 16;
    private static final int MODEL_H = 18;
    private static final int MODEL_GAP = 8;
    private static final int POPUP_W = 108;
    private static final int POPUP_ROW_H = 20;
    /**
     * Three 20-pixel rows plus a one-pixel border at top and bottom give 62; the click handlers
     * subtract the top border before dividing by the row height.
     */
    private static final int POPUP_H = POPUP_ROW_H * 3 + 2;
    private static final int FILTER_BUTTON_W = 62;
    private static final int FILTER_BUTTON_H = 18;
    private static final int FILTER_POPUP_W = 92;
    private static final int FILTER_POPUP_ROW_H = 20;
    /**
     * Two rows plus the same two border pixels give 42.
     */
    private static final int FILTER_POPUP_H = FILTER_POPUP_ROW_H * 2 + 2;
    private static final int ACTION_BUTTON_W = 16;
    private static final int ACTION_BUTTON_H = 16;
    private static final int ACTION_POPUP_ROW_H = 20;
    /**
     * Same 62-pixel shape as the import popup, with its own row-height constant used by the click
     * handler.
     */
    private static final int ACTION_POPUP_H = ACTION_POPUP_ROW_H * 3 + 2;
    /**
     * Scales applied to the name and model text in list rows; widths passed to trimScaled are
     * divided by these so the trimmed text still fits once it is drawn scaled.
     */
    private static final float LIST_NAME_SCALE = 0.85F;
    private static final float LIST_META_SCALE = 0.75F;

    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    private final SkinLibrary library = SkinLibrary.get();

    private EditBox searchField;
    private PlayerSkinWidget preview;
    /**
     * Set when the preview widget accepted a press; while it is true, drags and the release go
     * straight to the preview in screen coordinates.
     */
    private boolean previewDragging;
    /**
     * Factor from virtual canvas units to screen units, recomputed in setupNormalizedCanvas; every
     * conversion between the two multiplies or divides by it.
     */
    private float uiRenderScale = 1.0F;
    /**
     * Size of the virtual canvas, never below the panel size plus SAFE_SCREEN_MARGIN.
     */
    private int virtualWidth;
    private int virtualHeight;
    /**
     * All rectangles below are filled in by init() and setupModelGeometry() in virtual coordinates
     * and are read by drawing, hit testing and popup placement, so moving one in init() moves both
     * its drawing and its hit area.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    private int libraryX, libraryY, libraryWidth, libraryHeight;
    private int searchX, searchY, searchWidth;
    private int filterX, filterButtonY;
    private int listX, listY, listWidth, listHeight;
    private int scrollbarX;
    private int previewX, previewY, previewWidth, previewHeight;
    private int modelY;
    private int autoX, autoW, classicX, classicW, slimX, slimW;
    private int settingsX, settingsY, closeX, closeY;
    private int importX, importY, folderX;

    /**
     * Current search text, kept across init() calls so that when init() runs again the new EditBox
     * gets the same text back.
     */
    private String query = "";
    /**
     * Translated error text drawn under or above the panel; null or blank hides it.
     */
    private String errorMessage;
    private boolean importPopupOpen;
    private boolean filterPopupOpen;
    /**
     * Entry whose row menu is open, or null. Together with the two popup flags it forms the popup
     * state that hasOpenPopup() checks, and each code path that opens one popup clears the other
     * two.
     */
    private SkinEntry actionPopupEntry;
    /**
     * Top of the row that opened the action menu, used to place the menu beside it.
     */
    private int actionPopupRowY;
    private boolean favoritesOnly;
    /**
     * Index of the first logical row shown, where logical row 0 is the original row when that row
     * is included; setScrollRows keeps it within 0 to maxScrollRows().
     */
    private int scrollRows;
    private boolean scrollbarDragging;
    /**
     * Distance from the thumb top to the point where the thumb was grabbed, so dragging keeps that
     * point under the cursor.
     */
    private double scrollbarDragOffset;
    /**
     * Counts ticks since the last folder rescan in tick().
     */
    private int folderScanTicks;

    public SkinShiftScreen(Screen parent) {
        super(Component.translatable("skinshift.screen.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Rescan the skins folder so PNGs added or removed outside the game show up.
        library.refreshFromFolder();

        // Lay out on a fixed virtual canvas at GUI scale 3; screens too small for
        // the panel scale the whole canvas down. The model preview is scissored in
        // real screen pixels inside the preview area.
        setupNormalizedCanvas();
        // Because virtualWidth and virtualHeight are never below 358 and 266, these resolve to 344
        // by 252; the panel is then centred, and a larger canvas only moves panelX and panelY.
        panelWidth = min(PANEL_W, max(1, virtualWidth - SAFE_SCREEN_MARGIN));
        panelHeight = min(PANEL_H, max(1, virtualHeight - SAFE_SCREEN_MARGIN));
        panelX = (virtualWidth - panelWidth) / 2;
        panelY = (virtualHeight - panelHeight) / 2;

        int innerWidth = panelWidth - OUTER_MARGIN * 2;
        // The preview column takes about 34% of the inner width, held between 82 and 110, and the
        // library gets the rest after the gap, capped at LIBRARY_W and floored at 118. With the
        // 344-wide panel: inner width 320, preview target 108, library min(198, 200) = 198.
        int targetPreviewWidth = min(110, max(82, innerWidth * 34 / 100));
        libraryWidth = min(LIBRARY_W, innerWidth - COLUMN_GAP - targetPreviewWidth);
        libraryWidth = max(118, libraryWidth);
        libraryX = panelX + OUTER_MARGIN;
        libraryY = panelY + CONTENT_Y;

        // Close and settings are 16-pixel squares right-aligned in the header, settings 4 pixels
        // left of close. closeY centres them on the title text, which is drawn 3 pixels below
        // HEADER_Y; with a line height of 9 it comes to panelY + 6.
        closeX = panelX + panelWidth - OUTER_MARGIN - 16;
        settingsX = closeX - 16 - 4;
        closeY = panelY + HEADER_Y + 3 + (font.lineHeight - 1) / 2 - 8 - 1;
        settingsY = closeY;

        // Import and folder buttons, 8 pixels apart, are centred as one 204-pixel group: (344 -
        // 204) / 2 = 70 from the panel's left, never less than OUTER_MARGIN. They sit OUTER_MARGIN
        // above the panel's bottom, so importY = panelY + 220.
        int footerTotal = IMPORT_W + 8 + FOLDER_W;
        importX = panelX + max(OUTER_MARGIN, (panelWidth - footerTotal) / 2);
        importY = panelY + panelHeight - BOTTOM_BUTTON_H - OUTER_MARGIN;
        folderX = importX + IMPORT_W + 8;
        // The library runs down to 10 pixels above the buttons: 220 - 34 - 10 = 176, floored at
        // 72.
        libraryHeight = max(72, importY - libraryY - 10);

        searchX = libraryX;
        searchY = libraryY;
        searchWidth = libraryWidth;
        // The filter button sits inside the right end of the search box, and the list starts 4
        // pixels below the box. With a 176-high library the list is 152 high, which
        // visibleCapacity() turns into 4 whole rows of 32.
        filterX = searchX + searchWidth - FILTER_BUTTON_W;
        filterButtonY = searchY + 1;
        listX = libraryX;
        listY = searchY + SEARCH_H + 4;
        listWidth = libraryWidth;
        listHeight = max(ROW_H + 10, libraryY + libraryHeight - listY);
        // The scrollbar takes the rightmost SCROLLBAR_W pixels of the list; row content stops 3
        // pixels before it.
        scrollbarX = listX + listWidth - SCROLLBAR_W;

        // The EditBox draws no border of its own and is inset 8 pixels into the custom-drawn
        // search box; its width stops 12 pixels short of the filter button, floored at 72. Its
        // placeholder is drawn by drawSearchBox, so the built-in hint is emptied.
        searchField = new EditBox(font, searchX + 8, searchY + 6, max(72, filterX - searchX - 12), 14, Component.translatable("skinshift.search.narration"));
        searchField.setBordered(false);
        searchField.setHint(Component.empty());
        searchField.setMaxLength(64);
        searchField.setValue(query);
        // Each edit updates query and jumps back to the top, since the old offset may not exist in
        // the new result set. setValue(query) runs before this responder is attached, so restoring
        // the text does not reset the scroll position.
        searchField.setResponder(value -> {
            query = value == null ? "" : value;
            scrollRows = 0;
        });
        addRenderableWidget(searchField);

        // The preview fills the column right of the gap; with the numbers above it is 344 - 12 -
        // 222 = 110 wide. The model chips sit 10 pixels above the buttons (modelY = panelY + 192),
        // and the preview ends 7 pixels above them, 150 high.
        previewX = libraryX + libraryWidth + COLUMN_GAP;
        previewY = libraryY + 1;
        previewWidth = max(82, panelX + panelWidth - OUTER_MARGIN - previewX);
        modelY = importY - MODEL_H - 10;
        previewHeight = max(58, modelY - previewY - 7);

        // The widget gets its size in screen pixels (virtual size times uiRenderScale) and is not
        // added as a child, so this screen draws it and routes mouse events to it itself. It is
        // handed library::selectedTextures as its texture source.
        preview = new PlayerSkinWidget(
                Math.max(1, Math.round(previewWidth * uiRenderScale)),
                Math.max(1, Math.round(previewHeight * uiRenderScale)),
                Minecraft.getInstance().getEntityModels(),
                library::selectedTextures
        );
        // Positions the preview, then lays out the chips, which need previewX and previewWidth set
        // above, then pulls scrollRows back into range for the new list height.
        syncPreviewScreenGeometry();
        setupModelGeometry();
        clampScroll();
    }

    private void setupNormalizedCanvas() {
        Minecraft client = Minecraft.getInstance();
        // Render as if the GUI scale were REFERENCE_GUI_SCALE, whatever the user's
        // GUI-scale setting is.
        double currentGuiScale = Math.max(1, client.getWindow().getGuiScale());
        // Example: GUI scale 2 gives desiredScale 1.5, drawing the canvas at the size it would
        // have at scale 3. A GUI scale below 1 is treated as 1.
        double desiredScale = REFERENCE_GUI_SCALE / currentGuiScale;

        // Shrink further when the screen cannot fit the panel plus its margin.
        double fitX = width / (double) (PANEL_W + SAFE_SCREEN_MARGIN);
        // With a 480 by 270 scaled window: fitX = 480 / 358 ≈ 1.34 and fitY = 270 / 266 ≈ 1.015,
        // so the fit beats 1.5 and the canvas is drawn at about 1.015.
        double fitY = height / (double) (PANEL_H + SAFE_SCREEN_MARGIN);
        double fittedScale = min(desiredScale, min(fitX, fitY));
        // The 0.1 floor keeps every later division by uiRenderScale away from zero on tiny
        // windows.
        uiRenderScale = (float) Math.max(0.1, fittedScale);

        // Dividing the screen size by the scale gives the canvas size. The max() keeps it at least
        // panel plus margin when the 0.1 floor applies or floor() lands just under: in the example
        // 270 / 1.015 is 266, and a float result of 265.99 would still be held at 266.
        virtualWidth = max(PANEL_W + SAFE_SCREEN_MARGIN, (int) Math.floor(width / uiRenderScale));
        virtualHeight = max(PANEL_H + SAFE_SCREEN_MARGIN, (int) Math.floor(height / uiRenderScale));
    }

    private void setupModelGeometry() {
        // Each chip is its translated label plus 6 pixels. The three chips and two 8-pixel gaps
        // are centred under the preview and start at previewX when they are wider than it;
        // modelAt() tests the same x and width fields.
        autoW = font.width(Component.translatable("skinshift.model.auto")) + 6;
        classicW = font.width(Component.translatable("skinshift.model.classic")) + 6;
        slimW = font.width(Component.translatable("skinshift.model.slim")) + 6;
        int total = autoW + classicW + slimW + MODEL_GAP * 2;
        int start = previewX + max(0, (previewWidth - total) / 2);
        autoX = start;
        classicX = autoX + autoW + MODEL_GAP;
        slimX = classicX + classicW + MODEL_GAP;
    }

    private void syncPreviewScreenGeometry() {
        // Returns early when called before init() has created the widget.
        if (preview == null) return;
        // Converts the virtual preview rectangle to screen pixels with rounding, keeping width and
        // height at least 1. setRectangle takes width and height before x and y.
        int screenX = Math.round(previewX * uiRenderScale);
        int screenY = Math.round(previewY * uiRenderScale);
        int screenW = Math.max(1, Math.round(previewWidth * uiRenderScale));
        int screenH = Math.max(1, Math.round(previewHeight * uiRenderScale));
        preview.setRectangle(screenW, screenH, screenX, screenY);
    }

    private void renderPreviewNative(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        if (preview == null) return;
        // Re-syncs every frame so the widget always matches the current uiRenderScale, then clips
        // to its own rectangle so the 3D model cannot draw outside the preview area. Mouse
        // coordinates are passed unscaled because the widget lives in screen pixels.
        syncPreviewScreenGeometry();
        int x1 = preview.getX();
        int y1 = preview.getY();
        int x2 = x1 + preview.getWidth();
        int y2 = y1 + preview.getHeight();
        context.enableScissor(x1, y1, x2, y2);
        preview.extractRenderState(context, mouseX, mouseY, delta);
        context.disableScissor();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The background is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The backdrop is drawn at full screen size before any scaling.
        SkinShiftBackground.draw(context, width, height);

        // Drawing and hit tests work in virtual units, so the cursor is converted once and passed
        // to every draw call and to super, whose children, such as the EditBox, were placed in
        // virtual units.
        int virtualMouseX = toVirtual(mouseX);
        int virtualMouseY = toVirtual(mouseY);
        context.pose().pushMatrix();
        context.pose().scale(uiRenderScale, uiRenderScale);
        drawMainPanel(context);
        drawHeader(context, virtualMouseX, virtualMouseY);
        drawLibrary(context, virtualMouseX, virtualMouseY);
        drawModelControls(context, virtualMouseX, virtualMouseY);
        drawBottomButtons(context, virtualMouseX, virtualMouseY);
        super.extractRenderState(context, virtualMouseX, virtualMouseY, delta);
        context.pose().popMatrix();

        // The 3D skin preview stays in real GUI pixels because the scissor works in
        // screen coordinates.
        renderPreviewNative(context, mouseX, mouseY, delta);

        // A second scaled pass after the preview keeps the error text, the open popup and the
        // tooltips on top of the 3D model.
        context.pose().pushMatrix();
        context.pose().scale(uiRenderScale, uiRenderScale);
        if (errorMessage != null && !errorMessage.isBlank()) {
            // The error is trimmed to the panel's inner width and centred 6 pixels below the
            // panel. If that would run off the canvas, it moves above the panel, but no higher
            // than y = 2.
            Component error = trim(Component.literal(errorMessage), panelWidth - OUTER_MARGIN * 2);
            int errorX = panelX + (panelWidth - font.width(error)) / 2;
            int errorY = panelY + panelHeight + 6;
            if (errorY + font.lineHeight > virtualHeight - 2) {
                errorY = max(2, panelY - font.lineHeight - 6);
            }
            context.text(font, error, errorX, errorY, ERROR, false);
        }

        // At most one popup is drawn, in the same precedence mouseClicked uses when deciding which
        // popup takes a click.
        if (filterPopupOpen) {
            renderFilterPopup(context, virtualMouseX, virtualMouseY);
        } else if (importPopupOpen) {
            renderImportPopup(context, virtualMouseX, virtualMouseY);
        } else if (actionPopupEntry != null) {
            renderActionPopup(context, virtualMouseX, virtualMouseY);
        }

        renderTooltipsVirtual(context, virtualMouseX, virtualMouseY);
        context.pose().popMatrix();
    }

    private void drawMainPanel(GuiGraphicsExtractor context) {
        // Three fills: an offset shadow, a full-size border colour, then the body inset by one
        // pixel, so one pixel of border shows on each side.
        context.fill(panelX + 3, panelY + 3, panelX + panelWidth + 3, panelY + panelHeight + 3, 0x4D000000);
        context.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL_BORDER);
        context.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, PANEL);
    }

    private void drawHeader(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int titleY = panelY + HEADER_Y;
        int titleX = panelX + (panelWidth - font.width(title)) / 2;
        context.text(font, title, titleX, titleY + 3, TEXT_MAIN, false);

        // Hover state comes from the virtual cursor and the same rectangles that mouseClicked and
        // renderTooltipsVirtual test.
        boolean settingsHover = isInside(mouseX, mouseY, settingsX, settingsY, SETTINGS_SIZE, SETTINGS_SIZE);
        if (settingsHover) context.fill(settingsX, settingsY, settingsX + SETTINGS_SIZE, settingsY + SETTINGS_SIZE, 0xB51B1B1E);
        drawEllipsis(context, settingsX, settingsY, SETTINGS_SIZE, SETTINGS_SIZE, settingsHover ? 0xFFFFFFFF : TEXT_MUTED);

        boolean closeHover = isInside(mouseX, mouseY, closeX, closeY, 16, 16);
        if (closeHover) context.fill(closeX, closeY, closeX + 16, closeY + 16, 0xB5271718);
        drawCloseX(context, closeX, closeY, 16, 16, closeHover ? ERROR : TEXT_MUTED);
    }

    private void drawLibrary(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        drawSearchBox(context, mouseX, mouseY);
        // A one-pixel divider sits in the middle of the column gap and runs from the top of the
        // library to the bottom of the model chips.
        int dividerX = libraryX + libraryWidth + COLUMN_GAP / 2;
        context.fill(dividerX, libraryY, dividerX + 1, modelY + MODEL_H, 0x4A38383D);
        renderSkinList(context, mouseX, mouseY);
    }

    private void drawSearchBox(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Background and underline depend on focus first, then hover; the underline is ORANGE only
        // while the field is focused.
        boolean focused = searchField != null && searchField.isFocused();
        boolean hover = isInside(mouseX, mouseY, searchX, searchY, searchWidth, SEARCH_H);
        boolean filterHover = isInside(mouseX, mouseY, filterX, filterButtonY, FILTER_BUTTON_W, FILTER_BUTTON_H);
        context.fill(searchX, searchY, searchX + searchWidth, searchY + SEARCH_H, focused ? 0xD017171A : hover ? 0xB9131316 : 0x9B101012);
        context.fill(searchX, searchY + SEARCH_H - 1, searchX + searchWidth, searchY + SEARCH_H, focused ? ORANGE : 0xFF303035);
        // This placeholder replaces the emptied EditBox hint and shows only while the field is
        // empty and unfocused, at the same inset as the EditBox text.
        if (searchField != null && searchField.getValue().isEmpty() && !focused) {
            context.text(font, Component.translatable("skinshift.search.placeholder"), searchX + 8, searchY + 6, TEXT_MUTED, false);
        }

        // A thin separator marks the filter button's left edge; the hover fill starts one pixel
        // right of it so the separator stays visible.
        context.fill(filterX, searchY + 3, filterX + 1, searchY + SEARCH_H - 3, 0x553A3A3F);
        if (filterHover || filterPopupOpen) context.fill(filterX + 1, filterButtonY, filterX + FILTER_BUTTON_W, filterButtonY + FILTER_BUTTON_H, 0xB51B1B1E);
        Component filterLabel = Component.translatable(favoritesOnly ? "skinshift.filter.favorites" : "skinshift.filter.all");
        // The label is centred in the button width minus the separator pixel, and vertically on
        // the full search-box height. Its colour is ORANGE while the favourites filter is on,
        // whatever the hover state.
        int filterTextX = filterX + 1 + Math.round((FILTER_BUTTON_W - 1 - font.width(filterLabel)) / 2.0F);
        int filterTextY = searchY + Math.round((SEARCH_H - font.lineHeight) / 2.0F);
        int filterColor = favoritesOnly ? ORANGE : filterHover || filterPopupOpen ? 0xFFFFFFFF : TEXT_MUTED;
        context.text(font, filterLabel, filterTextX, filterTextY, filterColor, false);
    }

    private void drawModelControls(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        drawModelChip(context, mouseX, mouseY, autoX, autoW, SkinModel.AUTO, Component.translatable("skinshift.model.auto"));
        drawModelChip(context, mouseX, mouseY, classicX, classicW, SkinModel.CLASSIC, Component.translatable("skinshift.model.classic"));
        drawModelChip(context, mouseX, mouseY, slimX, slimW, SkinModel.SLIM, Component.translatable("skinshift.model.slim"));
    }

    private void drawModelChip(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int w, SkinModel model, Component label) {
        // The selected chip gets a 2-pixel ORANGE underline and a hovered one a 1-pixel grey
        // underline, both inset 2 pixels from the chip's ends; selection wins over hover.
        boolean selected = library.selectedModel() == model;
        boolean hover = isInside(mouseX, mouseY, x, modelY, w, MODEL_H);
        if (selected) context.fill(x + 2, modelY + MODEL_H - 2, x + w - 2, modelY + MODEL_H, ORANGE);
        else if (hover) context.fill(x + 2, modelY + MODEL_H - 1, x + w - 2, modelY + MODEL_H, 0xFF66666C);
        int color = selected ? 0xFFFFFFFF : hover ? 0xFFE6E6E8 : TEXT_MUTED;
        int tx = x + (w - font.width(label)) / 2;
        context.text(font, label, tx, modelY + 3, color, false);
    }

    private void drawBottomButtons(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Labels are trimmed to the button width minus 14 so long translations end in ... instead
        // of overflowing. The import button keeps its active style while its popup is open; the
        // folder button has no active state.
        boolean importHover = isInside(mouseX, mouseY, importX, importY, IMPORT_W, BOTTOM_BUTTON_H);
        drawSoftButton(context, importX, importY, IMPORT_W, BOTTOM_BUTTON_H, importHover, importPopupOpen);
        Component importLabel = trim(Component.translatable("skinshift.import"), IMPORT_W - 14);
        int importTextX = importX + (IMPORT_W - font.width(importLabel)) / 2;
        int buttonTextY = importY + (BOTTOM_BUTTON_H - font.lineHeight) / 2;
        context.text(font, importLabel, importTextX, buttonTextY, importHover || importPopupOpen ? 0xFFFFFFFF : TEXT_MAIN, false);

        boolean folderHover = isInside(mouseX, mouseY, folderX, importY, FOLDER_W, BOTTOM_BUTTON_H);
        drawSoftButton(context, folderX, importY, FOLDER_W, BOTTOM_BUTTON_H, folderHover, false);
        Component folderLabel = trim(Component.translatable("skinshift.folder"), FOLDER_W - 14);
        int folderTextX = folderX + (FOLDER_W - font.width(folderLabel)) / 2;
        context.text(font, folderLabel, folderTextX, buttonTextY, folderHover ? 0xFFFFFFFF : TEXT_MUTED, false);
    }

    private void drawSoftButton(GuiGraphicsExtractor context, int x, int y, int w, int h, boolean hover, boolean active) {
        // Both the fill and the one-pixel bottom line pick active first, then hover, then idle.
        int fill = active ? 0xD1211915 : hover ? 0xD21B1B1E : 0xA9121214;
        context.fill(x, y, x + w, y + h, fill);
        context.fill(x, y + h - 1, x + w, y + h, active ? ORANGE : hover ? 0xFF4E4E54 : 0xFF2D2D31);
    }

    @Override
    public void tick() {
        super.tick();

        // Rescans only on every 40th tick; the counter restarts after each scan.
        folderScanTicks++;
        if (folderScanTicks < 40) return;
        folderScanTicks = 0;
        library.refreshFromFolder();

        // The menu's entry is matched by file against the fresh list, so a skin removed from the
        // folder closes its open menu instead of leaving actions pointing at a missing file.
        if (actionPopupEntry != null) {
            boolean stillExists = library.skins().stream().anyMatch(entry -> entry.file().equals(actionPopupEntry.file()));
            if (!stillExists) actionPopupEntry = null;
        }
        // The rescan can shrink the list, so the scroll offset is pulled back into range.
        clampScroll();
    }

    private void renderSkinList(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Rows use the same order as rowHit and filteredRowCount: an optional original row at
        // logical index 0, then the filtered entries shifted down by one.
        List<SkinEntry> filtered = filteredSkins();
        boolean includeOriginal = includeOriginalInCurrentFilter();
        int capacity = visibleCapacity();
        int totalRows = filtered.size() + (includeOriginal ? 1 : 0);
        int maxScroll = max(0, totalRows - capacity);
        // Clamped again here because the query or filter may have changed since the last clamp, so
        // rendering never reads past the list.
        scrollRows = max(0, min(scrollRows, maxScroll));
        int contentRight = scrollbarX - 3;
        // Example: 10 rows, capacity 4 and scrollRows 7 clamp to 6 and render logical rows 6 to 9;
        // with the original row included, logical row 7 maps to filtered entry 6.
        int renderedRows = min(capacity, max(0, totalRows - scrollRows));
        for (int slot = 0; slot < renderedRows; slot++) {
            int logicalIndex = scrollRows + slot;
            int y = listY + slot * ROW_H;
            boolean original = includeOriginal && logicalIndex == 0;
            int entryIndex = logicalIndex - (includeOriginal ? 1 : 0);
            SkinEntry entry = original ? null : filtered.get(entryIndex);
            boolean selected = original ? library.isOriginalActive() : library.isActive(entry);
            boolean menuOpenForEntry = entry != null && actionPopupEntry != null && actionPopupEntry.file().equals(entry.file());
            // Row hover is off while a popup is open, and the hover area is ROW_H - 1 high,
            // leaving the last pixel of each row as a gap, as rowHit does.
            boolean hover = !hasOpenPopup() && isInside(mouseX, mouseY, listX, y, contentRight - listX, ROW_H - 1);

            int selectionAccent = original ? ORANGE : 0xFFD17630;
            // A selected row gets a tinted fill and a one-pixel frame, ORANGE for the original row
            // and a darker accent for others. Otherwise, hover or an open menu on this row gives a
            // lighter fill with only top and bottom lines.
            if (selected) {
                context.fill(listX, y, contentRight, y + ROW_H - 1, hover ? 0xB32A1F18 : 0x8A1E1713);
                context.fill(listX, y, contentRight, y + 1, selectionAccent);
                context.fill(listX, y + ROW_H - 2, contentRight, y + ROW_H - 1, selectionAccent);
                context.fill(listX, y, listX + 1, y + ROW_H - 1, selectionAccent);
                context.fill(contentRight - 1, y, contentRight, y + ROW_H - 1, selectionAccent);
            } else if (hover || menuOpenForEntry) {
                context.fill(listX, y, contentRight, y + ROW_H - 1, 0xA5231D19);
                context.fill(listX, y, contentRight, y + 1, 0x995E3A23);
                context.fill(listX, y + ROW_H - 2, contentRight, y + ROW_H - 1, 0x995E3A23);
            }

            PlayerSkin textures = original ? library.originalTextures() : library.texturesFor(entry);
            // The face is drawn 22 pixels square, 7 in from the left; text starts at listX + 39,
            // clear of it.
            PlayerFaceExtractor.extractRenderState(context, textures, listX + 7, y + 5, 22);

            int textX = listX + 39;
            // The ... button shows on hover, on the selected row and on the row whose menu is
            // open, and never on the original row. Text width shrinks by the room it and the
            // favourite marker take: 16 + 18 with both, 16 + 8 with the button only, 12 with only
            // the marker, 4 otherwise, never leaving less than 20.
            boolean showActions = !original && (hover || selected || menuOpenForEntry);
            boolean favorite = !original && entry.favorite();
            int actionReserve = showActions ? ACTION_BUTTON_W + (favorite ? 18 : 8) : (favorite ? 12 : 4);
            int maxTextWidth = max(20, contentRight - textX - actionReserve);
            Component name = original ? Component.translatable("skinshift.original") : Component.literal(entry.name());
            Component modelLabel = modelLabelFor(original, entry);
            // Trimming goes through trimScaled because the text is drawn shrunk; the name sits 7
            // pixels below the row top and the model label 18.
            Component trimmedName = trimScaled(name, maxTextWidth, LIST_NAME_SCALE);
            Component trimmedMeta = trimScaled(modelLabel, maxTextWidth, LIST_META_SCALE);
            drawScaledText(context, trimmedName, textX, y + 7, LIST_NAME_SCALE, selected ? 0xFFFFFFFF : TEXT_MAIN);
            drawScaledText(context, trimmedMeta, textX, y + 18, LIST_META_SCALE, selected ? 0xFFD5D5D8 : TEXT_MUTED);

            if (!original) {
                // On favourite rows the button moves 10 pixels further left, leaving room for the
                // marker drawn 8 pixels inside contentRight.
                ActionButton action = actionButtonLayout(y, entry.favorite());
                if (showActions) {
                    // The button's own hover is also off while a popup is open. Its fill is inset
                    // 2 pixels, and the grey underline appears only under the cursor, not for an
                    // open menu.
                    boolean actionHover = !hasOpenPopup() && isInside(mouseX, mouseY, action.x, action.y, action.w, action.h);
                    if (actionHover || menuOpenForEntry) {
                        int actionFill = actionHover ? 0xB5232327 : 0xA7201C19;
                        int hoverInset = 2;
                        context.fill(action.x + hoverInset, action.y + hoverInset, action.x + action.w - hoverInset, action.y + action.h - hoverInset, actionFill);
                        if (actionHover) {
                            context.fill(action.x + hoverInset, action.y + action.h - hoverInset - 1, action.x + action.w - hoverInset, action.y + action.h - hoverInset, 0x884A4A50);
                        }
                    }
                    int dotsColor = actionHover || menuOpenForEntry ? 0xFFFFFFFF : selected ? 0xFFD8D8DC : TEXT_MUTED;
                    drawEllipsis(context, action.x, action.y, action.w, action.h, dotsColor);
                }
                if (entry.favorite()) drawFavoriteMarker(context, contentRight - 8, y + 16);
            }
        }
        // Passes the counts computed above so the thumb matches the rows just drawn.
        drawScrollbar(context, mouseX, mouseY, totalRows, capacity);
    }

    private void drawScrollbar(GuiGraphicsExtractor context, int mouseX, int mouseY, int totalRows, int capacity) {
        // Nothing is drawn when every row fits. The track is a 1-pixel line and the thumb 3 pixels
        // wide, both inside the 5-pixel scrollbar column.
        ScrollbarMetrics metrics = scrollbarMetrics(totalRows, capacity);
        if (totalRows <= capacity) return;
        boolean hover = isInside(mouseX, mouseY, scrollbarX, listY, SCROLLBAR_W, listHeight);
        context.fill(scrollbarX + 2, listY, scrollbarX + SCROLLBAR_W - 2, listY + listHeight, 0x55343439);
        int thumb = scrollbarDragging ? 0xFFB7B7BD : hover ? 0xFF929299 : 0xFF6C6C73;
        context.fill(scrollbarX + 1, metrics.thumbY, scrollbarX + SCROLLBAR_W - 1, metrics.thumbY + metrics.thumbHeight, thumb);
    }

    /**
     * The thumb moves within the list inset 2 pixels at top and bottom. When all rows fit,
     * maxScroll and travel are 0, which the drag code reads as nothing to scroll.
     */
    private ScrollbarMetrics scrollbarMetrics(int totalRows, int capacity) {
        int innerTop = listY + 2;
        int innerHeight = max(1, listHeight - 4);
        if (totalRows <= capacity || totalRows <= 0) return new ScrollbarMetrics(innerTop, innerHeight, 0, 0);

        // Thumb height is proportional to the visible share, at least 12, and its top moves
        // linearly from innerTop to innerTop + travel as scrollRows goes from 0 to maxScroll.
        // Example: a 152-high list gives innerHeight 148; 10 rows at capacity 4 give a 59-pixel
        // thumb, maxScroll 6 and travel 89, so at scrollRows 3 the thumb top is innerTop + 44.
        int thumbHeight = max(12, innerHeight * capacity / totalRows);
        int maxScroll = totalRows - capacity;
        int travel = Math.max(1, innerHeight - thumbHeight);
        int thumbY = innerTop + travel * scrollRows / maxScroll;
        return new ScrollbarMetrics(thumbY, thumbHeight, maxScroll, travel);
    }

    private void drawEllipsis(GuiGraphicsExtractor context, int x, int y, int w, int h, int color) {
        // Three 1-pixel dots with 1-pixel gaps make a mark 5 pixels wide, centred in the given box
        // with rounding.
        int dotSize = 1;
        int gap = 1;
        int totalWidth = dotSize * 3 + gap * 2;
        int startX = x + Math.round((w - totalWidth) / 2.0F);
        int dotY = y + Math.round((h - dotSize) / 2.0F);
        for (int i = 0; i < 3; i++) {
            int dotX = startX + i * (dotSize + gap);
            context.fill(dotX, dotY, dotX + dotSize, dotY + dotSize, color);
        }
    }

    private void drawCloseX(GuiGraphicsExtractor context, int x, int y, int w, int h, int color) {
        // Draws both diagonals of a 6 by 6 square, one pixel per step, centred in the box.
        int size = 6;
        int startX = x + (w - size) / 2;
        int startY = y + (h - size) / 2;
        for (int i = 0; i < size; i++) {
            context.fill(startX + i, startY + i, startX + i + 1, startY + i + 1, color);
            context.fill(startX + size - 1 - i, startY + i, startX + size - i, startY + i + 1, color);
        }
    }

    private void drawFavoriteMarker(GuiGraphicsExtractor context, int centerX, int centerY) {
        // Three fills stack into a small diamond, 4 pixels wide, centred on the given point.
        context.fill(centerX - 1, centerY - 2, centerX + 1, centerY - 1, ORANGE);
        context.fill(centerX - 2, centerY - 1, centerX + 2, centerY + 1, ORANGE);
        context.fill(centerX - 1, centerY + 1, centerX + 1, centerY + 2, ORANGE);
    }

    private Component modelLabelFor(boolean original, SkinEntry entry) {
        // The original row shows slim when its configured model is SLIM, or when it is AUTO and
        // the original textures report the slim model; CLASSIC always shows classic. Custom rows
        // use the entry's effectiveSlim(), and a null entry counts as classic.
        boolean slim;
        if (original) {
            SkinModel configured = library.originalModel();
            slim = configured == SkinModel.SLIM || (configured == SkinModel.AUTO && library.originalTextures().model() == PlayerModelType.SLIM);
        } else {
            slim = entry != null && entry.effectiveSlim();
        }
        return Component.translatable(slim ? "skinshift.model.slim" : "skinshift.model.classic");
    }

    private Component trimScaled(Component text, int width, float scale) {
        // Converts the on-screen budget into unscaled font pixels before trimming: 100 pixels at
        // scale 0.85 allows floor(117.6) = 117 unscaled, about 99.5 once drawn.
        int unscaledWidth = Math.max(1, (int) Math.floor(width / scale));
        return trim(text, unscaledWidth);
    }

    private void drawScaledText(GuiGraphicsExtractor context, Component text, int x, int y, float scale, int color) {
        // Translating before scaling puts the text's origin at (x, y) and shrinks only the glyphs;
        // scaling first would also scale the position.
        context.pose().pushMatrix();
        context.pose().translate(x, y);
        context.pose().scale(scale, scale);
        context.text(font, text, 0, 0, color, false);
        context.pose().popMatrix();
    }

    private ActionButton actionButtonLayout(int rowY, boolean favorite) {
        // Builds the ... button box from the row top alone, so drawing and clicking share one
        // rectangle; it is centred vertically, 8 pixels below the row top.
        int rightPadding = favorite ? 14 : 4;
        int x = scrollbarX - ACTION_BUTTON_W - rightPadding - 2;
        int y = rowY + Math.round((ROW_H - ACTION_BUTTON_H) / 2.0F);
        return new ActionButton(x, y, ACTION_BUTTON_W, ACTION_BUTTON_H);
    }

    private void renderTooltipsVirtual(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // No tooltips while a popup is open. At most one is drawn, checked in the order close,
        // settings, filter; the header tooltips prefer to sit above their button and the filter
        // tooltip below.
        if (hasOpenPopup()) return;
        if (isInside(mouseX, mouseY, closeX, closeY, 16, 16)) {
            drawCenteredTooltip(context, Component.translatable("skinshift.close"), closeX, closeY, 16, 16, false);
            return;
        }
        if (isInside(mouseX, mouseY, settingsX, settingsY, SETTINGS_SIZE, SETTINGS_SIZE)) {
            drawCenteredTooltip(context, Component.translatable("skinshift.settings.tooltip"), settingsX, settingsY, SETTINGS_SIZE, SETTINGS_SIZE, false);
            return;
        }
        if (isInside(mouseX, mouseY, filterX, filterButtonY, FILTER_BUTTON_W, FILTER_BUTTON_H)) {
            drawCenteredTooltip(context, Component.translatable("skinshift.filter.tooltip"), filterX, filterButtonY, FILTER_BUTTON_W, FILTER_BUTTON_H, true);
        }
    }

    private void drawCenteredTooltip(GuiGraphicsExtractor context, Component label, int anchorX, int anchorY, int anchorW, int anchorH, boolean preferBelow) {
        int paddingX = 7;
        int paddingY = 3;
        int tooltipW = font.width(label) + paddingX * 2;
        int tooltipH = font.lineHeight + paddingY * 2;
        float centerX = anchorX + anchorW / 2.0F;
        // The box is centred on the anchor, then clamped to stay 2 pixels inside the canvas
        // horizontally. Vertically it goes 5 pixels above or below the anchor as preferred,
        // flipping sides only when the preferred side would leave the canvas.
        int x = Math.round(centerX - tooltipW / 2.0F);
        x = max(2, min(x, virtualWidth - tooltipW - 2));
        int gap = 5;
        int aboveY = anchorY - tooltipH - gap;
        int belowY = anchorY + anchorH + gap;
        int y = preferBelow ? belowY : aboveY;
        if (preferBelow && y + tooltipH > virtualHeight - 2) y = max(2, aboveY);
        if (!preferBelow && y < 2) y = min(virtualHeight - tooltipH - 2, belowY);

        context.fill(x + 1, y + 1, x + tooltipW + 1, y + tooltipH + 1, 0x70000000);
        context.fill(x, y, x + tooltipW, y + tooltipH, 0xFF3B3B40);
        context.fill(x + 1, y + 1, x + tooltipW - 1, y + tooltipH - 1, 0xF5101012);
        int textX = x + Math.round((tooltipW - font.width(label)) / 2.0F);
        int textY = y + Math.round((tooltipH - font.lineHeight) / 2.0F);
        context.text(font, label, textX, textY, TEXT_MAIN, false);
    }

    private void renderFilterPopup(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // The popup is right-aligned with the search box and opens 3 pixels below it;
        // handleFilterPopupClick uses the same filterPopupX and filterPopupY.
        int x = filterPopupX();
        int y = filterPopupY();
        context.fill(x + 2, y + 2, x + FILTER_POPUP_W + 2, y + FILTER_POPUP_H + 2, 0x60000000);
        context.fill(x, y, x + FILTER_POPUP_W, y + FILTER_POPUP_H, 0xFF3B3B40);
        context.fill(x + 1, y + 1, x + FILTER_POPUP_W - 1, y + FILTER_POPUP_H - 1, 0xFD101012);

        Component[] labels = {
                Component.translatable("skinshift.filter.all"),
                Component.translatable("skinshift.filter.favorites")
        };
        for (int i = 0; i < labels.length; i++) {
            int rowY = y + 1 + i * FILTER_POPUP_ROW_H;
            // Only the favourites row turns ORANGE when active; the active All row looks like any
            // other row unless hovered.
            boolean active = (i == 0 && !favoritesOnly) || (i == 1 && favoritesOnly);
            boolean hover = isInside(mouseX, mouseY, x + 1, rowY, FILTER_POPUP_W - 2, FILTER_POPUP_ROW_H);
            if (hover) {
                context.fill(x + 1, rowY, x + FILTER_POPUP_W - 1, rowY + FILTER_POPUP_ROW_H, 0xDA1D1D20);
            }
            Component label = trim(labels[i], FILTER_POPUP_W - 18);
            int textX = x + Math.round((FILTER_POPUP_W - font.width(label)) / 2.0F);
            int textY = rowY + Math.round((FILTER_POPUP_ROW_H - font.lineHeight) / 2.0F);
            int color = active && i == 1 ? ORANGE : hover ? 0xFFFFFFFF : TEXT_MUTED;
            context.text(font, label, textX, textY, color, false);
        }
    }

    private int filterPopupX() { return searchX + searchWidth - FILTER_POPUP_W; }
    private int filterPopupY() { return searchY + SEARCH_H + 3; }

    private boolean handleFilterPopupClick(double mouseX, double mouseY) {
        int x = filterPopupX();
        int y = filterPopupY();
        // Returns false only for clicks outside the popup, which mouseClicked then treats as
        // outside clicks; clicks on the border pixels are swallowed without a choice.
        if (!isInside(mouseX, mouseY, x, y, FILTER_POPUP_W, FILTER_POPUP_H)) return false;
        // Subtracting the top border maps y + 1 to row 0: relativeY 0 to 19 is All, 20 to 39 is
        // Favourites, and the bottom border at 40 gives option 2, which is ignored.
        int relativeY = (int) mouseY - y - 1;
        if (relativeY < 0) return true;
        int option = relativeY / FILTER_POPUP_ROW_H;
        if (option < 0 || option > 1) return true;
        // Changing the filter returns to the top of the list and closes the popup.
        favoritesOnly = option == 1;
        scrollRows = 0;
        filterPopupOpen = false;
        clampScroll();
        return true;
    }

    private void renderImportPopup(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Placed 4 pixels left of the import button and 5 pixels above it, so the three-row popup
        // opens upward from the footer.
        int x = popupX();
        int y = popupY();
        context.fill(x + 2, y + 2, x + POPUP_W + 2, y + POPUP_H + 2, 0x60000000);
        context.fill(x, y, x + POPUP_W, y + POPUP_H, 0xFF3B3B40);
        context.fill(x + 1, y + 1, x + POPUP_W - 1, y + POPUP_H - 1, 0xFD101012);

        Component[] options = {
                Component.translatable("skinshift.import.file"),
                Component.translatable("skinshift.import.url"),
                Component.translatable("skinshift.import.player")
        };
        for (int i = 0; i < options.length; i++) {
            int rowY = y + 1 + i * POPUP_ROW_H;
            boolean hover = isInside(mouseX, mouseY, x + 1, rowY, POPUP_W - 2, POPUP_ROW_H);
            if (hover) context.fill(x + 1, rowY, x + POPUP_W - 1, rowY + POPUP_ROW_H, 0xDA1D1D20);
            Component label = trim(options[i], POPUP_W - 16);
            int textX = x + Math.round((POPUP_W - font.width(label)) / 2.0F);
            int textY = rowY + Math.round((POPUP_ROW_H - font.lineHeight) / 2.0F);
            context.text(font, label, textX, textY, hover ? ORANGE : TEXT_MAIN, false);
        }
    }

    private int popupX() { return importX - 4; }
    private int popupY() { return importY - POPUP_H - 5; }

    private boolean handleImportPopupClick(double mouseX, double mouseY) {
        int x = popupX();
        int y = popupY();
        if (!isInside(mouseX, mouseY, x, y, POPUP_W, POPUP_H)) return false;
        int relativeY = (int) mouseY - y - 1;
        if (relativeY < 0) return true;
        int option = relativeY / POPUP_ROW_H;
        if (option < 0 || option > 2) return true;
        // The popup closes and any earlier error is cleared before acting, so a new failure from
        // the chosen import replaces the old message. Option 0 starts the native file dialog;
        // options 1 and 2 open the input screen in URL or player mode, passing this screen in both
        // constructor slots.
        importPopupOpen = false;
        errorMessage = null;
        if (option == 0) openFilePicker();
        else if (option == 1) {
            Minecraft.getInstance().gui.setScreen(new SkinShiftImportInputScreen(this, this, SkinShiftImportInputScreen.Mode.URL));
        } else {
            Minecraft.getInstance().gui.setScreen(new SkinShiftImportInputScreen(this, this, SkinShiftImportInputScreen.Mode.PLAYER));
        }
        return true;
    }

    private void renderActionPopup(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        if (actionPopupEntry == null) return;
        int popupW = actionPopupWidth();
        int x = actionPopupX();
        int y = actionPopupY();
        context.fill(x + 2, y + 2, x + popupW + 2, y + ACTION_POPUP_H + 2, 0x60000000);
        context.fill(x, y, x + popupW, y + ACTION_POPUP_H, 0xFF3B3B40);
        context.fill(x + 1, y + 1, x + popupW - 1, y + ACTION_POPUP_H - 1, 0xFD101012);

        // The first option's text follows the entry's current favourite state; the hover colours
        // are indexed in the same order as the options.
        Component[] options = {
                Component.translatable(actionPopupEntry.favorite() ? "skinshift.unfavorite" : "skinshift.favorite"),
                Component.translatable("skinshift.rename"),
                Component.translatable("skinshift.delete")
        };
        int[] hoverColors = {ORANGE, 0xFF7EA9FF, ERROR};
        for (int i = 0; i < options.length; i++) {
            int rowY = y + 1 + i * POPUP_ROW_H;
            boolean hover = isInside(mouseX, mouseY, x + 1, rowY, popupW - 2, POPUP_ROW_H);
            if (hover) context.fill(x + 1, rowY, x + popupW - 1, rowY + POPUP_ROW_H, 0xDA1D1D20);
            Component label = trim(options[i], popupW - 18);
            int textX = x + Math.round((popupW - font.width(label)) / 2.0F);
            int textY = rowY + Math.round((POPUP_ROW_H - font.lineHeight) / 2.0F);
            context.text(font, label, textX, textY, hover ? hoverColors[i] : TEXT_MAIN, false);
        }
    }

    private int actionPopupWidth() {
        int widest = 0;
        // Measures both favourite labels, not only the one shown, so the popup keeps one width
        // when the entry's state flips. The result is widest + 20, at least POPUP_W + 4 = 112 and
        // at most 138; longer labels are trimmed when drawn.
        Component[] labels = {
                Component.translatable("skinshift.favorite"),
                Component.translatable("skinshift.unfavorite"),
                Component.translatable("skinshift.rename"),
                Component.translatable("skinshift.delete")
        };
        for (Component label : labels) widest = Math.max(widest, font.width(label));
        return Math.min(138, Math.max(POPUP_W + 4, widest + 20));
    }

    private int actionPopupX() {
        int popupW = actionPopupWidth();
        // Right-aligned 4 pixels left of the scrollbar, but never starting left of the list.
        return Math.max(listX, scrollbarX - popupW - 4);
    }

    private int actionPopupY() {
        // Starts at the top of the row that opened it and is clamped so the popup stays within the
        // list; when the list is shorter than the popup it sits at the list top.
        int minY = listY;
        int maxY = Math.max(minY, listY + listHeight - ACTION_POPUP_H);
        return Math.max(minY, Math.min(actionPopupRowY, maxY));
    }

    private boolean handleActionPopupClick(double mouseX, double mouseY) {
        if (actionPopupEntry == null) return false;
        int popupW = actionPopupWidth();
        int x = actionPopupX();
        int y = actionPopupY();
        if (!isInside(mouseX, mouseY, x, y, popupW, ACTION_POPUP_H)) return false;

        int relativeY = (int) mouseY - y - 1;
        if (relativeY < 0) return true;
        int option = relativeY / ACTION_POPUP_ROW_H;
        if (option < 0 || option > 2) return true;
        // The entry is copied out and the menu closed before acting, so the menu is already shut
        // when a rename or delete screen opens on top and when this screen is shown again.
        SkinEntry entry = actionPopupEntry;
        actionPopupEntry = null;
        if (option == 0) {
            library.toggleFavorite(entry);
            // Unfavouriting can drop the entry from a favourites-only list, so scroll is clamped
            // after the toggle.
            clampScroll();
        } else if (option == 1) {
            Minecraft.getInstance().gui.setScreen(new SkinShiftRenameScreen(this, entry));
        } else {
            Minecraft.getInstance().gui.setScreen(new SkinShiftDeleteScreen(this, entry));
        }
        return true;
    }

    private void openFilePicker() {
        // Only one dialog at a time; the callback releases the slot.
        if (!ACTIVE_FILE_PICKER.compareAndSet(null, this)) return;

        try {
            // SDL_ShowOpenFileDialog returns without waiting for the user and reports through
            // FILE_PICKER_CALLBACK later. The call passes no userdata, the game window as parent,
            // the PNG filter, no default location and single selection.
            SDLDialog.SDL_ShowOpenFileDialog(FILE_PICKER_CALLBACK, 0L,
                    Minecraft.getInstance().getWindow().handle(), PNG_FILTERS,
                    (CharSequence) null, false);
        } catch (RuntimeException | LinkageError ex) {
            // On a throw the slot is released only if this screen still holds it, leaving alone a
            // slot the callback has already cleared. LinkageError is caught too, so a failure
            // while linking the native binding also ends in the error message rather than
            // propagating.
            ACTIVE_FILE_PICKER.compareAndSet(this, null);
            errorMessage = Component.translatable("skinshift.error.file_picker").getString();
        }
    }

    private void importSelectedPng(String selected) {
        // Runs on the client thread from the dialog callback's queued task. After a successful
        // import the library is rescanned and scroll clamped; IOException and
        // IllegalArgumentException become a translated message, and any other exception
        // propagates.
        try {
            library.importPng(Path.of(selected));
            library.refreshFromFolder();
            clampScroll();
        } catch (IOException | IllegalArgumentException ex) {
            errorMessage = friendlyImportError(ex);
        }
    }

    private String friendlyImportError(Exception ex) {
        // Treats the exception message as a short code and maps it to a translated message; a null
        // message or any unknown code falls through to the generic import error. The http_404
        // check matches by prefix, so any code starting with it counts as a player error.
        String code = ex.getMessage();
        if ("invalid_size".equals(code)) {
            return Component.translatable("skinshift.error.size").getString();
        }
        if ("file_too_large".equals(code)) {
            return Component.translatable("skinshift.error.too_large").getString();
        }
        if ("not_png".equals(code) || "invalid_png".equals(code)) {
            return Component.translatable("skinshift.error.png").getString();
        }
        if ("invalid_url".equals(code)) {
            return Component.translatable("skinshift.error.url").getString();
        }
        if ("invalid_player".equals(code) || "player_not_found".equals(code)
                || (code != null && code.startsWith("http_404"))) {
            return Component.translatable("skinshift.error.player").getString();
        }
        if ("player_no_skin".equals(code)) {
            return Component.translatable("skinshift.error.player_no_skin").getString();
        }
        return Component.translatable("skinshift.error.import").getString();
    }

    private Component trim(Component text, int width) {
        // Returns the component unchanged when it fits. Otherwise it cuts the plain string to the
        // width minus the width of ... and appends ..., returning a new literal, so any styling on
        // the input is lost; a width smaller than ... leaves only ....
        String value = text.getString();
        if (font.width(value) <= width) return text;
        return Component.literal(font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...");
    }

    private List<SkinEntry> filteredSkins() {
        List<SkinEntry> all = library.skins();
        // The needle is trimmed and lower-cased with Locale.ROOT, and names and file names are
        // lower-cased the same way, so matching ignores case whatever the system locale is.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // With no search and no favourites filter, the library's list is returned as is instead of
        // being copied into a new list.
        if (needle.isBlank() && !favoritesOnly) return all;
        List<SkinEntry> result = new ArrayList<>();
        for (SkinEntry entry : all) {
            if (favoritesOnly && !entry.favorite()) continue;
            // An entry passes when either its name or its file contains the needle.
            if (!needle.isBlank() && !entry.name().toLowerCase(Locale.ROOT).contains(needle)
                    && !entry.file().toLowerCase(Locale.ROOT).contains(needle)) continue;
            result.add(entry);
        }
        return result;
    }

    private int filteredRowCount() {
        // Must count rows exactly as renderSkinList and rowHit do; maxScrollRows and the scrollbar
        // helpers depend on it.
        return filteredSkins().size() + (includeOriginalInCurrentFilter() ? 1 : 0);
    }

    private boolean includeOriginalInCurrentFilter() {
        // The original row never appears under the favourites filter. With a search it appears
        // only when its translated label contains the needle; for example, a query of orig matches
        // a label containing "original".
        if (favoritesOnly) return false;
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isBlank()) return true;
        String originalName = Component.translatable("skinshift.original").getString().toLowerCase(Locale.ROOT);
        return originalName.contains(needle);
    }

    private void clearSearchFocus() {
        // Clears focus on both the field and the screen, so key input stops going to the EditBox.
        if (searchField != null) searchField.setFocused(false);
        setFocused(null);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();

        // The preview gets the first chance at button 1, using raw screen coordinates because its
        // rectangle was set in screen pixels; if it accepts, later drags and the release are
        // routed to it.
        if (preview != null && button == 1
                && preview.mouseClicked(click, doubled)) {
            previewDragging = true;
            return true;
        }

        // From here on all tests use virtual units.
        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);

        if (button == 1) {
            // Any button-1 click outside the text part of the search box drops its focus, even
            // when the click only closes a popup.
            boolean searchHit = searchField != null && isInside(mouseX, mouseY, searchX, searchY, filterX - searchX, SEARCH_H);
            if (!searchHit) clearSearchFocus();
            // An open popup consumes every click: a hit inside performs the choice, and anything
            // else, including the button that opened it, just closes it, so no click passes
            // through to the panel behind.
            if (filterPopupOpen) {
                if (handleFilterPopupClick(mouseX, mouseY)) return true;
                if (isInside(mouseX, mouseY, filterX, filterButtonY, FILTER_BUTTON_W, FILTER_BUTTON_H)) {
                    filterPopupOpen = false;
                    return true;
                }
                filterPopupOpen = false;
                return true;
            }
            if (importPopupOpen) {
                if (handleImportPopupClick(mouseX, mouseY)) return true;
                if (isInside(mouseX, mouseY, importX, importY, IMPORT_W, BOTTOM_BUTTON_H)) {
                    importPopupOpen = false;
                    return true;
                }
                importPopupOpen = false;
                return true;
            }
            if (actionPopupEntry != null) {
                if (handleActionPopupClick(mouseX, mouseY)) return true;
                actionPopupEntry = null;
                return true;
            }

            // With no popup open, controls are tested in a fixed order; the first hit wins and
            // returns true.
            if (isInside(mouseX, mouseY, closeX, closeY, 16, 16)) {
                onClose();
                return true;
            }
            if (isInside(mouseX, mouseY, settingsX, settingsY, SETTINGS_SIZE, SETTINGS_SIZE)) {
                Minecraft.getInstance().gui.setScreen(new SkinShiftSettingsScreen(this));
                return true;
            }
            // The click is forwarded with coordinates clamped into the EditBox area, so a click on
            // the box's padding still lands inside the field and places the cursor; focus is then
            // set on both the screen and the field.
            if (searchField != null && isInside(mouseX, mouseY, searchX, searchY, filterX - searchX, SEARCH_H)) {
                double forwardedX = Math.max(searchX + 8, Math.min(mouseX, filterX - 5));
                double forwardedY = Math.max(searchY + 6, Math.min(mouseY, searchY + SEARCH_H - 1));
                searchField.mouseClicked(new MouseButtonEvent(forwardedX, forwardedY, click.buttonInfo()), doubled);
                setFocused(searchField);
                searchField.setFocused(true);
                return true;
            }
            // Opening one popup closes the other two.
            if (isInside(mouseX, mouseY, filterX, filterButtonY, FILTER_BUTTON_W, FILTER_BUTTON_H)) {
                filterPopupOpen = true;
                importPopupOpen = false;
                actionPopupEntry = null;
                return true;
            }
            if (isInside(mouseX, mouseY, importX, importY, IMPORT_W, BOTTOM_BUTTON_H)) {
                importPopupOpen = true;
                filterPopupOpen = false;
                actionPopupEntry = null;
                errorMessage = null;
                return true;
            }
            // Opens the skins folder; a false result shows the folder error. The list is rescanned
            // at once instead of waiting for the next scan in tick().
            if (isInside(mouseX, mouseY, folderX, importY, FOLDER_W, BOTTOM_BUTTON_H)) {
                errorMessage = library.openSkinsFolder() ? null : Component.translatable("skinshift.error.folder").getString();
                library.refreshFromFolder();
                clampScroll();
                return true;
            }

            SkinModel modelHit = modelAt(mouseX, mouseY);
            if (modelHit != null) {
                library.setSelectedModel(modelHit);
                return true;
            }
            // A press anywhere in the scrollbar column starts a scrollbar interaction; rows stop 2
            // pixels left of that column, so the two areas never overlap.
            if (isInside(mouseX, mouseY, scrollbarX, listY, SCROLLBAR_W, listHeight)) {
                beginScrollbarInteraction(mouseY);
                return true;
            }

            // A hit on the original row selects it. On any other row, a hit on its ... button
            // opens the action menu anchored at that row, and any other hit selects the entry.
            RowHit hit = rowHit(mouseX, mouseY);
            if (hit != null) {
                if (hit.entry == null) {
                    library.selectOriginal();
                    return true;
                }
                ActionButton action = actionButtonLayout(hit.y, hit.entry.favorite());
                if (isInside(mouseX, mouseY, action.x, action.y, action.w, action.h)) {
                    actionPopupEntry = hit.entry;
                    actionPopupRowY = hit.y;
                    filterPopupOpen = false;
                    importPopupOpen = false;
                    return true;
                }
                library.select(hit.entry);
                return true;
            }
        }
        // Everything else, including other buttons, goes to the superclass with virtual
        // coordinates, so child widgets such as the EditBox see the units they were placed in.
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, click.buttonInfo()), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();

        // A preview drag ends on any release, and the event goes to the preview in screen
        // coordinates.
        if (previewDragging && preview != null) {
            preview.mouseReleased(click);
            previewDragging = false;
            return true;
        }

        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);
        // Releasing button 1 ends a scrollbar drag.
        if (button == 1 && scrollbarDragging) {
            scrollbarDragging = false;
            return true;
        }
        return super.mouseReleased(new MouseButtonEvent(mouseX, mouseY, click.buttonInfo()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();

        if (previewDragging && preview != null) {
            return preview.mouseDragged(click, deltaX, deltaY);
        }

        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);
        // Deltas are divided by the scale as well, so children get movement in virtual units.
        deltaX /= uiRenderScale;
        deltaY /= uiRenderScale;

        // While a scrollbar drag is active, button-1 drags move the thumb with the cursor's
        // virtual y.
        if (button == 1 && scrollbarDragging) {
            dragScrollbar(mouseY);
            return true;
        }
        return super.mouseDragged(new MouseButtonEvent(mouseX, mouseY, click.buttonInfo()), deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);
        if (!hasOpenPopup() && isInside(mouseX, mouseY, listX, listY, listWidth, listHeight) && verticalAmount != 0.0D) {
            // Applies only over the list and with no popup open. A negative vertical amount
            // scrolls down; the step is the rounded amount but at least 1, so -1.0 moves one row
            // down and 0.3 one row up.
            int direction = verticalAmount < 0.0D ? 1 : -1;
            int steps = max(1, (int) Math.round(Math.abs(verticalAmount)));
            setScrollRows(scrollRows + direction * steps);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void beginScrollbarInteraction(double mouseY) {
        int totalRows = filteredRowCount();
        int capacity = visibleCapacity();
        ScrollbarMetrics metrics = scrollbarMetrics(totalRows, capacity);
        // With nothing to scroll, no drag starts.
        if (metrics.maxScroll <= 0) {
            scrollbarDragging = false;
            return;
        }

        // Grabbing the thumb keeps the offset from its top; a click on the track centres the thumb
        // on the cursor at once and then drags from its middle.
        if (mouseY >= metrics.thumbY && mouseY < metrics.thumbY + metrics.thumbHeight) scrollbarDragOffset = mouseY - metrics.thumbY;
        else {
            scrollbarDragOffset = metrics.thumbHeight / 2.0D;
            dragScrollbar(mouseY);
        }
        scrollbarDragging = true;
    }

    private void dragScrollbar(double mouseY) {
        int totalRows = filteredRowCount();
        int capacity = visibleCapacity();
        ScrollbarMetrics metrics = scrollbarMetrics(totalRows, capacity);
        if (metrics.maxScroll <= 0) {
            setScrollRows(0);
            return;
        }

        // Turns the thumb's wanted top into a row index: its distance below innerTop, clamped to 0
        // to travel, times maxScroll over travel, rounded. With travel 89 and maxScroll 6, a thumb
        // 44 pixels down gives round(2.97) = 3.
        double thumbTop = mouseY - scrollbarDragOffset;
        double innerTop = listY + 2.0D;
        double relative = Math.max(0.0D, Math.min(metrics.travel, thumbTop - innerTop));
        int target = (int) Math.round((relative * metrics.maxScroll) / metrics.travel);
        setScrollRows(target);
    }

    private void setScrollRows(int value) {
        // The one clamp point for scrollRows: from 0 up to the row count minus the visible
        // capacity, so values from the wheel, a drag or a filter change always land in range.
        int max = maxScrollRows();
        scrollRows = Math.max(0, Math.min(max, value));
    }

    /**
     * Re-applies the clamp after the row count or capacity may have changed.
     */
    private void clampScroll() { setScrollRows(scrollRows); }

    private int maxScrollRows() {
        return Math.max(0, filteredRowCount() - visibleCapacity());
    }

    /**
     * Whole rows only, at least one; a 152-pixel list holds 4 rows of 32, with 24 pixels left
     * empty.
     */
    private int visibleCapacity() { return Math.max(1, listHeight / ROW_H); }

    private SkinModel modelAt(double mouseX, double mouseY) {
        // Tests the same chip rectangles setupModelGeometry computed; null means no chip was hit.
        if (isInside(mouseX, mouseY, autoX, modelY, autoW, MODEL_H)) return SkinModel.AUTO;
        if (isInside(mouseX, mouseY, classicX, modelY, classicW, MODEL_H)) return SkinModel.CLASSIC;
        if (isInside(mouseX, mouseY, slimX, modelY, slimW, MODEL_H)) return SkinModel.SLIM;
        return null;
    }

    private RowHit rowHit(double mouseX, double mouseY) {
        // The row area stops 2 pixels left of the scrollbar. A press on the last pixel of a row
        // returns null, matching the one-pixel gap left between drawn rows.
        int contentWidth = scrollbarX - listX - 2;
        if (!isInside(mouseX, mouseY, listX, listY, contentWidth, listHeight)) return null;
        int relativeY = (int) (mouseY - listY);
        int slot = relativeY / ROW_H;
        if (relativeY % ROW_H >= ROW_H - 1) return null;

        List<SkinEntry> filtered = filteredSkins();
        boolean includeOriginal = includeOriginalInCurrentFilter();
        int totalRows = filtered.size() + (includeOriginal ? 1 : 0);
        // Recomputes the same visible window as renderSkinList, so a slot maps to the row drawn
        // there; slots below the last rendered row return null.
        int renderedRows = min(visibleCapacity(), max(0, totalRows - scrollRows));
        if (slot < 0 || slot >= renderedRows) return null;
        int logicalIndex = scrollRows + slot;
        // Returns the row top with the entry, null for the original row, so the caller can rebuild
        // that row's ... button box.
        if (includeOriginal && logicalIndex == 0) return new RowHit(null, listY + slot * ROW_H);
        int customIndex = logicalIndex - (includeOriginal ? 1 : 0);
        if (customIndex < 0 || customIndex >= filtered.size()) return null;
        return new RowHit(filtered.get(customIndex), listY + slot * ROW_H);
    }

    private boolean hasOpenPopup() {
        // True while any of the three popups is open; hover effects, tooltips and wheel scrolling
        // are off during that time.
        return importPopupOpen || filterPopupOpen || actionPopupEntry != null;
    }

    private int toVirtual(double screenCoordinate) {
        // Floors instead of truncating, so the mapping stays monotonic for negative values too; at
        // scale 1.5, screen x 100 maps to virtual 66.
        return (int) Math.floor(screenCoordinate / uiRenderScale);
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open test: the left and top edges are inside and the right and bottom edges are
        // not, so adjacent rectangles never share a pixel.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }

    /**
     * Reports this screen as one that pauses the game while it is shown.
     */
    @Override
    public boolean isPauseScreen() { return true; }

    /**
     * y is the row top in virtual units; entry is null for the original row.
     */
    private record RowHit(SkinEntry entry, int y) {}
    private record ActionButton(int x, int y, int w, int h) {}
    /**
     * thumbY and thumbHeight are in virtual units; maxScroll 0 marks a list with nothing to
     * scroll, and travel is how far the thumb can move.
     */
    private record ScrollbarMetrics(int thumbY, int thumbHeight, int maxScroll, int travel) {}
}
