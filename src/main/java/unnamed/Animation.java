/*
 * Holds one packed sprite animation and draws it. The read methods fill the tile, cell-group and
 * frame tables from a PackStream in the order readHeader, readPalettes, readAlphaMaps, because the
 * latter two size their offset tables by tileCount. buildImages then derives half-size data, and
 * preload can bake per-palette tile images. drawSprite turns a frame step into a cell group, and
 * drawGroup places each cell's tile, applies flips, rotation and tile remaps, and then does one of
 * three things: hands images to the shared Painter (mode 0), blits palette-indexed pixels straight
 * into the buffer given to setTargetBuffer (modes 3 and 4), or only grows a bounding box (mode 2).
 * Render mode, half-size state, clip, target buffer and the additive tables are static, so every
 * instance shares them.
 */
package unnamed;

import java.io.IOException;

public final class Animation {
    /**
     * Picks the half-size rounding in drawGroup: 0 rounds tile origins up and sizes down, and any
     * other value does the reverse; drawGroup also compares it with 2.
     */
    int variant;
    /**
     * Static drawing mode read by drawGroup and blitRegion: 0 draws through renderer, 2 only
     * measures into bounds, and 3 and 4 write into targetBuffer; any other value draws nothing.
     */
    static int renderMode;
    /**
     * When true, cell offsets are halved, tile sizes are halved rounding up, and the half-size
     * data and images are used instead of the full-size ones.
     */
    public static boolean halfSize = false;
    /**
     * Value that popHalfSize restores; it holds only one level, so a second push replaces the
     * first.
     */
    private static boolean savedHalfSize;
    /**
     * True between pushHalfSize and popHalfSize outside level kind 1, and tells the next push to
     * pop first.
     */
    public static boolean pending = false;
    /**
     * Per-channel weights for applyTint, each channel byte counting as a percentage divided by
     * 100; with the default 0 every tinted color becomes black and keeps only its alpha.
     */
    public int tintColor = 0;
    /**
     * Reset by measureGroup and grown by mode 2 of drawGroup; measureGroup returns this array
     * itself, so a later measure overwrites a result the caller still holds.
     */
    static int[] bounds = new int[4];
    static Painter renderer;
    /**
     * Maps the 3-bit cell transform (bit 1 flips x, bit 2 flips y, bit 4 rotates, as drawGroup
     * uses them) to the transform number passed to renderer.drawRegion.
     */
    private static int[] transformOrder = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Bit 1 also decides whether readHeader reads tile origins and which half-size data
     * buildImages builds.
     */
    int drawFlags; // 1=indexed tile data, 2=cache tile images, 4=has alpha
    int sizeHint;
    private int tileCount;
    /**
     * Per-tile source position inside the palette images; it is read only when drawFlags bit 1 is
     * clear, and otherwise stays null and counts as 0.
     */
    private short[] originX;
    private short[] originY;
    private short[] tileWidths;
    private short[] tileHeights;
    private int groupCount;
    /**
     * Holds groupCount + 1 prefix offsets into the cell arrays; group g owns cells groupStarts[g]
     * up to groupStarts[g + 1] - 1.
     */
    short[] groupStarts;
    private int cellCount;
    /**
     * Offset of each cell's tile from the group origin, in full-size pixels.
     */
    short[] cellX;
    short[] cellY;
    private short[] cellTiles;
    /**
     * Per-cell transform whose low three bits are flip x, flip y and rotate; applyTransform
     * combines it with the draw flags.
     */
    private byte[] cellFlags;
    private int frameCount;
    /**
     * Holds frameCount + 1 prefix offsets into spriteCells and frameData, one run per frame.
     */
    short[] frameStarts;
    private int spriteCount;
    /**
     * Group index drawn for each frame step.
     */
    short[] spriteCells;
    /**
     * One unsigned byte per frame step, returned by getStepDuration.
     */
    private byte[] frameData;
    public int paletteIndex;
    ImageHolder[] paletteImages; // one image per palette
    /**
     * Half-size copies of paletteImages built by buildImages, with the same indexing.
     */
    private ImageHolder[] halfImages;
    ImageHolder[][][] tileCache; // [halfSize][paletteIndex][tile]
    private int pixelFormat;
    private int[] dataOffsets; // data offset per tile
    private byte[] packedData;  // packed pixel data
    /**
     * Byte offsets into halfPackedData, with tileCount + 1 entries; each half-size row is padded
     * to whole bytes.
     */
    private int[] halfDataOffsets;
    private byte[] halfPackedData;
    private int[][] palettes; // paletteIndex picks one
    private byte[] alphaData; // alpha channel map data
    private int[] alphaOffsets;
    private byte[] halfAlphaData;
    private int[] halfAlphaOffsets;
    private byte[][] alphaMaps; // alpha remapping tables
    /**
     * When non-negative, selects the row of remaps applied to every cell's tile id; -1 leaves ids
     * unchanged.
     */
    int remapIndex = -1;
    private int remapCount = 0;
    /**
     * Holds remapCount tables, each mapping a tile id to a replacement id; it stays null when the
     * header has none.
     */
    private short[][] remaps;
    private static int clipX; // clip region origin
    private static int clipY; // clip region origin
    private static int clipWidth; // width of current tile/clip region
    private static int clipHeight; // height of current tile/clip region
    private static int targetStride;
    private static int addMode; // 1=additive, otherwise subtractive

    /**
     * The renderer is static, so setting it affects every instance; mode 0 drawing calls it.
     */
    static void setRenderer(Painter render) {
        Animation.renderer = render;
    }

    /**
     * flags becomes drawFlags and has to be in place before readHeader, which checks bit 1 to know
     * whether tile origins are in the stream.
     */
    Animation(int flags, int variant) {
        drawFlags = flags;
        this.variant = variant;
    }

    /**
     * Saves the current halfSize and applies a new one; in level kind 1 the new value is always
     * false. A still-pending push is popped first, so pushes do not nest: starting from false,
     * push(true), push(true), pop leaves halfSize false again.
     */
    public static void pushHalfSize(boolean newHalfSize) {
        if (Game.levelKind == 1) {
            newHalfSize = false;
        }
        if (pending) {
            popHalfSize();
        }
        savedHalfSize = halfSize;
        halfSize = newHalfSize;
        pending = true;
    }

    /**
     * Changes halfSize without touching savedHalfSize or pending, so a later popHalfSize still
     * restores the value saved by the last push.
     */
    public static void setHalfSize(boolean newHalfSize) {
        if (Game.levelKind == 1) {
            newHalfSize = false;
        }
        halfSize = newHalfSize;
    }

    public static void popHalfSize() {
        // In level kind 1 halfSize is forced off and pending stays as it was.
        if (Game.levelKind == 1) {
            halfSize = false;
        } else {
            pending = false;
            halfSize = savedHalfSize;
        }
    }

    /**
     * Combines a transform held in flags with an extra transform mode. When flags does not rotate
     * (bit 4 clear), the bits just toggle. When flags already rotates, the axes are swapped first:
     * mode's x flip toggles bit 2, its y flip toggles bit 1, and a mode rotation toggles all three
     * bits. Example: flags 4 and mode 1 give 4 ^ 2 = 6.
     */
    private static int applyTransform(int flags, int mode) {
        if ((flags & 4) == 0) {
            return flags ^ mode;
        }
        if ((mode & 1) != 0) {
            flags ^= 2;
        }
        if ((mode & 2) != 0) {
            flags ^= 1;
        }
        if ((mode & 4) != 0) {
            flags ^= 7;
        }
        return flags;
    }

    /**
     * Draws step cellIdx of frame frameIdx. frameStarts turns the step into an index in
     * spriteCells, and that group is drawn with flags unchanged, since applyTransform(0, flags)
     * returns flags.
     */
    final void drawSprite(int frameIdx, int cellIdx, int offsetX, int offsetY, int flags) {
        cellIdx = frameStarts[frameIdx] + cellIdx;
        drawGroup(spriteCells[cellIdx], offsetX, offsetY, applyTransform(0, flags));
    }

    /**
     * Draws every cell of one group at (offsetX, offsetY) under the group transform flags. For
     * each cell it mirrors or rotates the offset around the group origin, combines the cell's own
     * transform with flags, remaps the tile id and picks the source rectangle for the half-size
     * state, then runs the active render mode. Any exception is printed and stops the remaining
     * cells of that group.
     */
    final void drawGroup(int groupIdx, int offsetX, int offsetY, int flags) {
        if (!Game.musicOn && (groupIdx == 96) && (this.variant == 2)) {
            return;
        }
        try {
            // A group's cells are contiguous, so the count is the gap between two adjacent prefix
            // offsets.
            int count = groupStarts[groupIdx + 1] - groupStarts[groupIdx];
            for (int n = 0; n < count; n++) {
                int cell = groupStarts[groupIdx] + n;
                // The arithmetic shift halves offsets rounding toward negative infinity, so -5
                // becomes -3.
                int cx = halfSize ? cellX[cell] >> 1 : (int) cellX[cell];
                int cy = halfSize ? cellY[cell] >> 1 : (int) cellY[cell];
                short tileIdx = cellTiles[cell];
                int spriteFlags = cellFlags[cell] & 255;
                // Half-size mode halves sizes, rounding up: width 5 becomes 3.
                int tileW = halfSize ? (tileWidths[tileIdx] >> 1) + (tileWidths[tileIdx] & 1) : (int) tileWidths[tileIdx];
                int tileH = halfSize ? (tileHeights[tileIdx] >> 1) + (tileHeights[tileIdx] & 1) : (int) tileHeights[tileIdx];

                // screenW and screenH are the tile's on-screen footprint after its own rotation;
                // the flips need this footprint to mirror around the group origin rather than
                // around the tile's corner.
                if ((flags & 7) != 0) {
                    int screenW;
                    int screenH;
                    if ((spriteFlags & 4) == 0) {
                        screenW = tileW;
                        screenH = tileH;
                    } else {
                        screenW = tileH;
                        screenH = tileW;
                    }
                    if ((flags & 1) != 0) {
                        // Mirroring keeps the tile's extent: a tile at x 2 with width 10 spans
                        // 2..12 and moves to -12..-2.
                        cx = -cx - screenW;
                    }
                    if ((flags & 2) != 0) {
                        cy = -cy - screenH;
                    }
                    if ((flags & 4) != 0) {
                        // Rotation maps (x, y) to (-y - height, x), turning the footprint around
                        // the group origin; it works on the position already flipped above.
                        int oldX = cx;
                        cx = -cy - screenH;
                        cy = oldX;
                    }
                    spriteFlags = applyTransform(spriteFlags, flags);
                }

                int screenY = offsetY + cy;
                int screenX = offsetX + cx;
                short tile = tileIdx;
                // Remapping changes only which tile's pixels are drawn; the footprint above still
                // uses the size of the tile before remapping.
                if (remapIndex >= 0) {
                    tile = remaps[remapIndex][tile];
                }

                int srcX = originX != null ? halfSize ? originX[tile] >> 1 : (int) originX[tile] : 0;
                int srcY = originY != null ? halfSize ? originY[tile] >> 1 : (int) originY[tile] : 0;
                int w = tileWidths[tile];
                int h = tileHeights[tile];
                // Half-size source rectangles depend on variant: for origin 5 and width 5, variant
                // 0 gives source x 3 and width 2, and other variants give x 2 and width 3.
                if (halfSize) {
                    if (variant == 0) {
                        srcX = originX != null ? (originX[tile] >> 1) + (originX[tile] & 1) : 0;
                        srcY = originY != null ? (originY[tile] >> 1) + (originY[tile] & 1) : 0;
                        w = tileWidths[tile] >> 1;
                        h = tileHeights[tile] >> 1;
                    } else {
                        srcX = originX != null ? originX[tile] >> 1 : 0;
                        srcY = originY != null ? originY[tile] >> 1 : 0;
                        w = (tileWidths[tile] >> 1) + (tileWidths[tile] & 1);
                        h = (tileHeights[tile] >> 1) + (tileHeights[tile] & 1);
                    }
                }
                // Only the low three bits of the combined cell flags select the transform.
                int transform = spriteFlags & 7;
                if (renderMode == 0) {
                    if ((drawFlags & 1) == 0) {
                        // Tiles that are not indexed are cut from the palette's whole image at
                        // srcX/srcY, and the renderer applies the transform.
                        ImageHolder image = halfSize ? halfImages[paletteIndex] : paletteImages[paletteIndex];
                        renderer.drawRegion(image, srcX, srcY, w, h, transformOrder[transform], screenX, screenY, 20);
                    } else {
                        ImageHolder image = null;
                        int sizeIndex = halfSize ? 1 : 0;
                        // getTileImage fills the cache as tiles are drawn, or preload fills it
                        // ahead of time; a missing level at any depth counts as a miss.
                        if (tileCache != null && tileCache[sizeIndex] != null && tileCache[sizeIndex][paletteIndex] != null) {
                            image = tileCache[sizeIndex][paletteIndex][tile];
                        }
                        if (image == null) {
                            if ((drawFlags & 2) == 0) {
                                // With caching off (drawFlags bit 2 clear), the tile is rendered
                                // into a fresh, already transformed array on every draw, so a
                                // rotated tile is passed with width and height swapped.
                                int[] rendered = renderTile(tile, transform);
                                if ((transform & 4) == 0) {
                                    renderer.drawRGB(rendered, w, screenX, screenY, w, h, true);
                                    continue;
                                }
                                renderer.drawRGB(rendered, h, screenX, screenY, h, w, true);
                                continue;
                            }
                            // The cached image holds the untransformed tile, and drawRegion
                            // applies the transform.
                            image = getTileImage(tile);
                        }
                        renderer.drawRegion(image, 0, 0, w, h, transformOrder[transform], screenX, screenY, 20);
                    }
                } else if ((Settings.useDirectDraw && (renderMode == 3)) || (Settings.useColorTable && (renderMode == 4))) {
                    // Modes 3 and 4 run only when the matching Settings flag is on, and only for
                    // indexed tiles; tiles that are not indexed draw nothing in these modes.
                    if ((drawFlags & 1) != 0) {
                        int[] palette = palettes[paletteIndex];
                        if (!halfSize) {
                            byte[] alphaMap = alphaMaps == null ? null : alphaMaps[paletteIndex];
                            int alphaOffset = alphaOffsets == null ? 0 : alphaOffsets[tile];
                            // targetBuffer and targetStride arrive in blitRegion as the destination
                            // buffer and its row width, so setTargetBuffer must have run before modes 3
                            // and 4 draw.
                            blitRegion(pixelFormat, palette, alphaMap, packedData, alphaData, dataOffsets[tile], alphaOffset, w, h, targetBuffer, targetStride, screenX, screenY, transform);
                        } else {
                            byte[] alphaMap = alphaMaps == null ? null : alphaMaps[paletteIndex];
                            int alphaOffset = halfAlphaOffsets == null ? 0 : halfAlphaOffsets[tile];
                            blitRegion(pixelFormat, palette, alphaMap, halfPackedData, halfAlphaData, halfDataOffsets[tile], alphaOffset, w, h, targetBuffer, targetStride, screenX, screenY, transform);
                        }
                    }
                } else if (renderMode == 2) {
                    if ((transform & 4) != 0) {
                        int oldW = w;
                        w = h;
                        h = oldW;
                    }
                    // Mode 2 draws nothing and only grows the bounding box held in bounds.
                    int[] rect = MathUtil.setRectSize(MathUtil.tmpRect, screenX, screenY, w, h);
                    MathUtil.unionRect(bounds, bounds, rect);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the shared clip that blitRegion uses to the rectangle from (0, 0) to (width, height).
     * renderTile also calls this, so after it runs the clip holds that tile's size until it is set
     * again.
     */
    static void setClip(int width, int height) {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Configures mode 4: table gives the value added or subtracted for each level, and levels sets
     * how many palette low-byte values map to a level. With levels 16, addCount is 239, so a low
     * byte of 250 uses table entry 11, and bytes up to 239 are skipped.
     */
    static void setAddTable(int[] table, int levels, int mode) {
        addTable = table;
        Animation.addMode = mode;
        addCount = 255 - levels;
    }

    static void setTargetBuffer(int[] buffer, int stride) {
        // These are the destination pixel array and its row stride for modes 3 and 4.
        targetBuffer = buffer;
        targetStride = stride;
    }
    private static int[] addTable;

    /**
     * Copies one palette-indexed tile into frameBuffer at (startX, startY), clipped to the shared
     * clip, under one of eight transforms. The switch on transform turns the clipped destination
     * rectangle into a start index, a per-pixel step and a per-row skip for both source and
     * destination. The inner loops then read source pixels in order while the destination moves
     * along a row, backwards along it, or down a column. Pixel decoding and the write depend on
     * format, renderMode and drawFlags bit 4.
     */
    private void blitRegion(int format, int[] palette, byte[] alphaMap, byte[] pixelData, byte[] alphaBytes,
                            int dataOffset, int alphaOffset, int srcWidth, int srcHeight, int[] frameBuffer, int screenWidth, int startX, int startY, int transform) {
        int clipLeft = Math.max(0, startX);
        int clipTop = Math.max(0, startY);
        int endX;
        int endY;
        // With rotation, the on-screen footprint is srcHeight wide and srcWidth tall.
        if ((transform & 4) != 0) {
            endX = startX + srcHeight;
            endY = startY + srcWidth;
        } else {
            endX = startX + srcWidth;
            endY = startY + srcHeight;
        }
        endX = Math.min(clipWidth, endX);
        endY = Math.min(clipHeight, endY);
        int clipW = endX - clipLeft;
        int clipH = endY - clipTop;
        // A tile wholly outside the clip, including one entirely left of or above it, ends here
        // with nothing written.
        if (clipW > 0 && clipH > 0) {
            int srcIndex = 0;
            int srcSkip = 0;
            int rows = 0;
            int dstIndex = 0;
            int dstSkip = 0;
            int step = 0;
            switch (transform) {
                // Example: startX -3, srcWidth 10 and clip width 100 give clipLeft 0 and clipW 7,
                // so copying starts at source column 3 and skips 3 source pixels per row.
                case 0:
                    dstIndex = clipTop * screenWidth + clipLeft;
                    dstSkip = screenWidth - clipW;
                    step = 1;
                    srcIndex = (clipTop - startY) * srcWidth + (clipLeft - startX);
                    srcSkip = srcWidth - clipW;
                    rows = clipH;
                    break;
                // Mirrored in x: the destination starts at the right end of each row and steps
                // left, and dstSkip adds a row plus clipW to land at the next row's right end.
                case 1:
                    dstIndex = clipTop * screenWidth + clipLeft + clipW - 1;
                    dstSkip = screenWidth + clipW;
                    step = -1;
                    srcIndex = (clipTop - startY) * srcWidth + srcWidth - (clipLeft - startX) - clipW;
                    srcSkip = srcWidth - clipW;
                    rows = clipH;
                    break;
                // Mirrored in y: destination rows run bottom-up, and the source starts at the row
                // that matches the clipped bottom.
                case 2:
                    dstIndex = (clipTop + clipH - 1) * screenWidth + clipLeft;
                    dstSkip = -screenWidth - clipW;
                    step = 1;
                    srcIndex = (srcHeight - (clipTop - startY) - clipH) * srcWidth + (clipLeft - startX);
                    srcSkip = srcWidth - clipW;
                    rows = clipH;
                    break;
                case 3:
                    dstIndex = (clipTop + clipH - 1) * screenWidth + clipLeft + clipW - 1;
                    dstSkip = -screenWidth + clipW;
                    step = -1;
                    srcIndex = (srcHeight - (clipTop - startY) - clipH) * srcWidth + srcWidth - (clipLeft - startX) - clipW;
                    srcSkip = srcWidth - clipW;
                    rows = clipH;
                    break;
                // From here the transform rotates: each source row fills a destination column,
                // step moves one screen row, rows counts destination columns, and srcSkip uses
                // clipH.
                case 4:
                    dstIndex = clipTop * screenWidth + clipLeft + clipW - 1;
                    dstSkip = -clipH * screenWidth - 1;
                    step = screenWidth;
                    srcIndex = (srcHeight - (clipLeft - startX) - clipW) * srcWidth + (clipTop - startY);
                    srcSkip = srcWidth - clipH;
                    rows = clipW;
                    break;
                case 5:
                    dstIndex = (clipTop + clipH - 1) * screenWidth + clipLeft + clipW - 1;
                    dstSkip = clipH * screenWidth - 1;
                    step = -screenWidth;
                    srcIndex = (srcHeight - (clipLeft - startX) - clipW) * srcWidth + srcWidth - (clipTop - startY) - clipH;
                    srcSkip = srcWidth - clipH;
                    rows = clipW;
                    break;
                case 6:
                    dstIndex = clipTop * screenWidth + clipLeft;
                    dstSkip = -clipH * screenWidth + 1;
                    step = screenWidth;
                    srcIndex = (clipLeft - startX) * srcWidth + (clipTop - startY);
                    srcSkip = srcWidth - clipH;
                    rows = clipW;
                    break;
                case 7:
                    dstIndex = (clipTop + clipH - 1) * screenWidth + clipLeft;
                    dstSkip = clipH * screenWidth + 1;
                    step = -screenWidth;
                    srcIndex = (clipLeft - startX) * srcWidth + srcWidth - (clipTop - startY) - clipH;
                    srcSkip = srcWidth - clipH;
                    rows = clipW;
                    break;
                default:
                    break;
            }
            // cols equals clipW for transforms 0 to 3 and clipH for transforms 4 to 7; it is the
            // number of source pixels used from each source row.
            int cols = srcWidth - srcSkip;
            switch (format) {
                case 17:
                case 18:
                case 20:
                case 24: {
                    // Formats 17, 18, 20 and 24 give 1, 2, 4 and 8 bits per pixel; any other
                    // format draws nothing.
                    int bits = format - 17 + 1; // bits per pixel
                    if (renderMode == 0) {
                        if ((drawFlags & 4) == 0) {
                            int mask = (1 << bits) - 1;
                            int bitSkip = srcSkip * bits;
                            // Pixels are packed most significant first and read as one continuous
                            // bit run from the tile's data offset. Example: at 2 bits per pixel
                            // and bit position 10, byte 1 is shifted right by 8 - 2 - 2 = 4 and
                            // masked to 2 bits.
                            int bitPos = (dataOffset << 3) + srcIndex * bits;
                            int row = 0;
                            do {
                                int col = 0;
                                while (col < cols) {
                                    // Mode 0 (reached through renderTile) stores the palette entry
                                    // unchanged, alpha byte included.
                                    frameBuffer[dstIndex] = palette[pixelData[bitPos >> 3] >> 8 - bits - (bitPos & 7) & mask];
                                    col++;
                                    dstIndex += step;
                                    bitPos += bits;
                                }
                                dstIndex += dstSkip;
                                bitPos += bitSkip;
                            } while (++row < rows);
                            return;
                        }
                        int mask = (1 << bits) - 1;
                        int bitPos = (dataOffset << 3) + srcIndex * bits;
                        int alphaPos = alphaOffset + srcIndex;
                        int alphaSkip = srcSkip;
                        int bitSkip = srcSkip * bits;
                        int row = 0;
                        do {
                            int col = 0;
                            while (col < cols) {
                                int color = palette[pixelData[bitPos >> 3] >> 8 - bits - (bitPos & 7) & mask];
                                // The stored alpha byte is looked up in the palette's alpha map,
                                // and the result replaces the palette entry's top byte.
                                frameBuffer[dstIndex] = (alphaMap[alphaBytes[alphaPos] & 255] & 255) << 24 | color & 16777215;
                                col++;
                                dstIndex += step;
                                bitPos += bits;
                                alphaPos++;
                            }
                            dstIndex += dstSkip;
                            bitPos += bitSkip;
                            alphaPos += alphaSkip;
                        } while (++row < rows);
                        return;
                    }
                    if (renderMode == 3) {
                        // Without alpha data, entries whose top bit is clear are skipped;
                        // readPalettes gives one 16-bit color such an entry.
                        if ((drawFlags & 4) == 0) {
                            int mask = (1 << bits) - 1;
                            int bitSkip = srcSkip * bits;
                            int bitPos = (dataOffset << 3) + srcIndex * bits;
                            int row = 0;
                            do {
                                int col = 0;
                                while (col < cols) {
                                    int color;
                                    // only opaque palette entries are written
                                    if ((color = palette[pixelData[bitPos >> 3] >> 8 - bits - (bitPos & 7) & mask]) < 0) {
                                        frameBuffer[dstIndex] = color;
                                    }
                                    col++;
                                    dstIndex += step;
                                    bitPos += bits;
                                }
                                dstIndex += dstSkip;
                                bitPos += bitSkip;
                            } while (++row < rows);
                            return;
                        }
                        int mask = (1 << bits) - 1;
                        int bitPos = (dataOffset << 3) + srcIndex * bits;
                        int alphaPos = alphaOffset + srcIndex;
                        int alphaSkip = srcSkip;
                        int bitSkip = srcSkip * bits;
                        int row = 0;
                        do {
                            int col = 0;
                            while (col < cols) {
                                int alpha;
                                // A mapped alpha of zero skips the pixel; otherwise each channel
                                // is mixed as (src * a + dst * (255 - a)) >> 8, and the written
                                // pixel has a zero top byte. With a = 255, source 200 over
                                // destination 0 gives 199.
                                if ((alpha = alphaMap[alphaBytes[alphaPos] & 255] & 255) != 0) {
                                    int pixel;
                                    int r = (pixel = palette[pixelData[bitPos >> 3] >> 8 - bits - (bitPos & 7) & mask]) >> 16 & 255;
                                    int g = pixel >> 8 & 255;
                                    int b = pixel & 255;
                                    int dst;
                                    int dstR = (dst = frameBuffer[dstIndex]) >> 16 & 255;
                                    frameBuffer[dstIndex] = b * alpha + (dst & 255) * (255 - alpha) >> 8 & 255
                                            | (g * alpha + (dst >> 8 & 255) * (255 - alpha) >> 8 & 255) << 8
                                            | (r * alpha + dstR * (255 - alpha) >> 8 & 255) << 16;
                                }
                                col++;
                                dstIndex += step;
                                bitPos += bits;
                                alphaPos++;
                            }
                            dstIndex += dstSkip;
                            bitPos += bitSkip;
                            alphaPos += alphaSkip;
                        } while (++row < rows);
                        return;
                    }
                    if (renderMode == 4) {
                        int mask = (1 << bits) - 1;
                        int bitSkip = srcSkip * bits;
                        int bitPos = (dataOffset << 3) + srcIndex * bits;
                        int row = 0;
                        do {
                            int col = 0;
                            while (col < cols) {
                                int pixel;
                                int level;
                                // Mode 4 uses only palette entries that are not positive and whose
                                // low byte lies above addCount; the level is how far above it
                                // lies.
                                if ((pixel = palette[pixelData[bitPos >> 3] >> 8 - bits - (bitPos & 7) & mask]) <= 0
                                        && (level = (pixel & 255) - addCount) > 0) {
                                    int add = addTable[level];
                                    if (addMode == 1) {
                                        // saturating add on 9-bit packed channels
                                        int sum;
                                        // Channels sit at bits 0, 9 and 18, with guard bits 8, 17
                                        // and 26 catching overflow. An overflowing channel gets
                                        // its top five bits forced on, and the mask clears its
                                        // guard bit: blue 200 + 100 gives 0x12C, which becomes
                                        // 0xFC, that is 252.
                                        int carry = (sum = frameBuffer[dstIndex] + add) & 0x4020100;
                                        frameBuffer[dstIndex] = (sum | carry - (carry >> 5)) & 0x3fdfeff;
                                    } else {
                                        // Subtractive mode reads the same 9-bit layout and clamps
                                        // each channel at zero.
                                        int dst;
                                        int dstR = (dst = frameBuffer[dstIndex]) >> 18 & 255;
                                        int dstG = dst >> 9 & 255;
                                        int dstB = dst & 255;
                                        int addR = add >> 18 & 255;
                                        int addG = add >> 9 & 255;
                                        int addB = add & 255;
                                        int r;
                                        if ((r = dstR - addR) < 0) {
                                            r = 0;
                                        }
                                        int g;
                                        if ((g = dstG - addG) < 0) {
                                            g = 0;
                                        }
                                        int b;
                                        if ((b = dstB - addB) < 0) {
                                            b = 0;
                                        }
                                        frameBuffer[dstIndex] = r << 18 | g << 9 | b;
                                    }
                                }
                                col++;
                                dstIndex += step;
                                bitPos += bits;
                            }
                            dstIndex += dstSkip;
                            bitPos += bitSkip;
                        } while (++row < rows);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    private static int addCount;

    /**
     * Replaces a color with a gray level: each channel is multiplied by the matching tintColor
     * byte, the products are summed, divided by 100 and capped at 255, and the original alpha is
     * kept. With weights 30, 59 and 11, red 100 and green 50 give (3000 + 2950) / 100 = 59.
     */
    private int applyTint(int color) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int alpha = color & -16777216;
        int gray;
        if ((gray = (red * (tintColor >> 16 & 255) + green * (tintColor >> 8 & 255) + blue * (tintColor & 255)) / 100) > 255) {
            gray = 255;
        }
        return alpha | (gray << 16 | gray << 8 | gray);
    }

    /**
     * Reads the tile, group, cell, frame and remap tables. The first byte is ignored, and counts
     * are unsigned 16-bit. Group and frame sizes arrive as unsigned byte deltas summed into prefix
     * offsets, so one group or frame holds at most 255 entries. Any exception is swallowed, which
     * leaves the tables after the failing read unset.
     */
    public final void readHeader(PackStream pack) {
        try {
            pack.read();
            tileCount = pack.readShort() & 65535;
            if ((drawFlags & 1) == 0) {
                originX = MathUtil.readShorts16(pack, tileCount, null, 0);
                originY = MathUtil.readShorts16(pack, tileCount, null, 0);
            }

            tileWidths = MathUtil.readShorts16(pack, tileCount, null, 0);
            tileHeights = MathUtil.readShorts16(pack, tileCount, null, 0);
            groupCount = pack.readShort() & 65535;
            groupStarts = new short[groupCount + 1];
            groupStarts[0] = 0;
            int offset = 0;
            for (int i = 1; i <= groupCount; ++i) {
                offset += pack.read() & 255;
                // The cast keeps only the low 16 bits, so totals above 32767 read back negative.
                groupStarts[i] = (short) offset;
            }

            cellCount = pack.readShort() & 65535;
            cellX = MathUtil.readShorts16(pack, cellCount, null, 0);
            cellY = MathUtil.readShorts16(pack, cellCount, null, 0);
            // Tile ids take one byte while there are at most 255 tiles and two bytes from 256 on;
            // the remap tables below follow the same rule.
            if (tileCount > 255) {  // use 16bit tile id
                cellTiles = MathUtil.readShorts16(pack, cellCount, null, 0);
            } else { // use 8bit tile id
                cellTiles = MathUtil.readByteValuesAsShorts(pack, cellCount, null);
            }
            cellFlags = MathUtil.readBytes(pack, cellCount, null);
            frameCount = pack.readShort() & 65535;
            frameStarts = new short[frameCount + 1];
            frameStarts[0] = 0;
            offset = 0;
            for (int i = 1; i <= frameCount; ++i) {
                offset += pack.read() & 255;
                frameStarts[i] = (short) offset;
            }

            spriteCount = pack.readShort() & 65535;
            // Two spriteCount-sized blocks are skipped here and one more after frameData; only the
            // group index and the duration byte of each step are kept.
            pack.skip(spriteCount);
            pack.skip(spriteCount);
            spriteCells = MathUtil.readShorts16(pack, spriteCount, null, 0);
            frameData = MathUtil.readBytes(pack, spriteCount, null);
            pack.skip(spriteCount);
            // This is read as a signed short; zero or a negative value leaves remaps null, and
            // drawGroup reads remaps only when remapIndex is non-negative.
            remapCount = pack.readShort();
            if (remapCount > 0) {
                remaps = new short[remapCount][];
                for (int i = 0; i < remapCount; ++i) {
                    if (tileCount > 255) {
                        remaps[i] = MathUtil.readShorts16(pack, tileCount, null, 0);
                    } else {
                        remaps[i] = MathUtil.readByteValuesAsShorts(pack, tileCount, null);
                    }
                }
            }
        } catch (Exception other) {
        }
    }

    /**
     * Reads the pixel format, the palette color tables and the full-size packed pixel data with
     * per-tile offsets. It needs tileCount from readHeader, and it swallows exceptions as
     * readHeader does.
     */
    public final void readPalettes(PackStream pack) {
        try {
            pixelFormat = pack.read() & 255; // pixel format, bits per pixel = value - 16
            int type = pack.read() & 255;
            int count = pack.read() & 255; // palette count
            int length = pack.read() & 255; // palette length
            int color;
            palettes = new int[count][];
            short s;
            for (int index = 0; index < count; ++index) {
                palettes[index] = new int[length];
                // Palette types 5 and 69 hold 16-bit colors and type 129 holds 32-bit values
                // stored as they are; any other type leaves every entry 0.
                switch (type) {
                    case 5:
                    case 69:
                        short[] palette_data = MathUtil.readShorts16(pack, length, null, 0);
                        for (int index2 = 0; index2 < length; ++index2) {
                            s = palette_data[index2];
                            // One 16-bit value becomes an entry with a zero top byte. Every other
                            // value expands to opaque ARGB, with its 5, 6 and 5 channel bits moved
                            // to the top of each byte, so 0xFFFF becomes 0xFFF8FCF8.
                            if ((s & 65535) == 63519) {
                                color = 16711935;
                            } else {
                                color = ((s & 63488) << 8) | ((s & 2016) << 5) | ((s & 31) << 3) | -16777216;
                            }

                            palettes[index][index2] = color;
                        }
                        break;
                    case 129:
                        for (int index2 = 0; index2 < length; ++index2) {
                            palettes[index][index2] = pack.readInt();
                        }
                        break;
                    default:
                        break;
                }
            }
            // Each tile's byte length is an unsigned 16-bit value. The running sum gives each
            // tile's start, and the extra last entry holds the total, so tile t's data ends at
            // dataOffsets[t + 1].
            dataOffsets = new int[tileCount + 1];
            int total = 0;
            for (int i = 0; i < tileCount; ++i) {
                dataOffsets[i] = total;
                total += pack.readShort() & 65535;
            }
            dataOffsets[tileCount] = total;
            packedData = MathUtil.readBytes(pack, total, null);
        } catch (Exception other) {
        }
    }

    /**
     * Reads the per-palette alpha remapping tables and the per-tile alpha bytes, one byte per
     * pixel, with offsets laid out like the pixel data in readPalettes. It must follow readHeader
     * for tileCount, and unlike the other readers it lets IOException through.
     */
    public final void readAlphaMaps(PackStream pack) throws IOException {
        pack.read();
        pack.read();
        int count = pack.read() & 255; // alpha map count
        int length = pack.read() & 255; // alpha map length
        alphaMaps = new byte[count][];
        for (int index = 0; index < count; ++index) {
            alphaMaps[index] = new byte[length];
            for (int index2 = 0; index2 < length; ++index2) {
                // Each map translates a stored alpha byte into the alpha used when drawing.
                alphaMaps[index][index2] = (byte) pack.read();
            }
        }

        alphaOffsets = new int[tileCount + 1];
        int total = 0;
        for (int i = 0; i < tileCount; ++i) {
            alphaOffsets[i] = total;
            total += pack.readShort() & 65535;
        }
        alphaOffsets[tileCount] = total;
        alphaData = MathUtil.readBytes(pack, total, null);
    }

    /**
     * Returns the screen bounds drawGroup would cover, without drawing. bounds is reset to corners
     * at 2^30 and -2^30, renderMode is switched to 2 for the pass and then restored; drawGroup
     * catches exceptions, so the old mode comes back even on bad data.
     */
    final int[] measureGroup(int groupIdx, int offsetX, int offsetY, int flags) {
        MathUtil.setRectCorners(bounds, 1073741824, 1073741824, -1073741824, -1073741824);
        int oldMode = renderMode;
        renderMode = 2;
        drawGroup(groupIdx, offsetX, offsetY, flags);
        renderMode = oldMode;
        return bounds;
    }

    /**
     * Number of steps in frame idx, taken from its two prefix offsets.
     */
    final int getCellCount(int idx) {
        return frameStarts[idx + 1] - frameStarts[idx];
    }

    /**
     * Step offset of frame index, read from frameData as a value from 0 to 255.
     */
    final int getStepDuration(int index, int offset) {
        return frameData[frameStarts[index] + offset] & 255;
    }

    /**
     * Decodes one tile for the current palette and half-size state into a new int array with the
     * transform applied. It clips to the tile's own footprint and blits to (0, 0), using the
     * footprint width as the row stride. The blit branch follows the static renderMode, so the
     * contents depend on whichever mode is active when this runs.
     */
    private int[] renderTile(int tile, int transform) {
        final int tileWidth = halfSize ? (tileWidths[tile] >> 1) + (tileWidths[tile] & 1) : (int) tileWidths[tile];
        final int tileHeight = halfSize ? (tileHeights[tile] >> 1) + (tileHeights[tile] & 1) : (int) tileHeights[tile];

        final int[] colorTable = palettes[paletteIndex];
        final int[] renderedTile = new int[tileWidth * tileHeight];
        final byte[] alphaMap = alphaMaps == null ? null : alphaMaps[paletteIndex];

        int w = tileWidth;
        int h = tileHeight;
        if ((transform & 4) != 0) { // rotate 90deg
            w = tileHeight;
            h = tileWidth;
        }
        setClip(w, h);

        if (!halfSize) {
            blitRegion(pixelFormat, colorTable, alphaMap, packedData, alphaData, dataOffsets[tile],
                    alphaOffsets == null ? 0 : alphaOffsets[tile], tileWidth, tileHeight, renderedTile, w, 0, 0, transform);
        } else {
            blitRegion(pixelFormat, colorTable, alphaMap, halfPackedData, halfAlphaData, halfDataOffsets[tile],
                    halfAlphaOffsets == null ? 0 : halfAlphaOffsets[tile], tileWidth, tileHeight, renderedTile, w, 0, 0, transform);
        }
        return renderedTile;
    }

    /**
     * Creates any missing levels of tileCache, then always renders the tile untransformed and
     * stores a fresh image, so each call replaces an earlier entry. The entry is keyed by halfSize
     * and paletteIndex as they stand at the call.
     */
    private ImageHolder getTileImage(int tile) {
        if (tileCache == null) {
            tileCache = new ImageHolder[2][][];
        }

        int sizeIndex = halfSize ? 1 : 0;
        if (tileCache[sizeIndex] == null) {
            // The cache is sized by palette count, so paletteIndex indexes palettes here.
            tileCache[sizeIndex] = new ImageHolder[palettes.length][];
        }
        if (tileCache[sizeIndex][paletteIndex] == null) {
            tileCache[sizeIndex][paletteIndex] = new ImageHolder[tileCount];
        }
        if (tileCache[sizeIndex][paletteIndex][tile] == null) {
            tileCache[sizeIndex][paletteIndex][tile] = Images.createImage(1, 1);
        }

        final int tileWidth = halfSize ? (tileWidths[tile] >> 1) + (tileWidths[tile] & 1) : (int) tileWidths[tile];
        final int tileHeight = halfSize ? (tileHeights[tile] >> 1) + (tileHeights[tile] & 1) : (int) tileHeights[tile];
        final int[] pixels = renderTile(tile, 0);
        tileCache[sizeIndex][paletteIndex][tile] = Images.createRgbImage(pixels, tileWidth, tileHeight, 256);

        return tileCache[sizeIndex][paletteIndex][tile];
    }

    /**
     * For indexed animations, bakes full- and half-size images of every tile for every palette and
     * then drops the raw data, so later mode 0 drawing of these tiles finds them in tileCache.
     * Animations that are not indexed return at once.
     */
    public final void preload() {
        if ((drawFlags & 1) == 0) {
            return;
        }

        int loop = palettes.length;
        for (int i = 0; i < loop; ++i) {
            preloadPalette(i);
        }
        releaseBuffers();
    }

    /**
     * Releases the raw palette and pixel buffers.
     */
    public final void releaseBuffers() {
        // After this, renderTile, buildImages and modes 3 and 4 have no palette or pixel data to
        // read; tileCache, paletteImages and halfImages are kept.
        palettes = null;
        alphaMaps = null;
        packedData = null;
        halfPackedData = null;
        dataOffsets = null;
        halfDataOffsets = null;
        alphaData = null;
        halfAlphaData = null;
        alphaOffsets = null;
        halfAlphaOffsets = null;
        System.gc();
    }

    /**
     * Selects the palette used for indexed tiles, the image taken from paletteImages or
     * halfImages, and the cache row; the value is not range-checked here.
     */
    public final void setPaletteIndex(int frameIdx) {
        paletteIndex = frameIdx;
    }

    /**
     * Preloads tile image data so all tiles are cached and ready to render for a given palette
     *
     * @param index Palette index to preload
     */
    public final void preloadPalette(int index) {
        // getTileImage and renderTile read the static halfSize flag and the paletteIndex field, so both
        // are set per pass and restored afterwards.
        boolean prevHalfSize = Animation.halfSize; // store previous state
        int prevPaletteIndex = paletteIndex;

        paletteIndex = index;
        // Both sizes are baked for every tile, so filling the cache for one palette takes 2 *
        // tileCount renders.
        for (int i = 0; i < tileCount; i++) {
            Animation.halfSize = false;
            getTileImage(i);
            Animation.halfSize = true;
            getTileImage(i);
        }
        paletteIndex = prevPaletteIndex;

        Animation.halfSize = prevHalfSize; // restore previous state
    }

    /**
     * Builds the half-size data used in halfSize mode, optionally converting colors to tinted grayscale.
     */
    public final void buildImages(boolean preserve, boolean tintGrayscale) {
        if ((drawFlags & 1) == 0) {
            // create half-size images
            int imageCount = paletteImages.length;
            halfImages = new ImageHolder[imageCount];
            // All images are read with the first image's width and height into one shared buffer.
            int w = paletteImages[0].image.getWidth();
            int h = paletteImages[0].image.getHeight();
            int[] pixels = new int[w * h];
            for (int frame = 0; frame < imageCount; ++frame) {
                paletteImages[frame].getRgb(pixels, w, 0, 0, w, h);
                int out = 0;
                int total = w * h;
                for (int y = 0; y < total; y += w << 1) {
                    int rowEnd = y + w;
                    // The compaction works in place: after k row pairs the write index is k *
                    // ceil(w / 2), while reading starts at 2k * w, so the write index never passes
                    // the read index.
                    for (int x = y; x < rowEnd; x += 2) {
                        pixels[out++] = tintGrayscale ? applyTint(pixels[x]) : pixels[x];
                    }
                }
                // Dimensions round up: a 5x5 image keeps columns and rows 0, 2 and 4, giving 3x3.
                halfImages[frame] = Images.createRgbImage(pixels, (w >> 1) + (w & 1), (h >> 1) + (h & 1), 256);
            }

            // With preserve false the full-size images are dropped, so afterwards only half-size
            // drawing has images.
            if (!preserve) { // release resources
                paletteImages = null;
            }
            System.gc();
            return;
        }

        // generate compacted bitmap data
        halfDataOffsets = new int[tileCount + 1];
        // bitDepth is the bits per pixel, 1 to 8 for formats 17 to 24.
        int bitDepth = pixelFormat - 17 + 1; // 1 pixel = N bits
        int halfBytes = 0;
        // The buffer is sized as half the pixels, rounded up in each direction, times the bit
        // depth, plus one padding byte per row pair for depths other than 8.
        for (int tile = 0; tile < tileCount; ++tile) {
            halfBytes += ((tileWidths[tile] >> 1) + (tileWidths[tile] & 1)) * ((tileHeights[tile] >> 1) + (tileHeights[tile] & 1)) * bitDepth >> 3;
            if ((bitDepth & 7) != 0) { // padding per row
                halfBytes += tileHeights[tile] >> 1;
            }
        }
        halfPackedData = new byte[halfBytes];

        int mask = (1 << bitDepth) - 1;
        int dstBitOffset = 0;
        for (int tile = 0; tile < tileCount; ++tile) {
            int rowBits = tileWidths[tile] * bitDepth;
            // Source rows lie rowBits apart with no padding; stepping two rows and two pixels at a
            // time keeps every second pixel of every second row.
            for (int srcBitOffset = dataOffsets[tile] << 3; srcBitOffset < dataOffsets[tile + 1] << 3; srcBitOffset += rowBits << 1) {
                int srcRowBitOffset = srcBitOffset + rowBits;
                for (int j = srcBitOffset; j < srcRowBitOffset; j += bitDepth << 1) {
                    // halfPackedData starts zeroed, so OR-ing each pixel into its slot, most
                    // significant first, builds up the bytes.
                    halfPackedData[dstBitOffset >> 3] |= (packedData[j >> 3] >> 8 - bitDepth - (j & 7) & mask) << 8 - bitDepth - (dstBitOffset & 7);
                    dstBitOffset += bitDepth;
                }

                // Each half-size row starts on a byte boundary. Example: width 5 at 4 bits keeps
                // three pixels, 12 bits, padded to 16.
                if ((dstBitOffset & 7) != 0) { // align to a byte boundary
                    dstBitOffset = (dstBitOffset >> 3 << 3) + 8;
                }
            }

            // halfDataOffsets[0] stays 0, and each later entry marks where the next tile begins.
            halfDataOffsets[tile + 1] = dstBitOffset >> 3;
        }
        // generate compacted alpha data
        if ((drawFlags & 4) != 0) {
            // Alpha bytes are halved the same way, one byte per pixel with no padding.
            halfAlphaOffsets = new int[tileCount + 1];
            int alphaSize = 0;
            for (int tile = 0; tile < tileCount; ++tile) {
                alphaSize += ((tileWidths[tile] >> 1) + (tileWidths[tile] & 1)) * ((tileHeights[tile] >> 1) + (tileHeights[tile] & 1));
            }

            halfAlphaData = new byte[alphaSize];
            int outIndex = 0;
            for (int tile = 0; tile < tileCount; ++tile) {
                for (int i = alphaOffsets[tile]; i < alphaOffsets[tile + 1]; i += tileWidths[tile] << 1) {
                    int rowEnd = i + tileWidths[tile];

                    for (int j = i; j < rowEnd; j += 2) {
                        halfAlphaData[outIndex++] = alphaData[j];
                    }
                }

                halfAlphaOffsets[tile + 1] = outIndex;
            }
        }

        // apply tint palette
        for (int palette = 0; palette < palettes.length; ++palette) {
            // Palettes are changed in place, so each call with tintGrayscale true tints the
            // already tinted colors again; full-size and half-size indexed drawing share these
            // palettes.
            for (int color = 0; color < palettes[palette].length; ++color) {
                palettes[palette][color] = tintGrayscale ? applyTint(palettes[palette][color]) : palettes[palette][color];
            }
        }

        // With preserve false only the half-size pixel and alpha data remain, so full-size indexed
        // rendering has no pixel data to read.
        if (!preserve) { // release resources
            packedData = null;
            dataOffsets = null;
            if ((drawFlags & 4) != 0) {
                alphaData = null;
                alphaOffsets = null;
            }
        }
        System.gc();
    }
    private static int[] targetBuffer;
}
