/*
 * Renders the tile-map background into an off-screen surface and keeps it in step with the camera.
 * It uses one of two schemes, chosen by useFixedViewport: a view-sized surface scrolled in pixels,
 * where only newly exposed strips are redrawn through dirty rectangles, or a tile-granular ring
 * buffer one column and one row larger than the 240 by 300 view. initTileSettings must run before
 * createSurfaces and loadTileSet, since both use the sizes it sets; each frame, updateView
 * refreshes the surface and paintViewport copies the wrapped surface to the screen in pieces. When
 * useColorTable is set, sprites registered by readColorEntry are added into a second buffer and
 * multiplied into the tile pixels. The class also holds a grid of 4-bit cell values, loaded by
 * loadCellMap and queried by pixel position.
 */
package unnamed;

import java.io.IOException;

//all the rendering stuff
public final class Settings {
   private static int paletteSize;
   /**
    * Sprite group ids indexed by a cell's tile byte; drawCell skips a cell whose entry is
    * negative.
    */
   public static short[] palette;
   /**
    * Two bytes per map cell, row-major with mapCols cells per row: a tile index, where 255 means
    * empty, followed by a flags byte.
    */
   public static byte[] tileMap;
   private static int tileWidth;
   private static int tileHeight;
   private static int mapCols;
   private static int mapRows;
   private static int mapTileCount;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   private static int gridWidth;
   private static int gridHeight;
   /**
    * Holds tile pixels before they are copied to the surface; callers split regions until width
    * times height is at most its 12288 ints.
    */
   private static int[] scratchBuffer;
   /**
    * Packed 4-bit cell values, two per byte, with the even index in the low nibble.
    */
   public static byte[] nibbleData;
   public static int gridCols;
   public static int gridRows;
   public static int cellCount;
   public static int cellWidth;
   public static int cellHeight;
   /**
    * Enables the color-entry shading pass and the buffers that initTileSettings allocates for it.
    */
   static boolean useColorTable = true;
   /**
    * When set, tiles are drawn into scratchBuffer and copied with drawRGB; when clear, they are
    * drawn straight onto graphics.
    */
   static boolean useDirectDraw = true;
   /**
    * Chooses the pixel-scrolled, view-sized surface over the tile ring buffer; read by
    * createSurfaces, updateView and paintViewport.
    */
   static boolean useFixedViewport = true;
   /**
    * Index into Game.sheets of the sheet that cell sprites come from; stays -1 until loadTileSet
    * succeeds.
    */
   private static int tileSheet = -1;
   public static ImageHolder surface;
   public static Painter graphics;
   /**
    * Forces a full redraw on the next updateView, which clears it again.
    */
   public static boolean viewReset;
   /**
    * Tiles buffered per axis in ring mode, one more than the view needs, so a view that is not
    * tile-aligned still fits.
    */
   private static int visibleCols;
   private static int visibleRows;
   private static int bufferWidth;
   private static int bufferHeight;
   /**
    * Ring mode: map column held at buffer column ringX. Buffer columns from ringX to the end, then
    * from 0, hold consecutive map columns starting here. Rows use ringY and tileOffsetY the same
    * way.
    */
   private static int tileOffsetX;
   private static int tileOffsetY;
   private static int ringX;
   private static int ringY;
   /**
    * Fixed mode: the surface column shown at screen x 0. Surface columns wrap at viewWidth, so
    * world column scrollX sits at this offset; bufferOffsetY does the same for rows.
    */
   private static int bufferOffsetX;
   private static int bufferOffsetY;
   /**
    * Camera position at the last fixed-mode update; every assignment in this class keeps it equal
    * to scrollX (and prevY to scrollY).
    */
   private static int prevX;
   private static int prevY;
   private static int scrollX;
   private static int scrollY;
   private static int viewWidth;
   private static int viewHeight;
   private static int dirtyCount;
   private static int dirtyState;
   private static int colorCount;
   private static int fillColor;
   private static int colorOffsetX;
   private static int colorOffsetY;
   /**
    * Regions to redraw in fixed mode this frame; only the first dirtyCount entries are valid.
    */
   public static DirtyRect[] dirtyRects;
   private static int[] colorBuffer;
   /**
    * Distinct red<<16|green<<8|blue colors of the color entries, in first-seen order; only the
    * first colorCount are used, at most 100.
    */
   private static int[] colorKeys;
   /**
    * 32 by 32 table indexed by (tile channel << 5) + shade channel, both 5-bit values, giving a
    * 5-bit result.
    */
   private static byte[] shadeTable;
   /**
    * For each color key, 256 scaled copies in the 9-bit-per-channel layout, filled by
    * buildShadeTables.
    */
   private static int[][] shadedPalettes;
   private static short colorEntryCount;
   /**
    * Seven shorts per entry (id, sprite, x, y, color index, blend start, blend end), with room for
    * 200 entries.
    */
   private static short[] colorEntries;

   static void initTileSettings() {
      tileWidth = 32;
      tileHeight = 32;
      cellWidth = 8;
      cellHeight = 8;
      switch(Game.levelKind) {
      // Level kinds 2 and 3 halve all sizes and then fall through to the shared setup.
      case 2:
      case 3:
         tileWidth >>= 1;
         tileHeight >>= 1;
         cellWidth >>= 1;
         cellHeight >>= 1;
      default:
         // Rounds the view up to whole tiles and adds one spare: with 32-pixel tiles, (240 + 31) /
         // 32 + 1 = 9 columns and (300 + 31) / 32 + 1 = 11 rows, giving a 288 by 352 buffer;
         // 16-pixel tiles give 16 by 20.
         visibleCols = (240 + tileWidth - 1) / tileWidth + 1;
         visibleRows = (300 + tileHeight - 1) / tileHeight + 1;
         bufferWidth = visibleCols * tileWidth;
         bufferHeight = visibleRows * tileHeight;
         if (useColorTable) {
            // Same size as scratchBuffer, because the shading pass fills both for the same region.
            colorBuffer = new int[12288];
            shadeTable = new byte[1024];

            int channel;
            // Example: channel 16 with shade 16 gives 16 * 16 * 7 / 124 = 14; channel 31 with
            // shade 31 gives 54, capped to 31.
            for(channel = 0; channel < 32; ++channel) {
               for(int shade = 0; shade < 32; ++shade) {
                  int idx = (channel << 5) + shade;
                  int v;
                  if ((v = channel * shade * 7 / 124) > 31) {
                     v = 31;
                  }

                  shadeTable[idx] = (byte)v;
               }
            }

            // The sizes cap color keys at 100 and entries at 200, with seven shorts each;
            // readColorEntry enforces both limits.
            colorKeys = new int[100];
            shadedPalettes = new int[100][256];
            colorEntryCount = 0;
            colorEntries = new short[1400];
            // Default shade fill; readColorHeader replaces it.
            fillColor = 39398550;
         }

      }
   }

   static void createSurfaces() {
      if (useFixedViewport) {
         // A view-sized surface that wraps at bufferOffsetX and bufferOffsetY, so viewWidth and
         // viewHeight are only set in this mode.
         Settings.surface = Images.createImageHolder(240, 300);
         viewWidth = 240;
         viewHeight = 300;
      } else {
         // Ring mode needs bufferWidth and bufferHeight from initTileSettings, so that method must
         // run first.
         Settings.surface = Images.createImageHolder(bufferWidth, bufferHeight);
      }

      graphics = Settings.surface.getGraphics();
      if (useDirectDraw || useColorTable) {
         scratchBuffer = new int[12288];
      }

   }

   /**
    * Reads the palette and cell map for one level from the pack stream, and derives the map size
    * in pixels from it.
    */
   static void loadTileSet(int streamId) {
      // Any exception ends loading silently, and fields assigned before the failure keep their new
      // values.
      try {
         // Stream layout: layer byte (an index into Game.layerSheets), palette count byte (0 to 255),
         // that many shorts, column and row bytes (each 0 to 255), then two bytes per map cell.
         // The pixel sizes use the tile size, so initTileSettings must run first.
         PackStream str = new PackStream(streamId);
         tileSheet = Game.layerSheets[str.read()];
         Settings.palette = new short[paletteSize = str.read() & 255];

         int i;
         for(i = 0; i < paletteSize; ++i) {
            Settings.palette[i] = str.readShort();
         }

         mapCols = str.read() & 255;
         mapRows = str.read() & 255;
         mapTileCount = mapCols * mapRows;
         mapPixelWidth = mapCols * tileWidth;
         mapPixelHeight = mapRows * tileHeight;
         // Two bytes per cell, in the layout drawCell reads.
         tileMap = MathUtil.readBytes(str, mapTileCount << 1, null);
         str.close();
         PackStream.closeCached();
      } catch (Exception e) {
      }

   }

   /**
    * Brings the surface up to date with Camera.viewX and Camera.viewY. Fixed mode scrolls a pixel
    * ring and redraws exposed strips through dirty rectangles; ring mode shifts whole tile columns
    * and rows. Both fall back to a full redraw when the move is a full view or more.
    */
   static void updateView() {
      if (useFixedViewport) {
         int newX = Camera.viewX;
         int newY = Camera.viewY;
         dirtyState = 0;
         if (viewReset) {
            resetView(newX, newY);
            viewReset = false;
         } else {
            // Each frame starts a fresh list; the loop below draws only what this update adds.
            clearDirtyRects();
            dirtyCount = 0;
            int xDelta;
            // A move of a full view width or more shares nothing with the old picture, so it takes
            // the reset path.
            if ((xDelta = newX - prevX) > -viewWidth && xDelta < viewWidth) {
               int yDelta;
               int oldOffset;
               if (xDelta != 0) {
                  oldOffset = bufferOffsetX;
                  // Wrap past the right end: the exposed world columns start at scrollX +
                  // viewWidth and fill the surface from oldOffset to the end, then from 0.
                  // Example: offset 230 and delta 20 give offset 10, with strips (src 230, width
                  // 10) and (src 0, width 10).
                  if ((bufferOffsetX += xDelta) >= viewWidth) {
                     bufferOffsetX -= viewWidth;
                     markHorizontalStripDirty(scrollX + viewWidth, oldOffset, viewWidth - oldOffset);
                     markHorizontalStripDirty(scrollX + viewWidth + (viewWidth - oldOffset), 0, bufferOffsetX);
                  } else if (bufferOffsetX < 0) {
                     bufferOffsetX += viewWidth;
                     markHorizontalStripDirty(scrollX + xDelta, bufferOffsetX, viewWidth - bufferOffsetX);
                     markHorizontalStripDirty(scrollX + xDelta + viewWidth - bufferOffsetX, 0, oldOffset);
                  } else if (xDelta > 0) {
                     // No wrap: the delta columns right of the old view are drawn at the old
                     // offset.
                     markHorizontalStripDirty(scrollX + viewWidth, oldOffset, xDelta);
                  } else {
                     markHorizontalStripDirty(scrollX + xDelta, oldOffset + xDelta, -xDelta);
                  }
               }

               // X is committed before Y, so the vertical strips below span the new X range. The
               // horizontal strips, drawn at the old Y, and the vertical strips, drawn at the new
               // X, together cover the whole new view.
               scrollX = newX;
               prevX = newX;
               if (dirtyState != -1) {
                  dirtyState = dirtyCount;
               }

               if ((yDelta = newY - prevY) > -viewHeight && yDelta < viewHeight) {
                  if (yDelta != 0) {
                     oldOffset = bufferOffsetY;
                     if ((bufferOffsetY += yDelta) >= viewHeight) {
                        bufferOffsetY -= viewHeight;
                        markVerticalStripDirty(scrollY + viewHeight, oldOffset, viewHeight - oldOffset);
                        markVerticalStripDirty(scrollY + viewHeight + (viewHeight - oldOffset), 0, bufferOffsetY);
                     } else if (bufferOffsetY < 0) {
                        bufferOffsetY += viewHeight;
                        markVerticalStripDirty(scrollY + yDelta, bufferOffsetY, viewHeight - bufferOffsetY);
                        markVerticalStripDirty(scrollY + yDelta + viewHeight - bufferOffsetY, 0, oldOffset);
                     } else if (yDelta > 0) {
                        markVerticalStripDirty(scrollY + viewHeight, oldOffset, yDelta);
                     } else {
                        markVerticalStripDirty(scrollY + yDelta, oldOffset + yDelta, -yDelta);
                     }
                  }

                  scrollY = newY;
                  prevY = newY;
               } else {
                  // A reset sets dirtyCount to 0, dropping any horizontal strips queued above in
                  // favor of one full-view rectangle.
                  resetView(newX, newY);
               }
            } else {
               resetView(newX, newY);
            }
         }

         // Each rectangle renders world (x, y) into surface (srcX, srcY). A frame adds at most 8:
         // two horizontal strip pieces, each split in two by bufferOffsetY, and two vertical strip
         // pieces likewise.
         // After a reset it adds just one.
         for(int idx = 0; idx < dirtyCount; ++idx) {
            DirtyRect dirty;
            drawTilesClipped((dirty = dirtyRects[idx]).srcX, dirty.srcY, dirty.width, dirty.height, dirty.x, dirty.y, false);
         }

         return;
      }

      // Ring mode. offset is the camera's distance from the pixel start of map column tileOffsetX;
      // it must stay between 0 and bufferWidth - 240 for the view to fit inside the buffered
      // tiles.
      int offset;
      int shift;
      int overflow;
      if (!viewReset) {
         if ((offset = Camera.viewX - tileOffsetX * tileWidth) < 0) {
            // Columns to add on the left, rounded up: with 32-pixel tiles, offset -5 gives (31 +
            // 5) / 32 = 1 and offset -33 gives 2. Needing the whole ring or more forces a reset.
            if ((shift = (tileWidth - 1 - offset) / tileWidth) >= visibleCols) {
               viewReset = true;
            } else {
               ringX -= shift;
               tileOffsetX -= shift;
               // The new columns wrapped past buffer column 0. Example with 9 columns: ringX 1 and
               // shift 3 give ringX -2 and overflow 1, so map column tileOffsetX + 2 goes to
               // buffer column 0 and map columns tileOffsetX and tileOffsetX + 1 go to buffer
               // columns 7 and 8.
               if (ringX < 0) {
                  overflow = shift + ringX;
                  if (overflow != 0) {
                     drawHorizontalStrip(0, overflow, tileOffsetX - ringX);
                  }

                  ringX += visibleCols;
                  drawHorizontalStrip(ringX, shift - overflow, tileOffsetX);
               } else {
                  drawHorizontalStrip(ringX, shift, tileOffsetX);
               }
            }
         } else if (offset > bufferWidth - 240) {
            // Columns to add on the right, rounded up: with a 288-pixel buffer, offset 50 exceeds
            // 48 by 2 and gives shift 1.
            if ((shift = (offset - (bufferWidth - 240) + (tileWidth - 1)) / tileWidth) >= visibleCols) {
               viewReset = true;
            } else {
               // Non-negative when the new columns run past the last buffer column: they fill from
               // ringX to the end, then overflow columns from 0. They replace the oldest columns,
               // which start at ringX.
               overflow = ringX + shift - visibleCols;
               if (overflow >= 0) {
                  drawHorizontalStrip(ringX, visibleCols - ringX, tileOffsetX + visibleCols);
                  if (overflow != 0) {
                     drawHorizontalStrip(0, overflow, tileOffsetX + visibleCols + visibleCols - ringX);
                  }

                  ringX = overflow;
               } else {
                  drawHorizontalStrip(ringX, shift, tileOffsetX + visibleCols);
                  ringX += shift;
               }

               // The strips above were drawn with the old tileOffsetX, so it only moves after
               // them.
               tileOffsetX += shift;
            }
         }
      }

      // Rows follow the same scheme as columns. They run after the column update, so row strips
      // are drawn across the already-shifted columns.
      if (!viewReset) {
         if ((offset = Camera.viewY - tileOffsetY * tileHeight) < 0) {
            if ((shift = (tileHeight - 1 - offset) / tileHeight) >= visibleRows) {
               viewReset = true;
            } else {
               ringY -= shift;
               tileOffsetY -= shift;
               if (ringY < 0) {
                  overflow = shift + ringY;
                  if (overflow != 0) {
                     drawVerticalStrip(0, overflow, tileOffsetY - ringY);
                  }

                  ringY += visibleRows;
                  drawVerticalStrip(ringY, shift - overflow, tileOffsetY);
               } else {
                  drawVerticalStrip(ringY, shift, tileOffsetY);
               }
            }
         } else if (offset > bufferHeight - 300) {
            if ((shift = (offset - (bufferHeight - 300) + (tileHeight - 1)) / tileHeight) >= visibleRows) {
               viewReset = true;
            } else {
               overflow = ringY + shift - visibleRows;
               if (overflow >= 0) {
                  drawVerticalStrip(ringY, visibleRows - ringY, tileOffsetY + visibleRows);
                  if (overflow != 0) {
                     drawVerticalStrip(0, overflow, tileOffsetY + visibleRows + visibleRows - ringY);
                  }

                  ringY = overflow;
               } else {
                  drawVerticalStrip(ringY, shift, tileOffsetY + visibleRows);
                  ringY += shift;
               }

               tileOffsetY += shift;
            }
         }
      }

      if (viewReset) {
         viewReset = false;
         // A full rebuild puts the camera's tile at buffer column and row 0. It is clamped so the
         // buffered block does not pass the map's right or bottom edge.
         tileOffsetX = Camera.viewX / tileWidth;
         if (tileOffsetX > mapCols - visibleCols) {
            tileOffsetX = mapCols - visibleCols;
         }

         tileOffsetY = Camera.viewY / tileHeight;
         if (tileOffsetY > mapRows - visibleRows) {
            tileOffsetY = mapRows - visibleRows;
         }

         ringX = 0;
         ringY = 0;
         drawTiles(0, 0, visibleCols, visibleRows, tileOffsetX, tileOffsetY);
      }

   }

   /**
    * Draws cols buffer columns from bufCol through every buffered row. The wrapped rows (buffer
    * rows 0 to ringY - 1) hold the later map rows, tileOffsetY + visibleRows - ringY onward, so
    * the strip is drawn in two parts when ringY is nonzero.
    */
   private static void drawHorizontalStrip(int bufCol, int cols, int mapCol) {
      if (ringY > 0) {
         drawTiles(bufCol, 0, cols, ringY, mapCol, tileOffsetY + visibleRows - ringY);
         drawTiles(bufCol, ringY, cols, visibleRows - ringY, mapCol, tileOffsetY);
      } else {
         drawTiles(bufCol, 0, cols, visibleRows, mapCol, tileOffsetY);
      }

   }

   /**
    * Row counterpart of drawHorizontalStrip, split at ringX the same way.
    */
   private static void drawVerticalStrip(int bufRow, int rows, int mapRow) {
      if (ringX > 0) {
         drawTiles(0, bufRow, ringX, rows, tileOffsetX + visibleCols - ringX, mapRow);
         drawTiles(ringX, bufRow, visibleCols - ringX, rows, tileOffsetX, mapRow);
      } else {
         drawTiles(0, bufRow, visibleCols, rows, tileOffsetX, mapRow);
      }

   }

   /**
    * Draws a block of whole tiles, given in buffer tile units, at its buffer position. In the path
    * without direct draw, it paints straight onto the surface: cells, then decorations, then
    * shading.
    */
   private static void drawTiles(int bufCol, int bufRow, int cols, int rows, int mapCol, int mapRow) {
      if (useDirectDraw) {
         drawTilesBuffered(bufCol, bufRow, cols, rows, mapCol, mapRow);
      } else {
         int left = bufCol * tileWidth;
         int top = bufRow * tileHeight;
         int width = cols * tileWidth;
         int height = rows * tileHeight;
         int worldX = mapCol * tileWidth;
         int worldY = mapRow * tileHeight;
         graphics.setClip(left, top, width, height);
         Animation.setRenderer(graphics);
         int right = left + width;
         int bottom = top + height;
         // Map cell index of the block's top-left tile; each row advances by mapCols.
         int rowStart = mapCol + mapRow * mapCols;

         for(int y = top; y < bottom; rowStart += mapCols) {
            int cell = rowStart;

            for(int x = left; x < right; ++cell) {
               drawCell(cell, x, y);
               x += tileWidth;
            }

            y += tileHeight;
         }

         renderRegion(left, top, width, height, worldX, worldY);
         if (useColorTable) {
            drawShadedRegion(left, top, width, height, worldX, worldY);
         }

      }
   }

   /**
    * Draws a block of whole tiles through scratchBuffer, adds the decorations and optional
    * shading, then copies the pixels to the surface at bufCol and bufRow.
    */
   private static void drawTilesBuffered(int bufCol, int bufRow, int cols, int rows, int mapCol, int mapRow) {
      int width = cols * tileWidth;
      int height = rows * tileHeight;
      // split regions that do not fit into the scratch buffer
      if (width * height > 12288) {
         // Halves the longer side in tiles. Example: 9 by 11 tiles at 32 pixels is 101376 pixels,
         // so it splits into rows of 5 and 6 and recurses until each part fits.
         if (cols > rows) {
            drawTilesBuffered(bufCol, bufRow, cols >> 1, rows, mapCol, mapRow);
            drawTilesBuffered(bufCol + (cols >> 1), bufRow, cols - (cols >> 1), rows, mapCol + (cols >> 1), mapRow);
         } else {
            drawTilesBuffered(bufCol, bufRow, cols, rows >> 1, mapCol, mapRow);
            drawTilesBuffered(bufCol, bufRow + (rows >> 1), cols, rows - (rows >> 1), mapCol, mapRow + (rows >> 1));
         }
      } else {
         MathUtil.fillPattern(scratchBuffer, 0);
         Animation.renderMode = 3;
         // Tiles are drawn at block-local coordinates starting at 0, so the scratch row stride is
         // the block width.
         Animation.setTargetBuffer(scratchBuffer, width);
         Animation.setClip(width, height);
         int rowStart = mapCol + mapRow * mapCols;

         for(int y = 0; y < height; rowStart += mapCols) {
            int cell = rowStart;

            for(int x = 0; x < width; ++cell) {
               drawCell(cell, x, y);
               x += tileWidth;
            }

            y += tileHeight;
         }

         int left = bufCol * tileWidth;
         int top = bufRow * tileHeight;
         int worldX = mapCol * tileWidth;
         int worldY = mapRow * tileHeight;
         // The camera points at the region's world origin only around Game.drawDecorations and is
         // restored right after, since paintViewport and later frames read the real camera.
         int savedX = Camera.viewX;
         int savedY = Camera.viewY;
         Camera.viewX = worldX;
         Camera.viewY = worldY;
         Game.setBounds(worldX, worldY, bufferWidth, bufferHeight);
         Game.drawDecorations();
         Camera.viewX = savedX;
         Camera.viewY = savedY;
         // Shade pass: color entries are drawn in mode 4 into colorBuffer over the fill color,
         // then applyShade multiplies them into the tile pixels.
         if (useColorTable) {
            Animation.renderMode = 4;
            MathUtil.fillPattern(colorBuffer, fillColor);
            Animation.setTargetBuffer(colorBuffer, width);
            int entry = 0;

            for(int entryOffset = 0; entry < colorEntryCount; entryOffset += 7) {
               drawColorEntry(entryOffset, worldX, worldY);
               ++entry;
            }

            applyShade(scratchBuffer, colorBuffer, width * height);
         }

         graphics.setClip(left, top, width, height);
         graphics.drawRGB(scratchBuffer, width, left, top, width, height, false);
         Animation.renderMode = 0;
      }

   }

   /**
    * Fixed-mode counterpart of drawTiles, working in pixels rather than tiles. It draws the world
    * rectangle at (worldX, worldY) into the surface at (left, top) and handles tiles that straddle
    * the region's edges.
    */
   private static void drawTilesClipped(int left, int top, int width, int height, int worldX, int worldY, boolean offscreen) {
      // split regions that do not fit into the scratch buffer
      if (width * height > 12288) {
         // Halves the longer pixel side until width times height fits the 12288-int buffers.
         if (width > height) {
            drawTilesClipped(left, top, width >> 1, height, worldX, worldY, offscreen);
            drawTilesClipped(left + (width >> 1), top, width - (width >> 1), height, worldX + (width >> 1), worldY, offscreen);
         } else {
            drawTilesClipped(left, top, width, height >> 1, worldX, worldY, offscreen);
            drawTilesClipped(left, top + (height >> 1), width, height - (height >> 1), worldX, worldY + (height >> 1), offscreen);
         }

      } else {
         int firstCol;
         int firstRow;
         int rowStart;
         int startX;
         if (useDirectDraw) {
            MathUtil.fillPattern(scratchBuffer, 0);
            Animation.renderMode = 3;
            Animation.setTargetBuffer(scratchBuffer, width);
            Animation.setClip(width, height);
            // Starts at the tile holding worldX and clips its hidden part off. Example: worldX 70
            // with 32-pixel tiles gives firstCol 2 and startX 64 - 70 = -6.
            firstCol = worldX / tileWidth;
            firstRow = worldY / tileHeight;
            rowStart = firstCol + firstRow * mapCols;
            startX = firstCol * tileWidth - worldX;

            for(int y = firstRow * tileHeight - worldY; y < height; rowStart += mapCols) {
               int cell = rowStart;

               for(int x = startX; x < width; ++cell) {
                  drawCell(cell, x, y);
                  x += tileWidth;
               }

               y += tileHeight;
            }

            int savedX = Camera.viewX;
            int savedY = Camera.viewY;
            Camera.viewX = worldX;
            Camera.viewY = worldY;
            // Unlike drawTilesBuffered, this limits decorations to the region's own width and
            // height.
            Game.setBounds(worldX, worldY, width, height);
            Game.drawDecorations();
            Camera.viewX = savedX;
            Camera.viewY = savedY;
         } else {
            graphics.setClip(left, top, width, height);
            Animation.setRenderer(graphics);
            firstCol = worldX / tileWidth;
            firstRow = worldY / tileHeight;
            rowStart = firstCol + firstRow * mapCols;
            // Same tile walk as the direct path, shifted by left and top because it draws straight
            // onto the surface.
            startX = firstCol * tileWidth - worldX + left;

            for(int y = firstRow * tileHeight - worldY + top; y < height + top; rowStart += mapCols) {
               int cell = rowStart;

               for(int x = startX; x < width + left; ++cell) {
                  drawCell(cell, x, y);
                  x += tileWidth;
               }

               y += tileHeight;
            }

            renderRegion(left, top, width, height, worldX, worldY);
         }

         if (useColorTable) {
            if (useDirectDraw) {
               Animation.renderMode = 4;
               MathUtil.fillPattern(colorBuffer, fillColor);
               Animation.setTargetBuffer(colorBuffer, width);
               int entry = 0;

               for(int entryOffset = 0; entry < colorEntryCount; entryOffset += 7) {
                  drawColorEntry(entryOffset, worldX, worldY);
                  ++entry;
               }

               applyShade(scratchBuffer, colorBuffer, width * height);
            } else {
               // Without direct draw the tiles are already on the surface, so drawShadedRegion
               // reads them back to shade them.
               drawShadedRegion(left, top, width, height, worldX, worldY);
            }
         }

         if (useDirectDraw) {
            if (offscreen) {
               ((Painter)null).setClip(left, top, width, height);
               ((Painter)null).drawRGB(scratchBuffer, width, left, top, width, height, false);
            } else {
               graphics.setClip(left, top, width, height);
               graphics.drawRGB(scratchBuffer, width, left, top, width, height, false);
            }
         }

         // Resets the render mode that the direct and shading paths switched to.
         Animation.renderMode = 0;
      }
   }

   /**
    * Draws decorations onto graphics for the world rectangle at (worldX, worldY). The camera is
    * moved to worldX - left for the duration, so camera-relative positions come out offset by
    * left: for worldX 500 and left 40, the camera is 460. The camera is then restored.
    */
   private static void renderRegion(int left, int top, int width, int height, int worldX, int worldY) {
      int savedX = Camera.viewX;
      int savedY = Camera.viewY;
      Camera.viewX = worldX - left;
      Camera.viewY = worldY - top;
      Game.setBounds(worldX, worldY, width, height);
      Game.drawDecorations();
      Camera.viewX = savedX;
      Camera.viewY = savedY;
   }

   /**
    * Copies the current picture from the surface to g at screen origin. In fixed mode the wrapped
    * surface is unrolled into up to four pieces; in ring mode the surface is drawn with clips at
    * each wrap seam.
    */
   static void paintViewport(Painter g) {
      if (useFixedViewport) {
         // Pieces are skipped when they have zero width or height. Example: offsets (10, 0) on 240
         // by 300 draw surface columns 10 to 239 at screen x 0 and columns 0 to 9 at screen x 230.
         if (viewWidth - bufferOffsetX != 0) {
            if (viewHeight - bufferOffsetY != 0) {
               g.drawRegion(surface, bufferOffsetX, bufferOffsetY, viewWidth - bufferOffsetX, viewHeight - bufferOffsetY, 0, 0, 0, 20);
            }

            if (bufferOffsetY != 0) {
               g.drawRegion(surface, bufferOffsetX, 0, viewWidth - bufferOffsetX, bufferOffsetY, 0, 0, viewHeight - bufferOffsetY, 20);
            }
         }

         if (bufferOffsetX != 0) {
            if (viewHeight - bufferOffsetY != 0) {
               g.drawRegion(surface, 0, bufferOffsetY, bufferOffsetX, viewHeight - bufferOffsetY, 0, viewWidth - bufferOffsetX, 0, 20);
            }

            if (bufferOffsetY != 0) {
               g.drawRegion(surface, 0, 0, bufferOffsetX, bufferOffsetY, 0, viewWidth - bufferOffsetX, viewHeight - bufferOffsetY, 20);
            }
         }

      } else {
         // Camera position in buffer pixels, where buffer column 0 stands for map column
         // tileOffsetX - ringX. Columns before ringX hold later map columns, so viewX can reach
         // past bufferWidth.
         int viewX = Camera.viewX - (tileOffsetX - ringX) * tileWidth;
         int viewY = Camera.viewY - (tileOffsetY - ringY) * tileHeight;
         int rightWidth;
         int drawX;
         int bottomHeight;
         int drawY;
         int topHeight;
         int wrapY;
         // A negative rightWidth means the view lies wholly in the wrapped columns, and the image
         // is shifted one buffer width further.
         if ((rightWidth = bufferWidth - viewX) < 0) {
            drawX = 0 + bufferWidth - viewX;
            if ((bottomHeight = bufferHeight - viewY) < 0) {
               drawY = 0 + bufferHeight - viewY;
               g.setClip(0, 0, 240, 300);
               g.drawImage(surface, drawX, drawY, 0);
            } else if (bottomHeight > 300) {
               drawY = 0 - viewY;
               g.setClip(0, 0, 240, 300);
               g.drawImage(surface, drawX, drawY, 0);
            } else {
               topHeight = 300 - bottomHeight;
               drawY = 0 - viewY;
               wrapY = 0 + bufferHeight - viewY;
               g.setClip(0, 0, 240, bottomHeight);
               g.drawImage(surface, drawX, drawY, 0);
               g.setClip(0, wrapY, 240, topHeight);
               g.drawImage(surface, drawX, wrapY, 0);
            }
         } else if (rightWidth > 240) {
            drawX = 0 - viewX;
            if ((bottomHeight = bufferHeight - viewY) < 0) {
               drawY = 0 + bufferHeight - viewY;
               g.setClip(0, 0, 240, 300);
               g.drawImage(surface, drawX, drawY, 0);
            } else if (bottomHeight > 300) {
               drawY = 0 - viewY;
               g.setClip(0, 0, 240, 300);
               g.drawImage(surface, drawX, drawY, 0);
            } else {
               topHeight = 300 - bottomHeight;
               drawY = 0 - viewY;
               wrapY = 0 + bufferHeight - viewY;
               g.setClip(0, 0, 240, bottomHeight);
               g.drawImage(surface, drawX, drawY, 0);
               g.setClip(0, wrapY, 240, topHeight);
               g.drawImage(surface, drawX, wrapY, 0);
            }
         } else {
            // The view crosses the seam. Example: bufferWidth 288 and viewX 200 show buffer
            // columns 200 to 287 at screen 0 to 87, then buffer column 0 onward at screen 88.
            int leftWidth = 240 - rightWidth;
            drawX = 0 - viewX;
            int wrapX = 0 + bufferWidth - viewX;
            if ((bottomHeight = bufferHeight - viewY) < 0) {
               drawY = 0 + bufferHeight - viewY;
               g.setClip(0, 0, rightWidth, 300);
               g.drawImage(surface, drawX, drawY, 0);
               g.setClip(wrapX, 0, leftWidth, 300);
               g.drawImage(surface, wrapX, drawY, 0);
            } else if (bottomHeight > 300) {
               drawY = 0 - viewY;
               g.setClip(0, 0, rightWidth, 300);
               g.drawImage(surface, drawX, drawY, 0);
               g.setClip(wrapX, 0, leftWidth, 300);
               g.drawImage(surface, wrapX, drawY, 0);
            } else {
               topHeight = 300 - bottomHeight;
               drawY = 0 - viewY;
               wrapY = 0 + bufferHeight - viewY;
               g.setClip(0, 0, rightWidth, bottomHeight);
               g.drawImage(surface, drawX, drawY, 0);
               g.setClip(0, wrapY, rightWidth, topHeight);
               g.drawImage(surface, drawX, wrapY, 0);
               g.setClip(wrapX, 0, leftWidth, bottomHeight);
               g.drawImage(surface, wrapX, drawY, 0);
               g.setClip(wrapX, wrapY, leftWidth, topHeight);
               g.drawImage(surface, wrapX, wrapY, 0);
            }
         }

         // Leaves g clipped to the full view after the seam clips.
         g.setClip(0, 0, 240, 300);
      }
   }

   /**
    * Draws one map cell with its top-left at (x, y), in whatever target Animation and the sheet
    * are set to.
    */
   private static void drawCell(int cell, int x, int y) {
      int index;
      // Cells outside the map data are skipped, so callers can walk past the map edges.
      if ((index = cell << 1) >= 0 && index < tileMap.length) {
         int tile;
         if ((tile = tileMap[index] & 255) != 255) {
            short sprite;
            if ((sprite = palette[tile]) >= 0) {
               // flip/rotation flags shift the anchor point
               int flags = tileMap[index + 1] & 255;
               // With bit 4 set, bit 1 moves the anchor down a tile and a clear bit 2 moves it
               // right; without bit 4, bit 1 moves it right and bit 2 moves it down. Example:
               // flags 5 add both tileWidth and tileHeight.
               if ((flags & 4) != 0) {
                  if ((flags & 1) != 0) {
                     y += tileHeight;
                  }

                  if ((flags & 2) == 0) {
                     x += tileWidth;
                  }
               } else {
                  if ((flags & 1) != 0) {
                     x += tileWidth;
                  }

                  if ((flags & 2) != 0) {
                     y += tileHeight;
                  }
               }

               Game.sheets[tileSheet].drawGroup(sprite, x, y, flags);
            }
         }
      }

   }

   /**
    * Drops the scroll history and queues one rectangle covering the whole view at surface origin.
    */
   private static void resetView(int newX, int newY) {
      dirtyState = -1;
      prevX = scrollX = newX;
      prevY = scrollY = newY;
      bufferOffsetX = 0;
      bufferOffsetY = 0;
      dirtyCount = 0;
      addDirtyRect(newX, newY, 0, 0, viewWidth, viewHeight);
   }

   /**
    * Queues a column strip of the given width spanning the full view height at the current
    * scrollY. The strip is split at bufferOffsetY because surface rows from bufferOffsetY onward
    * show world rows scrollY onward, and rows before it show the rows after scrollY + (viewHeight
    * - bufferOffsetY).
    */
   private static void markHorizontalStripDirty(int worldX, int srcX, int width) {
      if (width != 0) {
         addDirtyRect(worldX, scrollY, srcX, bufferOffsetY, width, viewHeight - bufferOffsetY);
         if (bufferOffsetY != 0) {
            addDirtyRect(worldX, scrollY + (viewHeight - bufferOffsetY), srcX, 0, width, bufferOffsetY);
         }

      }
   }

   /**
    * Queues a row strip spanning the full view width at the current scrollX, split at
    * bufferOffsetX like markHorizontalStripDirty.
    */
   private static void markVerticalStripDirty(int worldY, int srcY, int height) {
      if (height != 0) {
         addDirtyRect(scrollX, worldY, bufferOffsetX, srcY, viewWidth - bufferOffsetX, height);
         if (bufferOffsetX != 0) {
            addDirtyRect(scrollX + (viewWidth - bufferOffsetX), worldY, 0, srcY, bufferOffsetX, height);
         }

      }
   }

   /**
    * Values are stored as shorts, so world positions must fit in -32768 to 32767. Each call takes
    * the next of the 24 slots.
    */
   private static void addDirtyRect(int x, int y, int srcX, int srcY, int width, int height) {
      DirtyRect rect;
      (rect = new DirtyRect()).x = (short)x;
      rect.y = (short)y;
      rect.srcX = (short)srcX;
      rect.srcY = (short)srcY;
      rect.width = (short)width;
      rect.height = (short)height;
      dirtyRects[dirtyCount++] = rect;
   }

   /**
    * Loads the 4-bit cell grid: two skipped shorts, then the column and row counts, then two cells
    * per byte with the low nibble first. cellWidth and cellHeight must be set first, because they
    * give the grid's pixel size.
    */
   static void loadCellMap(int streamId) {
      try {
         PackStream stream = new PackStream(streamId);
         stream.readShort();
         stream.readShort();
         gridCols = stream.readShort();
         gridRows = stream.readShort();
         cellCount = gridCols * gridRows;
         // Rounds up to whole bytes: 5 cells need (20 + 7) >> 3 = 3 bytes.
         nibbleData = new byte[(cellCount << 2) + 7 >> 3];
         int packed = 0;

         for(int row = 0; row < gridRows; ++row) {
            // Each row starts on a fresh stream byte, so a row of odd width leaves the high nibble
            // of its last byte unused.
            boolean readNext = true;

            for(int col = 0; col < gridCols; ++col) {
               if (readNext) {
                  packed = stream.read();
               }

               readNext = !readNext;
               int nibble = packed & 15;
               int bitPos = row * gridCols + col << 2;
               int index = bitPos >> 3;
               // Each nibble slot starts at zero and is written once, so adding puts the nibble in
               // place; with 3 columns, cell (1, 0) has index 3 and lands in the high nibble of
               // byte 1.
               nibbleData[index] = (byte)(nibbleData[index] + (byte)(nibble << (bitPos & 7)));
               packed >>= 4;
            }
         }

         stream.close();
         // These stay at their old values if loading fails, which keeps getCellAt inside the old
         // bounds.
         gridWidth = gridCols * cellWidth;
         gridHeight = gridRows * cellHeight;
      } catch (Exception e) {
      }

   }

   /**
    * Maps a pixel position to its cell value, or 2 outside the grid. cellWidth and cellHeight are
    * set equal, so with 8-pixel cells and 10 columns, (20, 17) is row 2, column 2, index 22.
    */
   static int getCellAt(int x, int y) {
      return x >= 0 && y >= 0 && x < gridWidth && y < gridHeight ? getCell(y / cellWidth * gridCols + x / cellHeight) : 2;
   }

   static int getCell(int index) {
      // Index 5 reads byte 2 and shifts it by 4; the & 15 discards the sign bits that a negative
      // byte spreads.
      return nibbleData[index << 2 >> 3] >> (index << 2 & 7) & 15;
   }

   /**
    * Sets the nibble of the cell under a pixel position to 15 by clearing its four bits and then
    * setting all four; positions outside the grid are ignored.
    */
   static void clearCell(int x, int y, int value) {
      if (x >= 0 && y >= 0 && x < gridWidth && y < gridHeight) {
         int index = y / cellWidth * gridCols + x / cellHeight;
         int byteIndex = index << 2 >> 3;
         int shift = index << 2 & 7;
         nibbleData[byteIndex] = (byte)(nibbleData[byteIndex] & ~(15 << shift));
         nibbleData[byteIndex] = (byte)(nibbleData[byteIndex] | 15 << shift);
      }
   }

   /**
    * Fills one 256-level table per registered color key, so it covers only keys registered so far
    * by readColorEntry. Example: red 200 at level 128 gives 200 * 128 / 255 = 100.
    */
   static void buildShadeTables() {
      for(int color = 0; color < colorCount; ++color) {
         int red = colorKeys[color] >> 16 & 255;
         int green = colorKeys[color] >> 8 & 255;
         int blue = colorKeys[color] & 255;

         for(int level = 0; level < 256; ++level) {
            int r = red * level / 255;
            int gr = green * level / 255;
            int b = blue * level / 255;
            // Nine bits per channel, with red at bit 18, green at bit 9 and blue at bit 0.
            shadedPalettes[color][level] = r << 18 | gr << 9 | b;
         }
      }

   }

   /**
    * Multiplies each nonzero pixel by its shade through shadeTable, using the top 5 bits of each
    * 8-bit channel; zero pixels stay zero, and bits above 23 are dropped.
    */
   private static void applyShade(int[] pixels, int[] shades, int count) {
      for(int i = 0; i < count; ++i) {
         int pixel;
         if ((pixel = pixels[i]) != 0) {
            int shade = shades[i];
            // Example: pixel red 255 gives 31 and shade red 128 gives 16; shadeTable[31 * 32 + 16]
            // is 28, written back as 28 << 3 = 224.
            pixels[i] = shadeTable[((pixel >> 19 & 31) << 5) + (shade >> 21 & 31)] << 19 | shadeTable[((pixel >> 11 & 31) << 5) + (shade >> 12 & 31)] << 11 | shadeTable[((pixel >> 3 & 31) << 5) + (shade >> 3 & 31)] << 3;
         }
      }

   }

   /**
    * Reads the color section header. The X and Y offsets are added to every entry's position in
    * drawColorEntry.
    */
   static void readColorHeader(PackStream stream) throws IOException {
      stream.readShort();
      colorOffsetX = stream.readShort();
      colorOffsetY = stream.readShort();
      stream.readShort();
      stream.readShort();
      short packedFill = stream.readShort();
      if (useColorTable) {
         // 15-bit RGB to the 9-bit-per-channel layout
         fillColor = (packedFill >> 10 & 31) << 3 << 18 | (packedFill >> 5 & 31) << 3 << 9 | (packedFill & 31) << 3;
      }

   }

   /**
    * Always consumes the same 15 bytes, so the stream stays aligned even when the entry is dropped
    * or shading is off.
    */
   static void readColorEntry(PackStream stream) throws IOException {
      short entryId = stream.readShort();
      short entryX = stream.readShort();
      short entryY = stream.readShort();
      stream.readShort();
      short spriteId = stream.readShort();
      int red = stream.read() & 255;
      int green = stream.read() & 255;
      int blue = stream.read() & 255;
      int blendStart = stream.read() & 255;
      int blendEnd = stream.read() & 255;
      if (useColorTable) {
         // Caps entries at 200, which fills the 1400-short colorEntries.
         if (colorEntryCount >= 200) {
            return;
         }

         int key = red << 16 | green << 8 | blue;

         int found;
         // First search finds an existing key; a new key is appended only while fewer than 100
         // exist.
         for(found = 0; found < colorCount && colorKeys[found] != key; ++found) {
         }

         if (found == colorCount && colorCount < 100) {
            colorKeys[found] = key;
            ++colorCount;
         }

         // The second search locates the key after any append. When the table was full and the key
         // is new, nothing matches and the entry falls back to color 0.
         for(found = 0; found < colorCount && colorKeys[found] != key; ++found) {
         }

         int colorIndex = found == colorCount ? 0 : found;
         int base = colorEntryCount * 7;
         colorEntries[base] = entryId;
         colorEntries[base + 1] = spriteId;
         colorEntries[base + 2] = entryX;
         colorEntries[base + 3] = entryY;
         colorEntries[base + 4] = (short)colorIndex;
         colorEntries[base + 5] = (short)blendStart;
         colorEntries[base + 6] = (short)blendEnd;
         ++colorEntryCount;
      }

   }

   /**
    * Adds one color entry's sprite into the current target, which the callers set to colorBuffer,
    * using its shaded palette and blend range. The sprite is placed at its world position offset
    * by the header, relative to (viewX, viewY).
    */
   private static void drawColorEntry(int entryOffset, int viewX, int viewY) {
      short sprite = colorEntries[entryOffset + 1];
      int x = colorEntries[entryOffset + 2] + colorOffsetX;
      int y = colorEntries[entryOffset + 3] + colorOffsetY;
      Game.sheets[17].measureGroup(sprite, x, y, 0);
      MathUtil.setRectSize(MathUtil.tmpRect, viewX, viewY, 240, 300);
      // Draws only when the 240 by 300 rectangle at (viewX, viewY) intersects Animation.bounds,
      // which is checked right after measureGroup.
      if (MathUtil.rectsIntersect(MathUtil.tmpRect, Animation.bounds)) {
         Animation.setAddTable(shadedPalettes[colorEntries[entryOffset + 4] & 0xffff], colorEntries[entryOffset + 5] & 0xffff, colorEntries[entryOffset + 6] & 0xffff);
         Game.sheets[17].drawGroup(sprite, x - viewX, y - viewY, 0);
      }
   }

   /**
    * Shades a region already painted on the surface, used when tiles are drawn straight onto
    * graphics. It renders the color entries into colorBuffer, reads the surface pixels back,
    * multiplies them, and writes them back.
    */
   private static void drawShadedRegion(int left, int top, int width, int height, int worldX, int worldY) {
      // Splits only across the width, into two halves of width >> 1.
      if (width * height > 12288) {
         drawShadedRegion(left, top, width >> 1, height, worldX, worldY);
         drawShadedRegion(left + (width >> 1), top, width >> 1, height, worldX + (width >> 1), worldY);
      } else {
         Animation.setTargetBuffer(scratchBuffer, width);
         Animation.setClip(width, height);
         int savedMode = Animation.renderMode;
         int savedX = Camera.viewX;
         int savedY = Camera.viewY;
         Animation.renderMode = 4;
         Camera.viewX = worldX;
         Camera.viewY = worldY;
         MathUtil.fillPattern(colorBuffer, fillColor);
         Animation.setTargetBuffer(colorBuffer, width);
         int entry = 0;

         for(int entryOffset = 0; entry < colorEntryCount; entryOffset += 7) {
            drawColorEntry(entryOffset, worldX, worldY);
            ++entry;
         }

         // The render mode and camera are restored before the read-back, so later drawing is
         // unaffected.
         Animation.renderMode = savedMode;
         Camera.viewX = savedX;
         Camera.viewY = savedY;
         // Reads the tiles and decorations already on the surface, so this must run after they are
         // drawn.
         surface.getRgb(scratchBuffer, width, left, top, width, height);
         applyShade(scratchBuffer, colorBuffer, width * height);
         graphics.drawRGB(scratchBuffer, width, left, top, width, height, false);
      }

   }

   /**
    * Empties every slot so that no old rectangles stay referenced between frames.
    */
   public static void clearDirtyRects() {
      if (dirtyRects != null) {
         for(int i = 0; i < dirtyRects.length; ++i) {
            if (dirtyRects[i] != null) {
               dirtyRects[i] = null;
            }
         }

      }
   }

   static {
      // 24 slots, three times the eight that one frame's strips can add.
      dirtyRects = new DirtyRect[24];
   }
}
