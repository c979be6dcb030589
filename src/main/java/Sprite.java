/*
 * Loads a packed binary resource into parallel tables of frames, pieces, glyphs and cells, and a
 * palette with run-length pixel data. Frames become RGB Images on demand for the active palette
 * row. load must run first, then init, which derives glyph spans and line metrics for the text
 * routines. Drawing flows drawCell → drawPieces → drawPieceFrame, which builds missing images
 * through cacheImages and decodeFrame and registers them in two static ring caches that evict
 * older images. The static Graphics target, the measuring flag, lineBreaks and the tag-argument
 * buffers are shared by every instance, so calls must not interleave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
  /**
   * Codes above 255 are looked up here by lookupChar: even entries hold a character code and the
   * following odd entry its glyph index.
   */
  int[] charPairs;
  /**
   * Per-frame width and height, stored as unsigned bytes and read with & 0xff, so 0..255 pixels.
   */
  byte[] frameWidths;
  byte[] frameHeights;
  /**
   * Low 8 bits of the frame (or child glyph) each piece draws; bits 6-7 of pieceFlags supply bits
   * 8-9 of that index.
   */
  private byte[] pieceFrame;
  byte[] pieceX;
  byte[] pieceY;
  /**
   * Low 4 bits are XORed into the transform, 0x10 makes the piece a nested glyph drawn
   * recursively, and 0xc0 holds the high index bits.
   */
  byte[] pieceFlags;
  byte[] cellFrame;
  byte[] cellValue;
  byte[] cellDX;
  byte[] cellDY;
  /**
   * Low 4 bits XOR into the transform of the cell's glyph; bits 6-7 extend cellFrame to a 10-bit
   * glyph index.
   */
  byte[] cellFlags;
  /**
   * Selects both the palette row decodeFrame reads and the first index of frameImages, so one
   * frame can have one cached Image per row.
   */
  private int currentPaletteRow;
  private static Graphics graphics;
  /**
   * Row recorded by setPaletteRow; the R text tag switches back to it after digit tags changed the
   * row.
   */
  private static int savedPaletteRow;
  private Image frameImages[][];
  /**
   * Line break table filled by wrapLines and wrapLinesSimple: entry 0 is -1 and entry k is the
   * index ending line k, so line i covers breaks[i]+1 through breaks[i+1]; 300 entries allow at
   * most 299 lines.
   */
  private static int[] lineBreaks = new int[300];
  /**
   * Maps the low 3 transform bits to MIDP Sprite transforms: bit 0 gives TRANS_MIRROR (2), bit 1
   * TRANS_MIRROR_ROT180 (1, a vertical flip), both TRANS_ROT180 (3), and bit 2 adds a quarter turn
   * (4 maps to TRANS_ROT90, 5).
   */
  private static int[] transformTable = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
  /**
   * Optional per-frame alpha bytes that decodeFrame writes into the top byte of the decoded
   * pixels.
   */
  private byte[] alphaMasks[];

  final void load(byte[] data, int dataPos) {
    
    int i = 0;
    try {
      // Header fields are read from fixed offsets while dataPos advances by the same amounts, so
      // the layout lines up only when dataPos starts at 0.
      dataPos++;
      dataPos++;
      dataPos++;
      dataPos++;
      dataPos++;
      dataPos++;
      // the header flags are always read from the fixed offsets 2..5
      flags =
        (data[2] & 0xff) +
        ((data[3] & 0xff) << 8) +
        ((data[4] & 0xff) << 16) +
        ((data[5] & 0xff) << 24);
      // Frame records: type 0xff (colour) and 0xfe (alias) carry a 4-byte little-endian colour
      // then width and height, 0xfd (skip) and 0 (normal) carry only width and height; other type
      // bytes leave the entry at its defaults.
      if ((flags&FLAG_HAS_FRAMES) != 0) {
        dataPos++;
        dataPos++;
        frameCount = (data[6] & 0xff) + ((data[7] & 0xff) << 8);
        if (frameCount > 0) {
          frameWidths = new byte[frameCount];
          frameHeights = new byte[frameCount];
          frameTypes = new byte[frameCount];
          frameColors = new int[frameCount];
          int recordType = 0;
          for (int i2 = 0; i2 < frameCount; i2++) {
            recordType = data[dataPos] & 0xff;
            if ((recordType) == 0xff) {
              dataPos++;
              frameTypes[i2] = FRAME_COLOR;
              frameColors[i2] =
                (data[dataPos] & 0xff) +
                ((data[dataPos + 1] & 0xff) << 8) +
                ((data[dataPos + 2] & 0xff) << 16) +
                ((data[dataPos + 3] & 0xff) << 24);
              dataPos += 4;
              frameWidths[i2] = data[dataPos++];
              frameHeights[i2] = data[dataPos++];
            }
            else if ((recordType) == 0xfe) {
              dataPos++;
              frameTypes[i2] = FRAME_ALIAS;
              frameColors[i2] =
                (data[dataPos] & 0xff) +
                ((data[dataPos + 1] & 0xff) << 8) +
                ((data[dataPos + 2] & 0xff) << 16) +
                ((data[dataPos + 3] & 0xff) << 24);
              dataPos += 4;
              frameWidths[i2] = data[dataPos++];
              frameHeights[i2] = data[dataPos++];
            }
            else if ((recordType) == 0xfd) {
              dataPos++;
              frameTypes[i2] = FRAME_SKIP; 
              frameWidths[i2] = data[dataPos++];
              frameHeights[i2] = data[dataPos++];
            }
            else if ((recordType) == 0) {
              dataPos++;
              frameTypes[i2] = FRAME_NORMAL;
              frameWidths[i2] = data[dataPos++];
              frameHeights[i2] = data[dataPos++];
            }         
          }
          // A final byte of 1 means an alpha trailer exists; hasAlpha can also become true later
          // when the palette contains the transparent colour.
          hasAlpha = (data[(data.length - 1)] == 1);
          // The 4-byte little-endian value at length-5 is the distance back from that point to the
          // first alpha record; for example a 1000-byte buffer with value 200 puts the records at
          // 795.
          int dt = data.length - 5;
          if (hasAlpha) {
            int a = dt - (
                ((data[(dt + 3)] & 0xff) << 24) +
                ((data[(dt + 2)] & 0xff) << 16) +
                ((data[(dt + 1)] & 0xff) << 8) +
                (data[dt] & 0xff));
            alphaMasks = new byte[frameCount][];
            for (int i2 = 0, c = 0; i2 < frameCount; i2++) {
              c = (
                ((data[(a+3)] & 0xff) << 24) +
                ((data[(a+2)] & 0xff) << 16) +
                ((data[(a+1)] & 0xff) << 8) +
                (data[a] & 0xff));
              // Skips the 4-byte size and one further byte before the mask bytes; a size of 0
              // leaves that frame's mask null.
              a += 5;
              if (c > 0) {
                alphaMasks[i2] = new byte[c];
                System.arraycopy(data, a, alphaMasks[i2], 0, c);
                a += c;
              }
            }
          }
        }
      }     
      // Piece table: 2-byte count, then 4 bytes each (frame, x, y, flags).
      int count = 0;
      count =
        (data[dataPos++] & 0xff) + ((data[dataPos++] & 0xff) << 8);
      if (count > 0) {        
        pieceFrame = new byte[count];
        pieceX = new byte[count];
        pieceY = new byte[count];
        pieceFlags = new byte[count];
        for (int i2 = 0; i2 < count; i2++) {
          pieceFrame[i2] = data[dataPos++];
          pieceX[i2] = data[dataPos++];
          pieceY[i2] = data[dataPos++];
          pieceFlags[i2] = data[dataPos++];      
        }
      }
      // Glyph table: 2-byte count, then 4 bytes each (piece count, an unused byte, 2-byte index of
      // the first piece).
      count = 
          (data[dataPos++] & 0xff) + ((data[dataPos++] & 0xff) << 8);  
      if (count > 0) {
        glyphPieceCount = new byte[count];
        glyphPieceStart = new short[count];
        for (int i2 = 0; i2 < count; i2++) {
          glyphPieceCount[i2] = data[dataPos++];
          dataPos++; // unused byte
          glyphPieceStart[i2] = (short) ( 
            (data[dataPos++] & 0xff) +
            ((data[dataPos++] & 0xff) << 8));
        }
        // Precomputed spans (minX, minY, maxX, maxY per glyph) are present only when FLAG_EXT_DIM
        // is clear; otherwise init measures them.
        if ((flags & FLAG_EXT_DIM) == 0) {
          i = count << 2;
          glyphSpans = new byte[i];
          for (int i2 = 0; i2 < i; i2++) {
            glyphSpans[i2] = data[dataPos++];
          }
        }
      }      
      // Cell table: 2-byte count, then 5 bytes each (frame, value, dx, dy, flags).
      count = 
          (data[dataPos++] & 0xff) +
          ((data[dataPos++] & 0xff) << 8);
      if (count > 0) {      
        cellFrame = new byte[count];
        cellValue = new byte[count];
        cellDX = new byte[count];
        cellDY = new byte[count];
        cellFlags = new byte[count];
        for (int i2 = 0; i2 < count; i2++) {
          cellFrame[i2] = data[dataPos++];
          cellValue[i2] = data[dataPos++];
          cellDX[i2] = data[dataPos++];
          cellDY[i2] = data[dataPos++];
          cellFlags[i2] = data[dataPos++];        
        }               
      }
      // Cell group table, laid out like the glyph table: count, unused byte, 2-byte start into the
      // cell arrays.
      count = 
          (data[dataPos++] & 0xff) +
          ((data[dataPos++] & 0xff) << 8);
      if (count > 0) {        
        cellCount = new byte[count];
        cellStart = new short[count];
        for (int i2 = 0; i2 < count; i2++) {
          cellCount[i2] = data[dataPos++];
          dataPos++; // unused byte
          cellStart[i2] = (short) ( 
              (data[dataPos++] & 0xff) +
              ((data[dataPos++] & 0xff) << 8));
        }
      }           
      int paletteFormat = 0;
      if ((flags&FLAG_HAVE_ORGBMSF) != 0) {
        // Only format 0x6505 reads entries; under other formats the rows stay zero-filled and
        // dataPos does not skip them.
        paletteFormat =
          (data[dataPos++] & 0xff) +
            ((data[dataPos++] & 0xff) << 8);        
        paletteRowCount = data[dataPos++] & 0xff;
        rowWidth = data[dataPos++] & 0xff;          
        paletteRows = new int[paletteRowCount][];
        for (int i2 = 0; i2 < paletteRowCount; i2++) {
          paletteRows[i2] = new int[rowWidth];
          if (paletteFormat == 0x6505) {
            // RGB565 palette entries; 0xf81f marks the transparent colour
            for (int j = 0, rgb = 0, rgb2 = 0; j < rowWidth; j++) {
              rgb = data[dataPos++] & 0xff;
              rgb |= (data[dataPos++] & 0xff) << 8;
              rgb2 = 0xff000000;
              if (rgb == 63519) {
                rgb2 = 0x00000000;
                hasAlpha = true;
              }
              // Expands RGB565 to 24-bit by shifting each field to the top of its byte, e.g.
              // 0xffff becomes 0xfff8fcf8 with full alpha.
              paletteRows[i2][j] = rgb2 | ((rgb & 0xf800) << 8) | ((rgb & 0x7e0) << 5) | ((rgb & 0x1f) << 3); 
            }
          }
        }
        paletteMode = (short) ((data[dataPos++] & 0xff) | ((data[dataPos++] & 0xff) << 8));          
        if (paletteMode == 0x64f0) {          
          // Finds the bit width of rowWidth-1: for rowWidth 16 the loop runs four times, leaving
          // paletteShift 4 and paletteMask 15, so a pixel byte's low 4 bits pick the colour and
          // the rest give the run length.
          for (i = rowWidth - 1, paletteMask = 1, paletteShift = 0; i != 0; i >>= 1, paletteMask <<= 1, paletteShift++) {}
          paletteMask--;
        }
        // The first pass only sums the 2-byte lengths to size rawPixels and record each frame's
        // start; lengths 10 and 20 give offsets 0 and 10 and a 30-byte buffer. The second pass
        // copies the bytes.
        if (frameCount > 0) {
          int s = 0;
          int a = dataPos;
          int[] os = new int[frameCount];
          int fl = 0;
          for (int i2 = 0; i2 < frameCount; i2++) {
            fl = (data[a++] & 0xff) | ((data[a++] & 0xff) << 8);
            os[i2] = s;
            a += fl;
            s += fl;
          }
          this.pixelOffsets = os;
          rawPixels = new byte[s];            
          for (int i2 = 0; i2 < frameCount; i2++) {
            fl = (data[dataPos++] & 0xff) | ((data[dataPos++] & 0xff) << 8);
            System.arraycopy(data, dataPos, rawPixels, pixelOffsets[i2], fl); 
            dataPos += fl;
          }
        }
      }
    }
    catch (Exception e) { }
  }

  /**
   * frameEnd -1 means up to the last frame. currentPaletteRow is switched to frameRow for the loop
   * because decodeFrame reads that palette row, and it is restored afterwards.
   */
  private void cacheImages(int paletteRow, int frameStart, int frameEnd, int type) {
    if (frameCount == 0) {return;}
    if (frameEnd == -1) { frameEnd = (frameCount - 1);}
    // frameImages is indexed [paletteRow][frame]; each row's array is created on first use.
    if (frameImages == null) {frameImages = new Image[paletteRowCount][];}    
    if ((flags&FLAG_HAVE_ORGBMSF) != 0) {
      if (frameImages[paletteRow] == null) { frameImages[paletteRow] = new Image[frameCount]; }      
      int oldRow = currentPaletteRow;
      currentPaletteRow = paletteRow;
      for (int i = frameStart; i <= frameEnd; i++) {
        if (frameImages[paletteRow][i] == null) {
          int w = (frameWidths[i] & 0xff);
          int h = (frameHeights[i] & 0xff);
          // Colour, alias and zero-sized frames get no Image and stay null.
          if (w > 0 && h > 0 && frameTypes[i] != FRAME_COLOR && frameTypes[i] != FRAME_ALIAS) {
            int[] pixels = decodeFrame(i);
            if (pixels == null) {continue;}
            boolean a = false;
            // The image is created with alpha processing only if some decoded pixel is not fully
            // opaque.
            for (int p = 0, e = w * h; p < e; p++) { 
              if ((pixels[p] & 0xff000000) != 0xff000000) { a = true; break; }
            }
            frameImages[paletteRow][i] = Image.createRGBImage(pixels, w, h, a);
          }
        }
      }            
      currentPaletteRow = oldRow;
    }
  }

  /**
   * Drops the loaded tables; frameTypes, frameColors, charMap and frameImages are kept.
   */
  final void clearData() {
    frameWidths = null;
    frameHeights = null;
    glyphPieceCount = null;
    glyphPieceStart = null;
    pieceFrame = null;
    pieceX = null;
    pieceY = null;
    pieceFlags = null;
    cellCount = null;
    cellStart = null;    
    cellFrame = null;
    cellValue = null;
    cellDX = null;
    cellDY = null;
    cellFlags = null;    
    paletteRows = null;
    rawPixels = null;
    pixelOffsets = null;
    alphaMasks = null;
  }

  final int getCellValue(int gi, int ci) {
    // Returns 0 when the group index is negative or the combined index would be negative.
    if (gi < 0 || (cellStart[gi] + ci) < 0) {return 0;}
    return (cellValue[cellStart[gi] + ci] & 0xff);
  }

  final int getCellCount(int cv) {
    if (cv < 0) {return 0;}
    return (cellCount[cv] & 0xff);
  }

  final int getGlyphPieceCount(int gi) {
    return (glyphPieceCount[gi] & 0xff);
  }

  final int getFrameHeight(int i) {
    // Text layout relies on this as the font height; the result is frame 0's height for any
    // argument.
    return (frameHeights[0] & 0xff);
  }

  final int getFrameType(int f) {
    return frameTypes[f];
  }

  final boolean isEmptyFrame(int f) {
    if (frameTypes[f] == FRAME_SKIP) {return true;}
    return false;
  }

  private int glyphSpan(int i) {
    // Span byte 2 (maxX) minus byte 0 (minX) gives the glyph's advance, e.g. minX -1 and maxX 7
    // give 8.
    return glyphSpans[(i << 2) + 2] - glyphSpans[i << 2];
  }

  final int getPieceX(int gi, int c) {
    return pieceX[(glyphPieceStart[gi] + c)];
  }

  final int getPieceY(int gi, int c) {
    return pieceY[(glyphPieceStart[gi] + c)];
  }

  /**
   * Combines the frame byte with flag bits 6-7 as index bits 8-9: frame 5 with flags 0x40 gives 5
   * | 0x100 = 261.
   */
  final int getCellGlyph(int gi, int ci) {
    int i = cellStart[gi] + ci;
    return (
      (cellFrame[i] & 0xff) | (
        ((cellFlags[i] & 0xff)&0xc0)<<2)
     );  
  }

  /**
   * While set to 1, drawPieceFrame and drawFrame only grow the bound fields below instead of
   * painting.
   */
  private static int measuring = 0;
  private static int boundMinX, boundMinY, boundMaxX, boundMaxY;

  /**
   * Starts the bounds at large opposite sentinels, runs a real draw pass with measuring on, then
   * writes minX, minY, maxX, maxY to out; a glyph with no drawable frame returns the sentinels.
   */
  final void measureBounds(int[] out, int i, int x, int y, int t) {
    boundMinX = 0x1900000;
    boundMinY = 0x1900000;
    boundMaxX = -0x1900000;
    boundMaxY = -0x1900000;
    measuring = 1;
    drawPieces(i, x, y, t);
    measuring = 0;
    out[0] = boundMinX;
    out[1] = boundMinY;
    out[2] = boundMaxX;
    out[3] = boundMaxY;
  }

  static void setGraphics(Graphics g ) {
    graphics = g;
  }

  /**
   * Uses smaller sentinels and always measures the cell at 0,0, so x and y do not affect the
   * result.
   */
  final void measureCellBounds(int[] out, int i, int offset, int x, int y, int t) {
    boundMinX = 0x19000;
    boundMinY = 0x19000;
    boundMaxX = -0x19000;
    boundMaxY = -0x19000;
    measuring = 1;
    drawCell(i, offset, 0, 0, t);
    measuring = 0;
    out[0] = boundMinX;
    out[1] = boundMinY;
    out[2] = boundMaxX;
    out[3] = boundMaxY;
  }

  final void measureBoundsOrigin(int[] out, int i, int x, int y, int t) {
    measureBounds(out, i, 0, 0, t);
  }

  /**
   * Transform bit 0x20 suppresses the cell's dx/dy offset; bits 0 and 1 negate that offset to
   * mirror it with the cell.
   */
  private void drawCell(int i, int offset, int x, int y, int t) {
    int cellIndex = cellStart[i] + offset;    
    int glyphId = (
      (cellFrame[cellIndex] & 0xff) | (
        ((cellFlags[cellIndex] & 0xff)&0xc0)<<2)
     );
    if (!((t & 0x20) != 0)) {      
      if ((t & 1) != 0) {
        x -= cellDX[cellIndex];
      }else {
        x += cellDX[cellIndex];
      }
      if ((t & 2) != 0) {
        y -= cellDY[cellIndex];
      }else {
        y += cellDY[cellIndex];
      }
    }
    drawPieces(glyphId, x, y, t ^ (cellFlags[cellIndex] & 0xf));
  }

  /**
   * Nested pieces (flag 0x10) recurse with the combined transform; others are frames. When
   * mirrored, the frame's own size is subtracted so it lands on the far side of x: with pieceX 3,
   * width 10 and x 100 it spans 103..113 normally and 87..97 mirrored.
   */
  final void drawPieces(int glyphId, int x, int y, int t) {
    int pieceCount = (glyphPieceCount[glyphId]&0xff);
    for (int i = 0; i < pieceCount; i++) {
      int pi = (glyphPieceStart[glyphId] + i);
      int pf = pieceFlags[pi]&0xff;
      int frf = (
        (pieceFrame[pi] & 0xff) | (
          ((pieceFlags[pi] & 0xff)&0xc0)<<2)
       );
      int pX = 0, pY = 0;
      if ((pf & 0x10) != 0) {        
        pX = ((t & 1) != 0 ? x - pieceX[pi] : x + pieceX[pi]);
        pY = ((t & 2) != 0 ? y - pieceY[pi] : y + pieceY[pi]);
      }else {
        pX = ((t & 1) != 0 ? x - (pieceX[pi] + (frameWidths[frf]&0xff)) : x + pieceX[pi]);
        pY = ((t & 2) != 0 ? y - (pieceY[pi] + (frameHeights[frf]&0xff)) : y + pieceY[pi]);
      } 
      if ((pf & 0x10) != 0) {
        drawPieces(frf, pX, pY, t ^ (pf & 0xf));
        continue;
      }
      // Arguments are passed as y then x to match drawPieceFrame's parameter order.
      drawPieceFrame(pi, (t ^ (pf & 0xf)), pY, pX, frf);
    }
  }

  /**
   * Measuring mode only records bounds. Otherwise frames wholly outside the clip are skipped, and
   * the image comes from frameImages for currentPaletteRow, built and cached on a miss.
   */
  private void drawPieceFrame(int i, int t, int y, int x, int frameId) {
    if ((frameTypes[frameId] == FRAME_COLOR) || (frameTypes[frameId] == FRAME_ALIAS)) {return;}
    int w = (frameWidths[frameId] & 0xff);
    int h = (frameHeights[frameId] & 0xff); 
    if (w <= 0 || h <= 0) { return; }
    if (measuring == 1) {
      if (x < boundMinX) {boundMinX = x;}
      if (y < boundMinY) {boundMinY = y;}
      if ((x + w) > boundMaxX) {boundMaxX = x + w;}
      if ((y + h) > boundMaxY) {boundMaxY = y + h;}
      return;      
    }
    int cx = graphics.getClipX();
    int cy = graphics.getClipY();
    int cw = graphics.getClipWidth();
    int ch = graphics.getClipHeight();    
    if (((x + w) < cx) || ((y + h) < cy) || (x >= (cx + cw)) || (y >= (cy + ch))) {return;}
    Image bmp = null;
    if ((flags&FLAG_HAVE_ORGBMSF) != 0) {
      if (frameTypes[frameId] != FRAME_COLOR && frameTypes[frameId] != FRAME_ALIAS) {
        if (frameImages != null) {
          if (frameImages[currentPaletteRow] != null) {bmp = frameImages[currentPaletteRow][frameId];}
        }
        if (bmp == null) {
          cacheImages(currentPaletteRow, frameId, frameId, -1);
          bmp = frameImages[currentPaletteRow][frameId];
          if (bmp == null) {return;}
          // cacheFlag 0 registers the image in cache set 0 (65 slots), any other value in set 1
          // (70 slots).
          if (cacheFlag == 0) { cacheImage(bmp, currentPaletteRow, frameId, true); }
          else {cacheImage(bmp, currentPaletteRow, frameId, false);}
        }
      }
      if (frameTypes[frameId] != FRAME_COLOR && frameTypes[frameId] != FRAME_ALIAS) {        
        if (bmp == null) {
          int pixels[] = decodeFrame(frameId);
          if (pixels == null) {return;}
          bmp = Image.createRGBImage(pixels, w, h, hasAlpha);
        }
        switch(measuring) {
          case 0:
            if (frameTypes[frameId] == FRAME_COLOR || frameTypes[frameId] == FRAME_ALIAS) {
              int aColor = graphics.getColor();
              graphics.setColor(frameColors[frameId]);
              graphics.drawRect(x, y, w, h);
              graphics.setColor(aColor);
              break;
            }
            int fay = frameHeights[frameId];
            int faw = frameWidths[frameId];
            int ax = pieceX[i];
            int ay = pieceY[i];
            int af = (pieceFlags[i] & 0x7);
            int af2 = t ^ af;
            int af3 = (af & af2);
            // With no transform from either the piece flags or the combined transform the image is
            // drawn directly.
            if (af == 0 && af2 == 0) {
              graphics.drawImage(bmp, x, y, 0);
              break;
            }
            // When the piece's own flags contain the quarter-turn bit, width and height are
            // swapped and the position shifted by their difference so the rotated region covers
            // the same box.
            if ((af & 4) == 0x4) {
              if ((af2 & 1) == 1) { x += faw - fay; }
              if ((af2 & 2) == 2) { y += fay - faw; }
              if ((af2 & 4) == 0) {
                int temp = fay;
                fay = faw;
                faw = temp;
              }
            }
            // The remaining branches rebuild the drawing position from the piece offsets ax and
            // ay, because drawRegion rotates about the region rather than the glyph origin and the
            // offsets must be mirrored to match.
            if ((af3&4) == 0x4) {
              af2 = (af2 & ~4) ^ 3;
              af3 = ((af & ~4) ^ 3) & af2;
              t ^= 3;
              x = (x - ay - ax - faw);
              y = (y - ay + ax);
              if ((af2 & 1) == 0) {
                x = (x + (ax<<1) + fay);
                y = (y - (ax<<1) - fay);
              }
              if ((af2 & 2) == 0) {
                x = (x + (ay<<1) + faw);
                y = (y + (ay<<1) + faw);
              }
            }
            if ((af3&1) == 0x1 && ((af2 &= ~1) & 4) == 0x4) {
              x = (x + (ax << 1) + faw);
              y = (y - (ax << 1) - faw);
            }
            if ((af3&2) == 0x2 && ((af2 &= ~2) & 4) == 0x4) {
              x = (x + (ay << 1) + fay);
              y = (y + (ay << 1) + fay);
            }          
            if ((af2&4) == 0x4) {
              switch(af2&0x3) {
                case 0:
                x = (x - ay - ax - fay);
                y = (y - ay + ax);
                break;
                case 1:
                x = (x - ay + ax - fay + faw);
                y = (y - ay - ax - faw);
                break;
                case 2:
                x = (x + ay - ax);
                y = (y + ay + ax + fay);
                break;
                case 3:
                x = (x + ay + ax + faw);
                y = (y + ay - ax + fay - faw);
                break;
              }
            }
            // The final transform comes from the low 3 bits of t through transformTable.
            graphics.drawRegion(bmp, 0, 0, w, h, transformTable[t & 7], x, y, 0);
            break;
          default:
            break;
        }
        return;
      }
      int aColor = graphics.getColor();
      graphics.setColor(frameColors[frameId]);
      graphics.drawRect(x, y, w, h);
      graphics.setColor(aColor);
    }
  }  

  /**
   * Returns the shared static pixelBuffer, which the next decode overwrites. A frame's width times
   * height must fit its 2048 entries. Pixels are looked up in the palette row currentPaletteRow, so
   * callers set that row first.
   */
  private int[] decodeFrame(int frameId) {
    // Mode 0x64f0 packs a colour index and a run in one byte, writing run+1 pixels: with a mask of
    // 15, byte 0x23 writes rows[3] three times. Mode 0x27f1 treats bytes above 127 as a run of
    // byte-0x80 copies of the index in the next byte, so 0x85 0x07 writes rows[7] five times, and
    // other bytes as single indices.
    if (rawPixels == null || pixelOffsets == null) { return null; }
    if (frameTypes[frameId] == FRAME_SKIP) {return null;}
    final int frameW = frameWidths[frameId] & 0xff;
    final int frameH = frameHeights[frameId] & 0xff;
    byte[] data = rawPixels;
    int offset = pixelOffsets[frameId];
    int size = frameW*frameH;
    int out[] = pixelBuffer;
    int pos = 0;
    int cPos = 0;
    int rgb = 0;
    int rgbCount = 0;
    int rows[] = paletteRows[currentPaletteRow];
    if (rows == null) {return null;}    
    if (paletteMode == 0x64f0) {
      while (pos < size) {
        rgbCount = data[offset++]&0xff;
        rgb = rows[(rgbCount & paletteMask)];        
        cPos = (rgbCount >> paletteShift);
        while (cPos-- >= 0) {
          out[pos++] = rgb;
        }
      }      
    }else if (paletteMode == 0x27f1) {
      while (pos < size) { 
        if ((data[offset]&0xff) > 127) {          
          rgb = data[(offset)+1]&0xff;
          rgbCount = data[offset]&0xff;
          rgb = rows[rgb];
          rgbCount -= 0x80;
          while (rgbCount-- > 0) {
            out[pos++] = rgb;
          }
          offset += 2;
        }else {
          out[pos] = rows[data[offset]&0xff];
          pos++;
          offset++;
        }
      }      
    } 
    // Each mask byte replaces the alpha of the pixel at the same index, starting at 0, and only
    // when the mask fits in the buffer.
    if (alphaMasks != null) {
      if (frameId < alphaMasks.length) {
        byte[] am = alphaMasks[frameId];
        if (am != null) {
          if (out != null) {
            if (out.length >= am.length) {
              for (int i = 0; i < am.length; i++) {
                out[i] = (am[i]<<24) | (out[i]&0xffffff);
              }
            }
          }
        }
      }
    }
    return out;
  }

  /**
   * Records aGraphics as the shared target, then draws one frame at its natural size; anything
   * other than transform 0 goes through drawRegion. Nothing is drawn unless FLAG_HAVE_ORGBMSF was
   * set.
   */
  final void drawFrame(Graphics aGraphics, int frameId, int x_position, int y_position, int t) {
    graphics = aGraphics;
    if ((frameTypes[frameId] == FRAME_COLOR) || (frameTypes[frameId] == FRAME_ALIAS)) {return;}
    int w = (frameWidths[frameId] & 0xff);
    int h = (frameHeights[frameId] & 0xff); 
    if (w <= 0 || h <= 0) { return; }
    if (measuring == 1) {
      if (x_position < boundMinX) {boundMinX = x_position;}
      if (y_position < boundMinY) {boundMinY = y_position;}
      if ((x_position + w) > boundMaxX) {boundMaxX = x_position + w;}
      if ((y_position + h) > boundMaxY) {boundMaxY = y_position + h;}
      return;      
    }
    int cx = graphics.getClipX();
    int cy = graphics.getClipY();
    int cw = graphics.getClipWidth();
    int ch = graphics.getClipHeight();    
    if (((x_position + w) < cx) || ((y_position + h) < cy) || (x_position >= (cx + cw)) || (y_position >= (cy + ch))) {return;}
    Image bmp = null;
    if ((flags&FLAG_HAVE_ORGBMSF) != 0) {
      if (frameImages != null) {
        if (frameImages[currentPaletteRow] != null) {bmp = frameImages[currentPaletteRow][frameId];}
      }
      if (bmp == null) {
        cacheImages(currentPaletteRow, frameId, frameId, -1);
        bmp = frameImages[currentPaletteRow][frameId];
        if (bmp == null) {return;}
        if (cacheFlag == 0) { cacheImage(bmp, currentPaletteRow, frameId, true); } else {cacheImage(bmp, currentPaletteRow, frameId, false);}
      }
      if (bmp == null) {
        int pixels[] = decodeFrame(frameId);
        if (pixels == null) {return;}
        bmp = Image.createRGBImage(pixels, w, h, hasAlpha);
      }
      switch(measuring) {
        case 0:
          if ((t&7) == 0) {
            graphics.drawImage(bmp, x_position, y_position, 0);
            break;
          }
          graphics.drawRegion(bmp, 0, 0, w, h, transformTable[t&7], x_position, y_position, 0);
          break;
        default:
          break;
      }          
    }
  }

  final void drawGlyph(Graphics aGraphics, int glyphId, int a, int b, int c) {
    graphics = aGraphics;
    drawPieces(glyphId, a, b, c);
  }

  final void drawCellAt(Graphics aGraphics, int frameRow, int a, int b, int c, int d) {
    graphics = aGraphics;
    drawCell(frameRow, a, b, c, d);
  }

  final void clearDecoded() {
    rawPixels = null;
    pixelOffsets = null;
  }

  final void releaseImages() {
    // The outer loop runs once; it empties every row array and then drops frameImages, so later
    // cache evictions find null and skip this sprite.
    for (int i = -1, j = 0; ++i < 1;) {
      if (frameImages != null) {
        for (int s = 0; s < frameImages.length; s++) {
          if (frameImages[s] != null) {
            for (j = frameImages[s].length, i = 0; i < j; i++) {frameImages[s][i] = null;}
            frameImages[s] = null;
          }
        }
        frameImages = null;
      }
    }
  }

  short[] glyphPieceStart;
  short[] cellStart;
  private int[] pixelOffsets;
  byte[] glyphPieceCount;
  byte[] cellCount;
  private byte[] rawPixels;
  byte[] charMap;
  private int rowWidth;
  private int paletteRowCount;
  static final int FRAME_NORMAL = 0;
  static final int FRAME_COLOR = 1;
  static final int FRAME_ALIAS = 2;
  static final int FRAME_SKIP = 5;
  static final int FLAG_EXT_DIM = 0x1000;
  static final int FLAG_HAVE_ORGBMSF = 1<<24;
  static final int FLAG_HAS_FRAMES = 1;
  private byte[] glyphSpans;
  int[] frameColors;
  private byte[] frameTypes;
  private byte spaceWidth;
  private byte lineHeight;
  private int paletteShift;
  private int paletteMask;
  private short paletteMode;   
  int frameCount;
  private int flags;  
  byte offsetX;
  byte offsetY;  
  private byte letterSpacing;
  private int[][] paletteRows;
  private boolean hasAlpha;
  short defaultAlpha = 255;
  static byte[] numBuffer;
  private static int[] argValues;
  private static byte[][] stringArgs;
  private static int argIndex, stringIndex;  
  int cacheFlag = 1;
  private static int[] pixelBuffer = new int[2048];
  
  private static final int[] cacheSizes = {65,70};
  private static Sprite[][] imageCacheOwners = new Sprite[2][];
  private static int[][] imageCacheSlots = new int[2][];
  private static int[][] imageCacheFrames = new int[2][];
  private static int[] imageCacheNext = {0, 0};
  private static int cacheSet = 1;

  /**
   * Must run before any image is cached, since cacheImage indexes these arrays; -1 marks an empty
   * slot.
   */
  public static void initCache() {
  	for(int i = 0; i<2; i++) {
  		imageCacheOwners[i] = new Sprite[cacheSizes[i]];
  		imageCacheSlots[i] = new int[cacheSizes[i]];
  		imageCacheFrames[i] = new int[cacheSizes[i]]; 
  		for(int b = 0; b<cacheSizes[i]; b++) {
			imageCacheOwners[i][b] = null;
			imageCacheFrames[i][b] = -1;
			imageCacheSlots[i][b] = -1;
	  	}
  		imageCacheNext[i] = 0;
  	}
  }
  
  
  /**
   * Nulls each image still referenced from a slot in its owner's frameImages, resets both rings,
   * then asks for garbage collection.
   */
  public static void clearCache() {
  	for(int i = 0; i<2; i++) {
		for(int b = 0; b<cacheSizes[i]; b++) {
			if(imageCacheOwners[i][b] != null && imageCacheOwners[i][b].frameImages != null && imageCacheOwners[i][b].frameImages[imageCacheFrames[i][b]] != null) {
				imageCacheOwners[i][b].frameImages[imageCacheFrames[i][b]][imageCacheSlots[i][b]] = null;									
			}
			imageCacheOwners[i][b] = null;
			imageCacheFrames[i][b] = -1;
			imageCacheSlots[i][b] = -1;
		}
		imageCacheNext[i] = 0;
	}
	System.gc();
  }

  /**
   * Each set is a ring: the slot at imageCacheNext is evicted by nulling its owner's frameImages
   * entry, then reused for this image, and the cursor wraps, so the 66th insert into set 0 evicts
   * the first.
   */
  private void cacheImage(Image img, int paletteRow, int frameId, boolean force) {
  	if(force) { cacheSet = 0;} else { cacheSet = 1; } 
  	int c = imageCacheNext[cacheSet];
  	if(imageCacheOwners[cacheSet][c] != null) {
		if(imageCacheOwners[cacheSet][c].frameImages != null && imageCacheOwners[cacheSet][c].frameImages[imageCacheFrames[cacheSet][c]] != null) {
			imageCacheOwners[cacheSet][c].frameImages[imageCacheFrames[cacheSet][c]][imageCacheSlots[cacheSet][c]] = null;					
		} 		
        imageCacheOwners[cacheSet][c] = null;
		imageCacheFrames[cacheSet][c] = -1;
		imageCacheSlots[cacheSet][c] = -1;
	}
	if(frameImages == null) {frameImages = new Image[paletteRowCount][];}
	if(frameImages[paletteRow] == null) { frameImages[paletteRow] = new Image[frameCount]; }
    frameImages[paletteRow][frameId] = img;
  	imageCacheOwners[cacheSet][c] = this;
	imageCacheFrames[cacheSet][c] = paletteRow;
	imageCacheSlots[cacheSet][c] = frameId;
  	imageCacheNext[cacheSet]++;
  	if(imageCacheNext[cacheSet] >= cacheSizes[cacheSet]) {
  		imageCacheNext[cacheSet] = 0;
  	}
  	
  }

  final int getPieceFrame(int gi, int ci) {
    // Returns only the low 8 bits of the frame index, without the flag bits getCellGlyph adds.
    return (pieceFrame[glyphPieceStart[gi] + ci]&0xff);
  }

  final int getCellOffsetX(int gi, int ci) {
    return cellDX[cellStart[gi]+ci];
  }

  final int getCellOffsetY(int gi, int ci) {
    return cellDY[cellStart[gi]+ci];  
  }

  final int getLineHeight() {
  	return lineHeight;
  }

  final void setLetterSpacing(byte val) {
  	letterSpacing = val;
  }

  final void setLineHeight(byte val) {
  	lineHeight = val;
  }

  /**
   * Allocates the static text buffers shared by all instances and derives lineHeight as frame 0's
   * height plus 2. charMap must already be assigned, since lookupChar indexes it for the space
   * width.
   */
  final void init() {
    letterSpacing = 1;
    lineHeight = (byte)(getFrameHeight(0) + 2);
    numBuffer = new byte[12];      
    argValues = new int[12];
    stringArgs = new byte[12][];        
    if (glyphSpans == null) {
      // compute the glyph bounds when the data did not contain them
      int q = glyphPieceCount.length;
      glyphSpans = new byte[q << 2];
      int offset = 0;
      int[] dims = new int[4];
      for (int i = 0; i < q; i++) {
        // Each glyph is measured at the origin with no transform and its bounds stored as four
        // bytes, which glyphSpan later subtracts.
        measureBoundsOrigin(dims, i, 0, 0, 0);
        for (int r = 0; r < 4; r++) {
          glyphSpans[offset++] = (byte) dims[r];
        }
      }
    }
    spaceWidth = (byte)glyphSpan(lookupChar(32));
  }
  
  static int stringLength(byte[] text) {
    // Without a trailing zero the whole array counts, even if earlier bytes are zero; "AB\0\0"
    // gives 2.
    if(text.length == 0) {return 0;}
    int length = text.length;
    // a zero-terminated buffer ends at its first zero byte
    if(text[length - 1] == 0) {
      for(length = 0; length < text.length && text[length] != 0; length++) {}
    }
    return length;
  }

  private int lookupChar(int code) {
    int ch = code;
    // Signed bytes from the text arrays arrive negative and are folded back to 0..255.
    if(ch < 0) {ch = ch & 0xff; }
    if(ch < 0) {
      ch = 32;
    }
    // Codes above 255 that charPairs does not list fall back to space, as does any code whose
    // charMap entry is negative.
    if(ch > 255) {
      int i = 0;
      while(i < charPairs.length/2) {
        if(charPairs[i<<1] == ch) {
          return charPairs[((i<<1) + 1)];
        }
        i++;
      }
      ch = 32;
    }
    if(charMap[ch] < 0) {ch = 32;}
    return charMap[ch];
  }

  /**
   * Newline and the ^ tag marker take no width; space uses the width measured from its glyph in
   * init.
   */
  private int charAdvance(int code) {
    int ch = code;
    if(ch == 32) {
      return spaceWidth;
    }
    if(ch == 10) {
      return 0;
    }
    if(ch == 94) {
      return 0;
    }    
    int g = lookupChar(ch);
    if((g) == -1) {
      return 0;
    }
    return glyphSpan(g);
  }

  final int getGlyphHeight(){
    return getFrameHeight(0);
  }

  /**
   * Tags switch palette rows and consume arguments, so the argument indexes and palette row are
   * saved and restored to leave drawing unaffected. A space whose next position is the end is
   * skipped, and each advancing character adds advance plus letterSpacing, with one spacing
   * removed at the end: two 5-pixel glyphs with spacing 1 give 11.
   */
  final int measureText(byte[] text, int index, int len) {
    int d = 0;
    int endPos = index+len; //Set end range
    int savedStringIndex = stringIndex;
    int savedArgIndex = argIndex;
    int oldPaletteRow = currentPaletteRow;
    int nextPos = 0; 
    int width = 0;
    for(d = index;
      d < endPos;
      d = nextPos
      ) {
      int ch = readUtf8Char(text, d); //Read the next character
      nextPos = nextCharIndex(text, d); //Get next char's position
      if(ch == 32 && (nextPos == endPos || nextPos == index)) { continue; }
      int advance = charAdvance(ch); //Get the advance
      if(advance > 0) { width+=advance + letterSpacing; } // chars that don't advance add no width
      if(ch == 0x5e) { //Tag
        ch = readUtf8Char(text, nextPos); //Read the tag type		
        nextPos = nextCharIndex(text, nextPos); //Get next char's position
        // A text tag's value is measured as its own string; a value that is a single space adds
        // nothing.
        if(isTextTag(ch)) {
	      byte[] mark = getTagBytes(ch);
    	  if(mark != null) {
	        if(stringLength(mark) != 1 || mark[0] != 32) {
	          advance = measureString(mark);
	          width+=advance;
	        }
	      }
	    } 
	  }
	}
	stringIndex = savedStringIndex;
	argIndex = savedArgIndex;
    setPaletteRow(oldPaletteRow);
    return (width - letterSpacing);
  }

  final int measureString(byte[] str$) {		
    return measureText(str$, 0, stringLength(str$));
  }

  /**
   * flags is overwritten with FLAG_EXT_DIM, so a nonzero width always wraps by width; the result
   * is the width of the widest line.
   */
  final int measureWrapped(byte[] $text, int a, int width, int d, int flags) {  	
  	flags = FLAG_EXT_DIM;
    int[] breaks = lineBreaks;
    int highestLineWidth = 0, lineCount = 0, currentLineWidth = 0;
    byte[] text = expandTags($text);
    if (0 == text.length){return 0;}
    int ln = stringLength(text);
    if ((flags & FLAG_EXT_DIM) != 0 && width != 0) {
      currentLineWidth = wrapLines(text, 0, ln - 1, width, breaks);
    } else {
      currentLineWidth = wrapLinesSimple(text, 0, ln - 1, '\n', breaks);
    }   
    breaks = lineBreaks;
    lineCount = currentLineWidth;
    if (lineCount > currentLineWidth) {lineCount = currentLineWidth;}
    for (int i = 0; (i) < lineCount; i++) {
      currentLineWidth = measureText(text, breaks[i] + 1, breaks[i + 1] - breaks[i]);      
      if (currentLineWidth > highestLineWidth) { highestLineWidth = currentLineWidth; }
    }
    return highestLineWidth;
  }

  final int getWrappedHeight(byte[] str, int line_width) {
    int currentLineCount = 0;
    int[] breaks = lineBreaks;
    int ln = 0;
    byte[] text = expandTags(str);
    ln = stringLength(text) ;
    if (line_width != 0) {
      currentLineCount = wrapLines(text, 0, ln - 1, line_width, breaks);
    } else {
      currentLineCount =  wrapLinesSimple(text, 0, ln - 1, '\n', breaks);
    }
    // Because lineHeight is glyph height plus 2 after init, n lines measure (n-1) full lines plus
    // one glyph: 3 lines with lineHeight 12 give 34.
    return ((currentLineCount * lineHeight)-2);
  }

  final int drawText(Graphics g, byte[] text, int x, int y, int flags) {
  	return drawTextLine(g, text, x, y, flags, 255, 0, stringLength(text));
  }
    
  /**
   * Two passes: the first sizes the output, the second fills it, and the argument indexes are
   * rewound between them so both consume the same arguments. Text tags are replaced by their
   * values, digit tags are kept as ^ plus digit for drawing, and R and other non-text tags vanish.
   */
  private byte[] expandTags(byte[] $text) {
    int savedStringIndex = stringIndex;
    int savedArgIndex = argIndex;
    int oldPaletteRow = currentPaletteRow;
    int nextPos = 0;
    int newLen = 0;
    for(int dataPos = 0, chIndex = 0, len = ($text.length); dataPos < len; dataPos = nextPos) {
      chIndex = readUtf8Char($text, dataPos);
      nextPos = nextCharIndex($text, dataPos);
      int ch, size;
      byte[] val = null;     
      // Only the leading space is dropped here; dataPos never equals len inside the loop.
      if((ch = chIndex) == 0x20 && (dataPos == len || dataPos == 0)) { continue; }
      if((ch) == 0x5e) {
        ch=readUtf8Char($text, nextPos); //get the tag character
        nextPos = nextCharIndex($text, nextPos); //position after the tag
        if(isTextTag(ch)) {
          val = getTagBytes(ch);
          if(val!=null){
            size = stringLength(val);
            if(!(size == 1 && val[0] == 32)) {
              newLen += size;
            }
          }    
        }else {
          if(ch >= 0x30 && ch <= 0x39) {newLen += 2;}
        }
      }else {
        newLen += nextPos - dataPos;
      }
    }
    stringIndex = savedStringIndex;
    argIndex = savedArgIndex;
    savedStringIndex = stringIndex;
    savedArgIndex = argIndex;
    nextPos = 0; // Reset the target
    byte[] out = new byte[newLen];
    int i = 0;
    for(int dataPos = 0, chIndex = 0, len = ($text.length); dataPos < len; dataPos = nextPos) {
      chIndex = readUtf8Char($text, dataPos);
      nextPos = nextCharIndex($text, dataPos);
      int ch, size;      
      byte[] val = null;
      if((ch = chIndex) == 0x20 && (dataPos == len || dataPos == 0)) { continue; }
      if((ch) == 0x5e) {
        dataPos = nextPos;
        ch=readUtf8Char($text, dataPos); //get the tag character
        nextPos = nextCharIndex($text, dataPos); //position after the tag
        if(isTextTag(ch)) {
          val = getTagBytes(ch);
          if(val!=null){
            size = stringLength(val);
            if(!(size == 1 && val[0] == 32)) {
              for(int s = 0; s < size; s++) {
                out[i++]=val[s];
              }
            }
          }
        }else {
          if(ch >= 0x30 && ch <= 0x39) {
            out[i++]=0x5e;
            out[i++]=$text[dataPos];
          }
        }
      }else {
        for(int s = dataPos; s < nextPos; s++) {out[i++]=$text[s];}
      }
    }
    stringIndex = savedStringIndex;
    argIndex = savedArgIndex;
    // isTextTag switched palette rows for digit tags while scanning, so the row is put back.
    switchPaletteRow(oldPaletteRow);
    return out;
  }

  private int drawTextLine(Graphics g, byte[] text, int x, int y, int flags, int color, int start, int len) {  
  	int endIndex = start+len;
    int x_offset = x;
    int y_offset = y;
    int a = 0;
    int ch, advance;
    // flags follow MIDP Graphics anchors: RIGHT (8) puts the text's end at x, HCENTER (1) centres
    // it; BOTTOM (0x20) and VCENTER (2) shift y by the full or half glyph height.
    if((flags & 9) != 0) // horizontally centred or right-aligned
    {
      int str_width = measureText(text, start, len);
      if((flags & 8) != 0){
        x_offset = (x - str_width);
      }else{
        x_offset = (x - (str_width >> 1));
      }
    }
	if((flags & 0x22) != 0) { // vertically centred or bottom-aligned
	  int str_height = getFrameHeight(0);
      if((flags & 0x20) != 0) {
        y_offset = (y - str_height);
      }else {
        y_offset = (y - (str_height >> 1));
      }
    }
    byte[] temp;

    while(start < endIndex) {   
      ch = readUtf8Char(text, start);
      boolean dontDraw = false;
      if(ch == 0x5e){
        start=nextCharIndex(text, start); //position on the tag character
        int tag=readUtf8Char(text, start); //get the tag character
        // A text tag's value is drawn recursively with TOP|LEFT (20) at the current pen and the
        // pen moves by its width; digit tags change the palette row used by the glyphs that
        // follow.
        if(isTextTag(tag))
        {
          temp = getTagBytes(tag);
          if(temp != null){
            if(stringLength(temp) != 1 || temp[0] != 32) {
              x_offset += drawTextLine(g, temp, x_offset, y_offset, 20, color, 0, stringLength(temp));
            }
          }
        }
        dontDraw = true;
      } 
      if(!dontDraw){
        if(ch == 32) {
          x_offset = (x_offset + (spaceWidth+letterSpacing));
        }else {
          if((advance = charAdvance(ch)) > 0) {
            a = 0;
            // Any defaultAlpha other than 255 adds transform bit 8, which lies outside the three
            // bits used for drawRegion.
            if(defaultAlpha != 0xff) {a = 8;}          
            // Glyphs are drawn only for colour 255; otherwise the pen still advances, so the call
            // measures.
            if(color == 0xff) {
              drawGlyph(g, lookupChar(ch), x_offset, y_offset, a);
            }
            x_offset = (x_offset + advance + letterSpacing);
          }
        }
      }
      start=nextCharIndex(text, start);
    }    
    return (x_offset - x);
  }

  final int drawWrapped(Graphics g, byte[] $text, int x, int y, int flags, int width, int startLine, int maxLines) {
    int[] breaks = lineBreaks;
    int totalH = 0;
    byte[] $ = null;
    int currentLineCount = 0;
    int currentLine = 0;
    int ln = 0;
    int h = 0;
    if ($text == null) {return 0;}
    x = (x + offsetX);
    y = (y + offsetY);
    $ = expandTags($text);
    ln = stringLength($);
    h = y;
    if ((flags & FLAG_EXT_DIM) != 0 && width != 0) {
      currentLineCount =
            wrapLines($, 0, ln - 1, width, breaks);
    } else {
      currentLineCount =
            wrapLinesSimple($, 0, ln - 1, '\n', breaks);
    }
    breaks = lineBreaks;
    currentLine = currentLineCount;
    if ((maxLines > 0)) {currentLine = (startLine + maxLines);}
    if (currentLine > currentLineCount) {currentLine = currentLineCount;}
    totalH = currentLine - startLine;     
	if ((flags & 0x20) != 0) {
      h = (y - (lineHeight * totalH));
    } else if ((flags & 0x2) != 0 && totalH > 1) {
      // Shift binds looser than plus, so this halves the block height (lines-1)*lineHeight + glyph
      // height; adding half a glyph back offsets the VCENTER shift each line gets in drawTextLine.
      // With lineHeight 12, 3 lines and glyph height 10, the first line starts 17 above y, half
      // the 34-pixel block.
      h = y - ((lineHeight * (totalH - 1)) +
            getFrameHeight(0) >> 1);
      h = h + (getFrameHeight(0) >> 1);
    }      
    for (int i = startLine; (i) < currentLine; i++) {
      drawTextLine(g, $, x, h, flags, 255, breaks[i] + 1, breaks[i + 1] - breaks[i]);     
      h = h + lineHeight;
    }    
    return totalH;
  }

  /**
   * Greedy word wrap: line_width grows by each advance plus spacing, word_width restarts after
   * each space. Once the line exceeds maxWidth+letterSpacing and a space has been seen, the line
   * breaks at that space and carries over the current word's width. A newline always breaks.
   * Returns the line count, with d as the final entry.
   */
  private int wrapLines(byte[] $text, int start, int d, int maxWidth, int[] breaks) {
    int row = 0, char_advance = 0, breakPos = -1, line_width = 0, word_width = 0;
    breaks[0] = -1;
    int savedStringIndex = stringIndex;
    int savedArgIndex = argIndex;
    int oldPaletteRow = currentPaletteRow;
    int ch;
    for(int index = 0; index <= d; index = nextCharIndex($text, index)) {
      ch = readUtf8Char($text, index);
      if(ch == 10) {
        char_advance = 0;
      }else {
        char_advance = charAdvance(ch)+letterSpacing;
      }
      // For a tag the index moves onto the tag character so the loop step skips past it; only text
      // tags with a value add width.
      if(ch == 0x5e) {	    	      
        index = nextCharIndex($text, index);
        int tag = readUtf8Char($text, index); //get the tag character
        if(isTextTag(tag)) {
          byte[] temp = getTagBytes(tag);
          if(temp != null){
            if(stringLength(temp) != 1 || temp[0] != 32) {
              char_advance = measureString(temp);
            }
          }else {
            char_advance = 0;
          }
        }else {
          char_advance = 0;
        }
      }
      word_width += char_advance;
      line_width += char_advance;
      if(ch == 32) {
        breakPos = index;
        word_width = 0;
      }
      if(line_width > (maxWidth + letterSpacing) && breakPos != -1) {
        row++;
        breaks[row] = breakPos;
        line_width = word_width;
        breakPos = -1;
      }else if(ch == 10) {
        word_width = 0;
        row++;
        breaks[row] = index;
        line_width = 0;
        breakPos = -1;
      }
    }    
    stringIndex = savedStringIndex;
    argIndex = savedArgIndex;
    setPaletteRow(oldPaletteRow);
    row++;
    breaks[row] = d;
    return row;
  }

  /**
   * Breaks only at newlines, and only before index d, so a newline at the last index adds no line.
   */
  private static int wrapLinesSimple(byte[] $text, int b, int d, char separator, int[] breaks) {
    int row = 0, index = 0;
    breaks[0] = -1;
    for(index = 0; index < d; index = nextCharIndex($text, index)) {
      if(readUtf8Char($text, index) == 10) {
        row++;
        breaks[row] = index;
      }
    }
    ++row;
    breaks[row] = d;
    return row;
  }

  static void setArgValue(int val, int index) {
    argValues[index] = val;
    // Resetting argIndex makes the next ^d tag read argValues from index 0.
    argIndex = 0;
  }

  static void loadAppString(int id, int index) {
    byte[] str = null;
    if(id == -1)	{
      // id -1 yields the application's MIDlet-Version property; any other id takes a string from
      // GameCanvas. Either way it lands in slot 0 for the next ^s tag.
      str = GloftHUN2.instance.getAppProperty("MIDlet-Version").getBytes();
    }else {
      str = GameCanvas.getString(id).getBytes();		
    }
    stringArgs[0] = str;
    stringIndex = 0;
  }

  static void setStringArg(byte[] str, int index) {
    stringArgs[0] = str;
    stringIndex = 0;
  }

  private boolean isTextTag(int $ch) {
    int ch = $ch;
    // Every code at or above 'a' is shifted down by 0x20, so tag letters match in either case.
    if(ch >= 0x61) {
      ch = (ch - 0x61) + 0x41;
    }
    // Digit tags select palette row 0..9 and R restores the saved row; both return false so
    // callers emit no text, while any other tag counts as a text tag even if getTagBytes has
    // nothing for it.
    if(ch >= 0x30 && ch <= 0x39) {
      switchPaletteRow(ch - 0x30);
      return false;
    }else if(ch == 0x52) {
      setPaletteRow(savedPaletteRow);
      return false;
    }
    return true;
  }

  private byte[] getTagBytes(int $tag) {
    switch ($tag) {
      // d formats the next integer argument, s returns the next string argument, b a fixed
      // GameCanvas string; other tags give null.
      case 0x64: case 0x44:
        formatInt(argValues[argIndex]);
        argIndex++;
        return numBuffer;
      case 0x73: case 0x53:
        return stringArgs[stringIndex++];
      case 0x62: case 0x42:
        return GameCanvas.getString(12318).getBytes();
    }
    return null;
  }

  /**
   * Writes a zero-terminated decimal into numBuffer. Integer.MIN_VALUE is handled first, writing a
   * single space, because negating it overflows.
   */
  static void formatInt(int value) {
    int i = 0;
    int val = value;
    boolean negative = false;
    numBuffer[numBuffer.length - 1] = 0;
    if(val == -2147483648) {
      numBuffer[0] = 0x20;
      numBuffer[1] = 0x0;
      return;
    }
    if(val == 0) {
      numBuffer[0] = 0x30;
      numBuffer[1] = 0x0;
      return;
    }
    negative = val < 0;
    i = 0;
    if(negative) {
      numBuffer[i++] = 0x2d;
      val = -val;
    }
    while(val > 0) {
      numBuffer[i++] = (byte) (0x30 + val % 10);
      val /= 10;
    }
    numBuffer[i] = 0;
    int end = i;
    int len;
    // digits were written least significant first; reverse them
    if(negative) {
      len = (end + 1) / 2;
      i = 1;
    }else {
      len = end / 2;
      i = 0;
    }
    for(; i < len; i++) {
      end--;
      byte temp = numBuffer[end];
      numBuffer[end] = numBuffer[i];
      numBuffer[i] = temp;
    }
  }

  static int nextCharIndex(byte[] text, int pos) {
    // The number of leading 1 bits in a UTF-8 lead byte is the sequence length, so 0xE2 steps 3
    // bytes; a continuation byte steps 1.
    if((text[pos] & 0x80) != 0) {	
    	int v0 = 0;
		while ((text[pos] & 0x80 >> v0) != 0) {
			v0++;
		}
		return pos + v0;
    }else {
      return pos + 1;
    }
  }

  static int readUtf8Char(byte[] text, int position) {
    byte[] str = text;
    int pos = position;
    int v1 = 0, v0;
    // v0 becomes the count of continuation bytes. Their low 6 bits are combined from the last byte
    // backwards, then the lead byte's payload bits go on top: 0xC3 0xA9 gives (3 << 6) | 41 = 233.
    if ((str[pos] & 0x80) == 0) {
      return str[pos];
    }
    v0 = 0;
    while ((str[pos] & (0x80 >> v0)) != 0) {
      v0++;
    }
    v0--;
    int strStart = pos;
    int strEnd = pos + v0;
    v1 = 0;
    int charValue = 0;
    while (strEnd > strStart) {
      int currentByte = (str[strEnd] & 0x3f);
      charValue |= (currentByte << (6 * v1));
      v1++;
      strEnd--;
    }
    int firstByte = (str[strStart] & (0xff >> (v0 + 2)));
    charValue |= (firstByte << (6 * v1));
    return charValue;
  }

  /**
   * The row chosen here is also remembered, so an R tag returns to it after digit tags.
   */
  final void setPaletteRow(int paletteRow) {
    switchPaletteRow(paletteRow);
    savedPaletteRow = currentPaletteRow;
  }

  /**
   * Rows at or beyond paletteRowCount are ignored.
   */
  private void switchPaletteRow(int paletteRow) {
    // Digit tags come through here, so ^3 takes effect only when at least four rows were loaded.
    if(paletteRow < paletteRowCount) {
      currentPaletteRow = paletteRow;
    }
  }
  
  Sprite() {
    defaultAlpha = 255;
  }
}
