/*
 * Parses a packed little-endian asset blob into parallel arrays of frames, parts (lists of placed
 * frames or nested parts), tiles grouped into sequences, palettes and encoded pixels, then draws
 * them through a MIDP Graphics. Drawing flows from drawTile or drawFrameAt into drawPart, which
 * recurses through nested parts. Each frame is drawn from a cached Image, a region of one atlas
 * Image, or pixels decoded into a shared int buffer and blitted with drawRGB. The same tables
 * serve as a bitmap font: characters map to part indices, and caret escapes are filled from static
 * argument slots before text is wrapped and drawn line by line. Static fields (target Graphics,
 * drawMode, bounds accumulators, scratch buffers, argument slots) are shared by every instance.
 * init must run after load and before any text call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One instance holds one loaded asset, while the static fields below are shared across all
 * instances, so measuring and drawing on different instances must not interleave.
 */
final class FrameTable {
   /**
    * Target of every draw in drawPart and drawFrame, replaced by setGraphics and by each public
    * drawing entry point before it draws.
    */
   private static Graphics g;
   /**
    * Translates the 3-bit local transform code, always masked with 7 before lookup, into the
    * transform argument that Graphics.drawRegion expects.
    */
   static final int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   /**
    * Clipping extents for drawPixels, overwritten on each call according to which Graphics is the
    * target.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   /**
    * Maps a character code 0..255 to a part index; a negative entry makes charToIndex fall back to
    * the space character's entry.
    */
   byte[] charIndex;
   /**
    * Flat pairs (code, part index) for character codes above 255, searched linearly by
    * charToIndex.
    */
   int[] charOverrides;
   /**
    * Shared line-break table filled by wrapLines and wrapNewlines: entry 0 is -1 and entry n is
    * the index of the character that ends line n, so line n starts at offsets[n-1]+1. It holds at
    * most 299 lines.
    */
   private static int[] lineOffsets = new int[300];
   /**
    * Vertical step between wrapped lines, set to the font height by init and changeable through
    * setLineHeight.
    */
   private byte lineHeight;
   /**
    * Extra pixels added after every visible glyph; measureText subtracts one at the end so there
    * is no trailing gap.
    */
   private byte charSpacing;
   /**
    * Width of the space glyph, cached by init because spaces are advanced without drawing.
    */
   private byte spaceWidth;
   /**
    * Added to x and y only by drawWrappedText.
    */
   byte offsetX;
   byte offsetY;
   /**
    * Scratch zero-terminated buffer for numbers formatted by getArgText; the same array is
    * returned each time, so its contents must be consumed before the next number is formatted.
    */
   private static byte[] numBuf;
   /**
    * Numeric argument slots, consumed in order by d tokens through argIndex.
    */
   private static int[] numValues;
   /**
    * String argument slots, consumed in order by s tokens through strIndex.
    */
   private static byte[][] strings;
   /**
    * Palette set recorded by setCurrentSet and restored when an R token is met in text.
    */
   private static int savedFrame;
   /**
    * Cursors into numValues and strings; setArg and loadString rewind them, and every measuring
    * pass saves and restores them so the later draw consumes the same arguments.
    */
   private static int argIndex;
   private static int strIndex;
   /**
    * Shared decode target of buildPixels; a frame's width times height must fit in its 12288
    * entries, and each decode overwrites the previous result.
    */
   private static int[] pixelBuf = new int[12288];
   int frameCount;
   /**
    * Allocated only when flag bit 2 or 32 is set; in atlas mode these hold the source position of
    * each frame inside the single atlas image.
    */
   private short[] frameX;
   private short[] frameY;
   /**
    * Stored as raw bytes; every reader masks with 255, so sizes run 0 to 255.
    */
   byte[] frameW;
   byte[] frameH;
   /**
    * 0 for pixel frames, 1 and 2 for frames that carry a frameColor instead of pixels, 5 for
    * frames that decode to nothing (see isSpace).
    */
   private byte[] frameType;
   int[] frameColor;
   /**
    * Per part, the number of entries in the partFrame/partDx/partDy/partFlags arrays starting at
    * partStart.
    */
   byte[] partCount;
   short[] partStart;
   /**
    * Four shorts per part (minX, minY, maxX, maxY), read from the data or computed by init when
    * flag bit 4096 is set.
    */
   private short[] frameBounds;
   /**
    * Low 8 bits of an entry's frame or nested-part index; bits 6 and 7 of partFlags supply index
    * bits 8 and 9.
    */
   private byte[] partFrame;
   short[] partDx;
   short[] partDy;
   /**
    * Low 4 bits are XORed into the incoming transform, bit 16 makes the entry a nested part, and
    * bits 6 to 7 extend the index.
    */
   byte[] partFlags;
   private short[] extraOffsets;
   /**
    * Per sequence, the number of tiles it holds, read by getCharCode and used by collectTiles as a
    * loop count.
    */
   byte[] charCodes;
   short[] seqStart;
   /**
    * Low 8 bits of the part a tile draws; bits 6 and 7 of tileFlags give bits 8 and 9, combined in
    * getTileMode and drawTile.
    */
   byte[] tileId;
   byte[] tileIndex;
   short[] tileDx;
   short[] tileDy;
   byte[] tileFlags;
   /**
    * Header bitmask: 1 frames present, 2 or 32 byte or 16-bit frame coordinates, 1024 16-bit part
    * offsets, 4096 bounds absent, 262144 16-bit tile offsets, 16777216 palette pixel data,
    * 536870912 single atlas image.
    */
   private int flags;
   private int[][] palettes;
   /**
    * For each set, palette bytes followed by transparency bytes, patched into pixelData by
    * cacheImages before the atlas image is created.
    */
   private byte[] atlasData;
   private int frameSetCount;
   /**
    * Between 1 and 256; a stored 0 means 256.
    */
   private int paletteSize;
   /**
    * Palette or image set used while drawing; changed only through setSetIndex, which ignores
    * values not below frameSetCount, or temporarily by cacheImages.
    */
   private int currentSet;
   /**
    * True when the trailing mask flag is 1 or any palette entry is not fully opaque; drawPixels
    * passes it as drawRGB's alpha-processing argument, and buildPixels needs it before
    * transparentAlpha applies.
    */
   private boolean hasAlpha;
   /**
    * When not 255 and a frame is decoded with transform bit 8, buildPixels rewrites pixel alpha to
    * this value; drawTextRun requests bit 8 whenever it differs from 255.
    */
   short transparentAlpha = 255;
   private short compressionType;
   /**
    * For compression type 25840, maskBits selects the palette index from a byte and maskShift
    * moves the remaining high bits down to the run count.
    */
   private int maskBits;
   private int maskShift;
   /**
    * In palette mode, every frame's encoded bytes concatenated at rowStart offsets; in atlas mode,
    * the complete image file bytes.
    */
   private byte[] pixelData;
   private int[] rowStart;
   /**
    * Indexed [set][frame] in palette mode and [set][0] in atlas mode; filled lazily by
    * cacheImages.
    */
   private Image[][] imageCache;
   /**
    * 0 draws, 1 only widens minX/minY/maxX/maxY to cover each frame that would be drawn.
    */
   private static int drawMode = 0;
   private static int minX;
   private static int minY;
   private static int maxX;
   private static int maxY;
   /**
    * Per-frame alpha bytes; each byte replaces the alpha of the pixel at the same index after
    * decoding and mirroring.
    */
   private byte[][] alphaMasks;

   /**
    * Reads every section in a fixed order (frames, part entries, parts, tiles, sequences, palettes
    * and pixels, atlas image), allocating arrays only when a section's count is positive; each
    * multi-byte value is little-endian because the left pos++ is evaluated first.
    */
   final void load(byte[] data, int pos) {
      // Any out-of-range read ends parsing silently, leaving the fields read so far and the rest
      // at their defaults.
      try {
         ++pos;
         ++pos;
         ++pos;
         int value = data[2] & 255;
         ++pos;
         value += (data[3] & 255) << 8;
         ++pos;
         value += (data[4] & 255) << 16;
         ++pos;
         // Bytes 2 to 5 are read at fixed indices while pos is advanced in step; with pos starting
         // at 0 the six increments leave it at 6.
         this.flags = value + ((data[5] & 255) << 24);
         // Frame count is the 16-bit value in bytes 6 and 7, after which frame records begin at
         // pos 8.
         if ((this.flags & 1) != 0) {
            ++pos;
            value = data[6] & 255;
            ++pos;
            this.frameCount = value + ((data[7] & 255) << 8);
            if (this.frameCount > 0) {
               // 34 is bits 2 and 32 together: either coordinate form needs the coordinate arrays.
               if ((this.flags & 34) != 0) {
                  this.frameX = new short[this.frameCount];
                  this.frameY = new short[this.frameCount];
               }

               this.frameW = new byte[this.frameCount];
               this.frameH = new byte[this.frameCount];
               this.frameType = new byte[this.frameCount];
               this.frameColor = new int[this.frameCount];

               for(int frame = 0; frame < this.frameCount; ++frame) {
                  // A marker byte chooses the record: 255 is type 1 with a 4-byte color, 254 type
                  // 2 with a color, 253 type 5, 0 type 0 with optional coordinates; each is
                  // followed by width and height bytes.
                  if ((data[pos] & 255) == 255) {
                     ++pos;
                     this.frameType[frame] = 1;
                     this.frameColor[frame] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                     pos += 4;
                  } else if ((data[pos] & 255) == 254) {
                     ++pos;
                     this.frameType[frame] = 2;
                     this.frameColor[frame] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                     pos += 4;
                  } else if ((data[pos] & 255) == 253) {
                     ++pos;
                     this.frameType[frame] = 5;
                  } else {
                     // For any other marker byte, pos is not advanced and width and height are not
                     // read, so this frame keeps width and height 0.
                     if ((data[pos] & 255) != 0) {
                        continue;
                     }

                     ++pos;
                     this.frameType[frame] = 0;
                     // With both bits set, both coordinate forms are consumed and the 16-bit pair
                     // overwrites the signed byte pair.
                     if ((this.flags & 2) != 0) {
                        this.frameX[frame] = (short)data[pos++];
                        this.frameY[frame] = (short)data[pos++];
                     }

                     if ((this.flags & 32) != 0) {
                        this.frameX[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.frameY[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     }
                  }

                  this.frameW[frame] = data[pos++];
                  this.frameH[frame] = data[pos++];
               }

               // the last byte flags per-frame alpha masks; the 4 bytes before it hold their block size
               this.hasAlpha = data[data.length - 1] == 1;
               // maskEnd indexes the 4-byte block size; the block begins that many bytes before
               // it, e.g. a 100-byte buffer with size 20 gives maskEnd 95 and maskPos 75.
               int maskEnd = data.length - 5;
               if (this.hasAlpha) {
                  int maskPos = maskEnd - (((data[maskEnd + 3] & 255) << 24) + ((data[maskEnd + 2] & 255) << 16) + ((data[maskEnd + 1] & 255) << 8) + (data[maskEnd] & 255));
                  this.alphaMasks = new byte[this.frameCount][];

                  for(int frame = 0; frame < this.frameCount; ++frame) {
                     // Each mask record is a 4-byte size, one skipped byte, then size alpha bytes;
                     // size 0 leaves that frame's mask null.
                     int size = ((data[maskPos + 3] & 255) << 24) + ((data[maskPos + 2] & 255) << 16) + ((data[maskPos + 1] & 255) << 8) + (data[maskPos] & 255);
                     maskPos += 4;
                     ++maskPos;
                     if (size > 0) {
                        this.alphaMasks[frame] = new byte[size];
                        System.arraycopy(data, maskPos, this.alphaMasks[frame], 0, size);
                        maskPos += size;
                     }
                  }
               }
            }
         }

         int count;
         // Part entries: 16-bit count, then per entry a frame byte, dx and dy (16-bit when flag
         // bit 1024 is set, else signed bytes) and a flag byte.
         if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
            this.partFrame = new byte[count];
            this.partDx = new short[count];
            this.partDy = new short[count];
            this.partFlags = new byte[count];

            for(int i = 0; i < count; ++i) {
               this.partFrame[i] = data[pos++];
               if ((this.flags & 1024) != 0) {
                  this.partDx[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  this.partDy[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               } else {
                  this.partDx[i] = (short)data[pos++];
                  this.partDy[i] = (short)data[pos++];
               }

               this.partFlags[i] = data[pos++];
            }
         }

         // Parts: 16-bit count, then per part an entry count, one skipped byte and a 16-bit start
         // index into the entry arrays.
         if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
            this.partCount = new byte[count];
            this.partStart = new short[count];

            for(int i = 0; i < count; ++i) {
               this.partCount[i] = data[pos++];
               ++pos;
               this.partStart[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }

            if ((this.flags & 4096) == 0) {
               // Four bounds per part, e.g. 10 parts read 40 shorts.
               int boundsCount = count << 2;
               this.frameBounds = new short[boundsCount];

               for(int i = 0; i < boundsCount; ++i) {
                  this.frameBounds[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }
            }
         }

         // Tile entries: 16-bit count, then id, index, dx and dy (16-bit when flag bit 262144 is
         // set, else signed bytes) and a flag byte.
         if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
            this.tileId = new byte[count];
            this.tileIndex = new byte[count];
            this.tileDx = new short[count];
            this.tileDy = new short[count];
            this.tileFlags = new byte[count];

            for(int i = 0; i < count; ++i) {
               this.tileId[i] = data[pos++];
               this.tileIndex[i] = data[pos++];
               if ((this.flags & 262144) != 0) {
                  this.tileDx[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  this.tileDy[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               } else {
                  this.tileDx[i] = (short)data[pos++];
                  this.tileDy[i] = (short)data[pos++];
               }

               this.tileFlags[i] = data[pos++];
            }
         }

         // Sequences: 16-bit count, then per sequence a tile count, one skipped byte and a 16-bit
         // start into the tile arrays.
         if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
            this.charCodes = new byte[count];
            this.seqStart = new short[count];

            for(int i = 0; i < count; ++i) {
               this.charCodes[i] = data[pos++];
               ++pos;
               this.seqStart[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
         }

         if ((this.flags & 16777216) != 0) {
            // Palette section: 16-bit format, set count, palette size, one palette per set,
            // compression type, then each frame's 16-bit length and bytes.
            short format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.frameSetCount = data[pos++] & 255;
            this.paletteSize = data[pos++] & 255;
            if (this.paletteSize == 0) {
               this.paletteSize = 256;
            }

            this.palettes = new int[this.frameSetCount][];

            for(int set = 0; set < this.frameSetCount; ++set) {
               this.palettes[set] = new int[this.paletteSize];
               // A format not matched below leaves this set's palette as zeros, which is fully
               // transparent black.
               if (format == -30584) {
                  // 32-bit ARGB entries
                  for(int c = 0; c < this.paletteSize; ++c) {
                     int color = data[pos++] & 255;
                     color += (data[pos++] & 255) << 8;
                     color += (data[pos++] & 255) << 16;
                     color += (data[pos++] & 255) << 24;
                     // Any entry without full alpha makes hasAlpha true so drawRGB blends instead
                     // of copying.
                     if ((color & -16777216) != -16777216) {
                        this.hasAlpha = true;
                     }

                     this.palettes[set][c] = color;
                  }
               } else if (format == 17476) {
                  // 4 bits per channel, alpha in the top nibble
                  for(int c = 0; c < this.paletteSize; ++c) {
                     int color = data[pos++] & 255;
                     color += (data[pos++] & 255) << 8;
                     if ((color & '\uf000') != '\uf000') {
                        this.hasAlpha = true;
                     }

                     // Each nibble is doubled into a full byte, e.g. 0xF84C becomes 0xFF8844CC.
                     this.palettes[set][c] = (color & '\uf000') << 16 | (color & '\uf000') << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                  }
               } else if (format == 21781) {
                  // 5 bits per channel, top bit set means opaque
                  for(int c = 0; c < this.paletteSize; ++c) {
                     int color = data[pos++] & 255;
                     color += (data[pos++] & 255) << 8;
                     int alpha = -16777216;
                     // Bit 15 clear gives alpha 0, bit 15 set full opacity; there is no partial
                     // alpha in this format.
                     if ((color & '\u8000') != 32768) {
                        alpha = 0;
                        this.hasAlpha = true;
                     }

                     // Each 5-bit channel lands in the top of its byte with low bits zero, so red
                     // 31 becomes 0xF8.
                     this.palettes[set][c] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
                  }
               } else if (format == 25861) {
                  // RGB565, magenta is transparent
                  for(int c = 0; c < this.paletteSize; ++c) {
                     int color = data[pos++] & 255;
                     color += (data[pos++] & 255) << 8;
                     int alpha = -16777216;
                     if (color == '\uf81f') {
                        alpha = 0;
                        this.hasAlpha = true;
                     }

                     // Red and blue move to the top 5 bits of their bytes and green to the top 6,
                     // leaving low bits zero.
                     this.palettes[set][c] = alpha | (color & '\uf800') << 8 | (color & 2016) << 5 | (color & 31) << 3;
                  }
               }
            }

            this.compressionType = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            // maskBits becomes the smallest all-ones mask covering paletteSize - 1 and maskShift
            // its bit count: 16 colors give mask 15 and shift 4; 256 give mask 255 and shift 8, so
            // every run count is 0.
            if (this.compressionType == 25840) {
               int rest = this.paletteSize - 1;
               this.maskBits = 1;
               this.maskShift = 0;

               while(rest != 0) {
                  rest >>= 1;
                  this.maskBits <<= 1;
                  ++this.maskShift;
               }

               --this.maskBits;
            }

            // Two passes: the first sums frame lengths to size pixelData and records offsets, the
            // second copies; lengths 10 and 6 give rowStart 0 and 10 and a 16-byte buffer.
            if (this.frameCount > 0) {
               this.rowStart = new int[this.frameCount];
               int total = 0;
               int scan = pos;

               for(int frame = 0; frame < this.frameCount; ++frame) {
                  int size = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                  this.rowStart[frame] = total;
                  scan += size;
                  total += size;
               }

               this.pixelData = new byte[total];

               for(int frame = 0; frame < this.frameCount; ++frame) {
                  int size = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                  System.arraycopy(data, pos, this.pixelData, this.rowStart[frame], size);
                  pos += size;
               }
            }
         }

         // Atlas section: 16-bit image length and bytes, set count, palette size, then one
         // palette-plus-transparency entry per set. If the palette section was also present, its
         // pixelData is replaced here.
         if ((this.flags & 536870912) != 0) {
            int size = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            this.pixelData = new byte[size];
            System.arraycopy(data, pos, this.pixelData, 0, size);
            pos += size;
            this.frameSetCount = data[pos++] & 255;
            this.paletteSize = data[pos++] & 255;
            if (this.paletteSize == 0) {
               this.paletteSize = 256;
            }

            // Three bytes per color plus 4, then one byte per color plus 4; 16 colors give 52 + 20
            // = 72 bytes per set.
            int entrySize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
            this.atlasData = new byte[this.frameSetCount * entrySize];
            System.arraycopy(data, pos, this.atlasData, 0, this.frameSetCount * entrySize);
         }

      } catch (Exception e) {
      }
   }

   /**
    * Fills imageCache for frames first through last of one set; last -1 means the final frame, and
    * set must be below frameSetCount because the outer array is sized by it.
    */
   final void cacheImages(int set, int first, int last, int sourceSet) {
      if (this.frameCount != 0) {
         if (last == -1) {
            last = this.frameCount - 1;
         }

         if (this.imageCache == null) {
            this.imageCache = new Image[this.frameSetCount][];
         }

         if ((this.flags & 16777216) != 0) {
            if (this.imageCache[set] == null) {
               this.imageCache[set] = new Image[this.frameCount];
            }

            // A non-negative sourceSet shares that set's Image objects instead of decoding, so
            // both sets show the same pixels.
            if (sourceSet >= 0) {
               for(int frame = first; frame <= last; ++frame) {
                  this.imageCache[set][frame] = this.imageCache[sourceSet][frame];
               }
            } else {
               // buildPixels reads currentSet, so it is switched to the target set for decoding
               // and restored afterwards.
               int saved = this.currentSet;
               this.currentSet = set;

               for(int frame = first; frame <= last; ++frame) {
                  // Frames already cached are skipped, so repeated calls decode each frame once
                  // per set.
                  if (this.imageCache[set][frame] == null) {
                     int width = this.frameW[frame] & 255;
                     int height = this.frameH[frame] & 255;
                     int[] pixels;
                     // Only frames with pixels are decoded, without transform, so drawPart and
                     // drawFrame apply flips when drawing the cached image.
                     if (width > 0 && height > 0 && this.frameType[frame] != 1 && this.frameType[frame] != 2 && (pixels = this.buildPixels(frame, 0)) != null) {
                        int total = width * height;
                        boolean alpha = false;

                        // The Image is created with alpha processing only if some decoded pixel is
                        // not fully opaque.
                        for(int i = 0; i < total; ++i) {
                           if ((pixels[i] & -16777216) != -16777216) {
                              alpha = true;
                              break;
                           }
                        }

                        // pixelBuf is longer than the frame, and createRGBImage reads only width
                        // times height entries of it.
                        this.imageCache[set][frame] = Image.createRGBImage(pixels, width, height, alpha);
                     }
                  }
               }

               this.currentSet = saved;
            }
         }

         if ((this.flags & 536870912) != 0) {
            try {
               if (this.imageCache[set] == null) {
                  this.imageCache[set] = new Image[1];
               }

               // copy this set's palette and transparency bytes into the stored image file
               int paletteBytes = this.paletteSize * 3 + 4;
               // Slices this set's palette bytes and transparency bytes out of atlasData at the
               // entry size computed in load, writing them at offsets 41 and paletteBytes + 49 of
               // the image bytes.
               int alphaBytes = this.paletteSize + 4;
               System.arraycopy(this.atlasData, set * (paletteBytes + alphaBytes), this.pixelData, 41, paletteBytes);
               System.arraycopy(this.atlasData, set * (paletteBytes + alphaBytes) + paletteBytes, this.pixelData, paletteBytes + 41 + 8, alphaBytes);
               // Any failure here is swallowed and leaves slot 0 null.
               Image image = Image.createImage(this.pixelData, 0, this.pixelData.length);
               this.imageCache[set][0] = image;
            } catch (Exception e) {
            }

         }
      }
   }

   /**
    * Drops parsed tables for garbage collection while keeping frameType, frameColor, frame sizes'
    * users aside, imageCache, atlasData and the font maps; methods that index a dropped array
    * afterwards throw NullPointerException.
    */
   final void release() {
      this.frameX = null;
      this.frameY = null;
      this.frameW = null;
      this.frameH = null;
      this.partCount = null;
      this.partStart = null;
      this.partFrame = null;
      this.partDx = null;
      this.partDy = null;
      this.partFlags = null;
      this.extraOffsets = null;
      this.charCodes = null;
      this.seqStart = null;
      this.tileId = null;
      this.tileIndex = null;
      this.tileDx = null;
      this.tileDy = null;
      this.tileFlags = null;
      this.palettes = null;
      this.pixelData = null;
      this.rowStart = null;
      this.alphaMasks = null;
   }

   /**
    * Returns the unsigned tileIndex byte of a sequence's tile; a negative seq or a negative
    * combined index gives 0, but an index past the end still throws.
    */
   final int getTileValue(int seq, int tile) {
      return seq >= 0 && this.seqStart[seq] + tile >= 0 ? this.tileIndex[this.seqStart[seq] + tile] & 255 : 0;
   }

   /**
    * Tile count of a sequence, or 0 for a negative seq.
    */
   final int getCharCode(int seq) {
      return seq < 0 ? 0 : this.charCodes[seq] & 255;
   }

   final int getPartCount(int part) {
      return this.partCount[part] & 255;
   }

   final int getFrameType(int frame) {
      return this.frameType[frame];
   }

   final boolean isSpace(int frame) {
      return this.frameType[frame] == 5;
   }

   /**
    * Width of a part from frameBounds, maxX minus minX; bounds -2, 0, 6, 9 give width 8 and height
    * 9.
    */
   final int getFrameWidth(int part) {
      return this.frameBounds[(part << 2) + 2] - this.frameBounds[part << 2];
   }

   final int getFrameHeight(int part) {
      return this.frameBounds[(part << 2) + 3] - this.frameBounds[(part << 2) + 1];
   }

   /**
    * Offset of one entry of a part; index counts from that part's partStart.
    */
   final int getPartX(int part, int index) {
      return this.partDx[this.partStart[part] + index];
   }

   final int getPartY(int part, int index) {
      return this.partDy[this.partStart[part] + index];
   }

   /**
    * Returns the 10-bit part index a tile draws, e.g. tileId 5 with tileFlags 0x40 gives 5 | 256 =
    * 261.
    */
   final int getTileMode(int seq, int tile) {
      int index = this.seqStart[seq] + tile;
      int id = this.tileId[index] & 255;
      return id | (this.tileFlags[index] & 192) << 2;
   }

   /**
    * Measures where a tile would draw by running drawTile with drawMode 1; if nothing would be
    * drawn, out keeps the sentinels 102400 and -102400.
    */
   final void measureBounds(int[] out, int seq, int tile, int x, int y, int transform) {
      minX = 102400;
      minY = 102400;
      maxX = -102400;
      maxY = -102400;
      // drawMode is static, so a draw from any instance during this window would only measure.
      drawMode = 1;
      this.drawTile(seq, tile, x, y, transform);
      drawMode = 0;
      out[0] = minX;
      out[1] = minY;
      out[2] = maxX;
      out[3] = maxY;
   }

   /**
    * Same as measureBounds but for a part; its sentinels truncate to 0 when init casts them to
    * short, so a part with no visible frames gets bounds 0, 0, 0, 0.
    */
   final void measureBoundsNoFlip(int[] out, int part, int x, int y, int transform) {
      minX = 26214400;
      minY = 26214400;
      maxX = -26214400;
      maxY = -26214400;
      drawMode = 1;
      this.drawPart(part, x, y, transform);
      drawMode = 0;
      out[0] = minX;
      out[1] = minY;
      out[2] = maxX;
      out[3] = maxY;
   }

   static void setGraphics(Graphics graphics) {
      g = graphics;
   }

   /**
    * x and y are ignored: bounds are always measured with the tile placed at the origin.
    */
   final void renderBounds(int[] out, int seq, int tile, int x, int y, int transform) {
      this.measureBounds(out, seq, tile, 0, 0, transform);
   }

   final void renderBoundsNoFlip(int[] out, int part, int x, int y, int transform) {
      this.measureBoundsNoFlip(out, part, 0, 0, transform);
   }

   /**
    * Places a sequence's tile: unless transform bit 32 is set, the tile offset is added, or
    * subtracted on a flipped axis so the placement mirrors too; tile flags then XOR into the
    * transform.
    */
   private void drawTile(int seq, int tile, int x, int y, int transform) {
      int index = this.seqStart[seq] + tile;
      int part = this.tileId[index] & 255 | (this.tileFlags[index] & 192) << 2;
      if ((transform & 32) == 0) {
         if ((transform & 1) != 0) {
            x -= this.tileDx[index];
         } else {
            x += this.tileDx[index];
         }

         if ((transform & 2) != 0) {
            y -= this.tileDy[index];
         } else {
            y += this.tileDy[index];
         }
      }

      // & binds tighter than ^, so only the low 4 flag bits alter the transform.
      this.drawPart(part, x, y, transform ^ this.tileFlags[index] & 15);
   }

   /**
    * Walks a part's entries in order, so later entries draw over earlier ones; each entry is a
    * frame or, with flag bit 16, another part drawn recursively.
    */
   final void drawPart(int part, int x, int y, int transform) {
      int count = this.partCount[part] & 255;

      for(int i = 0; i < count; ++i) {
         int index = this.partStart[part] + i;
         int partFlag = this.partFlags[index] & 255;
         // Frame index uses flag bits 6 and 7 as bits 8 and 9, allowing indices up to 1023.
         int frame = this.partFrame[index] & 255 | (partFlag & 192) << 2;
         int px;
         int py;
         if ((partFlag & 16) != 0) {
            if ((transform & 1) != 0) {
               px = x - this.partDx[index];
            } else {
               px = x + this.partDx[index];
            }

            if ((transform & 2) != 0) {
               py = y - this.partDy[index];
            } else {
               py = y + this.partDy[index];
            }
         } else {
            // On a flipped axis a frame's far edge goes where its near edge would be: x 100, dx 4,
            // width 10 gives 104..114 unflipped and 86..96 flipped.
            if ((transform & 1) != 0) {
               px = x - (this.partDx[index] + (this.frameW[frame] & 255));
            } else {
               px = x + this.partDx[index];
            }

            if ((transform & 2) != 0) {
               py = y - (this.partDy[index] + (this.frameH[frame] & 255));
            } else {
               py = y + this.partDy[index];
            }
         }

         // For nested parts frame is a part index; only the offset is mirrored because the nested
         // part mirrors its own entries.
         if ((partFlag & 16) != 0) {
            // nested part
            this.drawPart(frame, px, py, transform ^ partFlag & 15);
         } else {
            int frameTransform = transform ^ partFlag & 15;
            // Colored frames (types 1 and 2) are skipped, and zero-sized frames neither draw nor
            // widen bounds.
            if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
               int w = this.frameW[frame] & 255;
               int h = this.frameH[frame] & 255;
               if (w > 0 && h > 0) {
                  // In measuring mode the frame's rectangle only widens the static bounds; nothing
                  // touches g.
                  if (drawMode == 1) {
                     if (px < minX) {
                        minX = px;
                     }

                     if (py < minY) {
                        minY = py;
                     }

                     if (px + w > maxX) {
                        maxX = px + w;
                     }

                     if (py + h > maxY) {
                        maxY = py + h;
                     }
                  } else {
                     int clipX = g.getClipX();
                     int clipY = g.getClipY();
                     int clipWidth = g.getClipWidth();
                     int clipHeight = g.getClipHeight();
                     // Frames lying wholly outside the clip are skipped; touching an edge counts
                     // as inside.
                     if (px + w >= clipX && py + h >= clipY && px < clipX + clipWidth && py < clipY + clipHeight) {
                        Image image = null;
                        // Atlas mode: every frame is a region of one image at frameX/frameY, read
                        // as unsigned bytes, and the image is built on first use for the current
                        // set.
                        if ((this.flags & 536870912) != 0) {
                           if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                              if (this.imageCache == null || this.imageCache[this.currentSet] == null) {
                                 this.cacheImages(this.currentSet, 0, 0, 0);
                              }

                              image = this.imageCache[this.currentSet][0];
                           }

                           switch(drawMode) {
                           case 0: {
                              if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                                 g.drawRegion(image, this.frameX[frame] & 255, this.frameY[frame] & 255, w, h, transformMap[frameTransform & 7], px, py, 0);
                                 break;
                              }

                              int color = g.getColor();
                              g.setColor(this.frameColor[frame]);
                              g.drawRect(px, py, w, h);
                              g.setColor(color);
                              break;
                           }
                           default:
                              break;
                           }
                        } else if ((this.flags & 16777216) != 0) {
                           if (this.imageCache != null && this.imageCache[this.currentSet] != null && this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                              image = this.imageCache[this.currentSet][frame];
                           }

                           if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                              if (image == null) {
                                 int[] pixels;
                                 // The buffer row pitch equals the frame width; drawPixels clips
                                 // the rectangle to the screen.
                                 if ((pixels = this.buildPixels(frame, frameTransform)) != null) {
                                    drawPixels(g, pixels, w, px, py, w, h, this.hasAlpha);
                                 }
                              } else {
                                 switch(drawMode) {
                                 case 0: {
                                    if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                                       // combine the cached image's own transform with the requested one
                                       int drawTransform = frameTransform;
                                       int drawX = px;
                                       int drawY = py;
                                       byte frameHeight = this.frameH[frame];
                                       byte frameWidth = this.frameW[frame];
                                       short partX = this.partDx[index];
                                       short partY = this.partDy[index];
                                       // ownTransform is the entry's own flag bits and
                                       // relTransform what the outer transform adds; the steps
                                       // below shift drawX/drawY from partDx, partDy and the frame
                                       // size for each combination.
                                       int ownTransform = this.partFlags[index] & 7;
                                       int relTransform = drawTransform ^ ownTransform;
                                       int shared = ownTransform & relTransform;
                                       // With no transform from either side, the cached image is
                                       // drawn unchanged at the entry position.
                                       if (ownTransform == 0 && relTransform == 0) {
                                          g.drawImage(image, drawX, drawY, 0);
                                          break;
                                       }

                                       // When the entry swaps axes, each outer flip shifts the
                                       // position by the width-height difference, e.g. width 16
                                       // and height 10 with relTransform 1 add 6 to drawX.
                                       // Dimensions swap back unless the outer transform also has
                                       // bit 4.
                                       if ((ownTransform & 4) == 4) {
                                          if ((relTransform & 1) == 1) {
                                             drawX += frameWidth - frameHeight;
                                          }

                                          if ((relTransform & 2) == 2) {
                                             drawY += frameHeight - frameWidth;
                                          }

                                          if ((relTransform & 4) == 0) {
                                             byte swap = frameHeight;
                                             frameHeight = frameWidth;
                                             frameWidth = swap;
                                          }
                                       }

                                       // When both sides swap axes, the swaps cancel: the flip
                                       // bits are inverted, both flips are folded into
                                       // drawTransform, and the position is rebuilt from the entry
                                       // offsets.
                                       if ((shared & 4) == 4) {
                                          int relNoRotate = relTransform & -5;
                                          int ownNoRotate = ownTransform & -5;
                                          int ownFlipped = ownNoRotate ^ 3;
                                          relTransform = relNoRotate ^ 3;
                                          shared = ownFlipped & relTransform;
                                          drawTransform = (drawTransform ^ 1) ^ 2;
                                          drawX = drawX - partY - partX - frameWidth;
                                          drawY = drawY - partY + partX;
                                          if ((relTransform & 1) == 0) {
                                             drawX = drawX + (partX << 1) + frameHeight;
                                             drawY = drawY - (partX << 1) - frameHeight;
                                          }

                                          if ((relTransform & 2) == 0) {
                                             drawX = drawX + (partY << 1) + frameWidth;
                                             drawY = drawY + (partY << 1) + frameWidth;
                                          }
                                       }

                                       // The assignment in the right operand runs only when the
                                       // shared bit is set; it clears that flip from relTransform,
                                       // and the shift applies only if an axis swap remains.
                                       if ((shared & 1) == 1 && ((relTransform &= -2) & 4) == 4) {
                                          drawX += (partX << 1) + frameWidth;
                                          drawY -= (partX << 1) + frameWidth;
                                       }

                                       if ((shared & 2) == 2 && ((relTransform &= -3) & 4) == 4) {
                                          drawX += (partY << 1) + frameHeight;
                                          drawY += (partY << 1) + frameHeight;
                                       }

                                       // A remaining axis swap repositions by which flips
                                       // accompany it, each of the four cases using its own mix of
                                       // offsets and dimensions.
                                       if ((relTransform & 4) == 4) {
                                          switch(relTransform & 3) {
                                          case 0:
                                             drawX = drawX - partY - partX - frameHeight;
                                             drawY = drawY - partY + partX;
                                             break;
                                          case 1:
                                             drawX = drawX - partY + partX - frameHeight + frameWidth;
                                             drawY = drawY - partY - partX - frameWidth;
                                             break;
                                          case 2:
                                             drawX = drawX + partY - partX;
                                             drawY = drawY + partY + partX + frameHeight;
                                             break;
                                          case 3:
                                             drawX = drawX + partY + partX + frameWidth;
                                             drawY = drawY + partY - partX + frameHeight - frameWidth;
                                             break;
                                          default:
                                             break;
                                          }
                                       }

                                       // The whole cached frame is the source region, drawn with
                                       // the combined transform.
                                       g.drawRegion(image, 0, 0, w, h, transformMap[drawTransform & 7], drawX, drawY, 0);
                                       break;
                                    }

                                    int color = g.getColor();
                                    g.setColor(this.frameColor[frame]);
                                    g.drawRect(px, py, w, h);
                                    g.setColor(color);
                                    break;
                                 }
                                 default:
                                    break;
                                 }
                              }
                           } else {
                              int color = g.getColor();
                              g.setColor(this.frameColor[frame]);
                              g.drawRect(px, py, w, h);
                              g.setColor(color);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Clips a w by h block of an int buffer to the screen and draws it with drawRGB; the last
    * argument goes to drawRGB's alpha-processing parameter.
    */
   private static void drawPixels(Graphics graphics, int[] buffer, int pitch, int x, int y, int width, int height, boolean flipped) {
      // Clipping extents depend on which GameEngine Graphics is the target, compared by identity.
      if (graphics == GameEngine.backBuffer2) {
         screenWidth = 286;
         screenHeight = 330;
      } else if (graphics == GameEngine.graphics) {
         screenWidth = 240;
         screenHeight = 320;
      } else {
         screenWidth = 286;
         screenHeight = 320;
      }

      int i = 0;
      int dx = x;
      int dy = y;
      int w = width;
      int h = height;
      // Left and top overhang shrink the block, e.g. x -3 with width 10 gives dx 0 and w 7.
      if (x < 0) {
         dx = 0;
         w = width + x;
      }

      if (y < 0) {
         dy = 0;
         h = height + y;
      }

      // Right and bottom overhang are trimmed: dx 235 and w 10 on a 240-wide target trim 5
      // columns.
      if (dx + w >= screenWidth) {
         i = -screenWidth + dx + w;
         w -= i;
      }

      if (dy + h >= screenHeight) {
         i = -screenHeight + dy + h;
         h -= i;
      }

      if (w > 0 && h > 0) {
         // Offset skips the clipped columns and rows: x -3, y -2, width 10 starts at 3 + 2 * 10 =
         // 23.
         i = dx - x + (dy - y) * width;
         graphics.drawRGB(buffer, i, pitch, dx, dy, w, h, flipped);
      }

   }

   /**
    * Decodes one frame into pixelBuf with the current set's palette, then applies mirroring, the
    * transparentAlpha override and any alpha mask. It returns null with no pixel data, for type 5
    * frames, or when the set has no palette.
    */
   private int[] buildPixels(int frame, int transform) {
      if (this.pixelData != null && this.rowStart != null) {
         if (this.frameType[frame] == 5) {
            return null;
         } else {
            int width = this.frameW[frame] & 255;
            int height = this.frameH[frame] & 255;
            byte[] data = this.pixelData;
            int src = this.rowStart[frame];
            int dst = 0;
            int total = width * height;
            int[] out = pixelBuf;
            int[] palette;
            if ((palette = this.palettes[this.currentSet]) == null) {
               return null;
            } else {
               // Each decoder stops once dst reaches width times height; run-based formats write
               // whole runs, so a run crossing the end leaves extra pixels past the frame in
               // pixelBuf.
               if (this.compressionType == 25840) {
                  // low bits hold the palette index, high bits the repeat count
                  while(dst < total) {
                     // Each byte gives run count plus one pixels: with maskShift 4, byte 0x23
                     // writes palette index 3 three times.
                     int value = data[src++] & 255;
                     int color = palette[value & this.maskBits];

                     for(int run = value >> this.maskShift; run >= 0; --run) {
                        out[dst++] = color;
                     }
                  }
               } else if (this.compressionType == 10225) {
                  // values above 127 repeat the next index
                  while(dst < total) {
                     // Bytes 0x85 then 0x02 write index 2 five times; a single byte below 128 is
                     // itself the index.
                     int value = data[src++] & 255;
                     if (value > 127) {
                        int color = palette[data[src++] & 255];

                        for(int run = value - 128; run > 0; --run) {
                           out[dst++] = color;
                        }
                     } else {
                        out[dst++] = palette[value];
                     }
                  }
               } else if (this.compressionType == 22258) {
                  // values above 127 introduce a literal run, others repeat the next index
                  while(dst < total) {
                     // 0x83 is followed by three literal indices; 0x04 is followed by one index
                     // repeated four times.
                     int value = data[src++] & 255;
                     if (value > 127) {
                        for(int run = value - 128; run > 0; --run) {
                           out[dst++] = palette[data[src++] & 255];
                        }
                     } else {
                        int color = palette[data[src++] & 255];

                        for(int run = value; run > 0; --run) {
                           out[dst++] = color;
                        }
                     }
                  }
               } else if (this.compressionType == 5632) {
                  // 4 bits per pixel
                  while(dst < total) {
                     // Two pixels per byte, high nibble first; the mask removes sign extension
                     // from the byte.
                     out[dst++] = palette[data[src] >> 4 & 15];
                     out[dst++] = palette[data[src] & 15];
                     ++src;
                  }
               } else if (this.compressionType == 2048) {
                  // 3 bits per pixel
                  while(dst < total) {
                     // Eight pixels per three bytes, most significant bits first; the third pixel
                     // takes the first byte's low two bits plus the second byte's top bit, and the
                     // sixth the second byte's low bit plus the third byte's top two bits.
                     out[dst++] = palette[data[src] >> 5 & 7];
                     out[dst++] = palette[data[src] >> 2 & 7];
                     if (dst >= total) {
                        break;
                     }

                     // The early breaks stop partway through a three-byte group when the frame
                     // ends there.
                     int target = dst++;
                     int high = data[src] << 1 & 6;
                     ++src;
                     out[target] = palette[high | data[src] >> 7 & 1];
                     out[dst++] = palette[data[src] >> 4 & 7];
                     out[dst++] = palette[data[src] >> 1 & 7];
                     if (dst >= total) {
                        break;
                     }

                     target = dst++;
                     high = data[src] << 2 & 4;
                     ++src;
                     out[target] = palette[high | data[src] >> 6 & 3];
                     out[dst++] = palette[data[src] >> 3 & 7];
                     out[dst++] = palette[data[src] & 7];
                     ++src;
                  }
               } else if (this.compressionType == 1024) {
                  // 2 bits per pixel
                  while(dst < total) {
                     // Four pixels per byte, most significant pair first.
                     out[dst++] = palette[data[src] >> 6 & 3];
                     out[dst++] = palette[data[src] >> 4 & 3];
                     out[dst++] = palette[data[src] >> 2 & 3];
                     out[dst++] = palette[data[src] & 3];
                     ++src;
                  }
               } else if (this.compressionType == 512) {
                  // 1 bit per pixel
                  while(dst < total) {
                     // Eight pixels per byte, most significant bit first.
                     out[dst++] = palette[data[src] >> 7 & 1];
                     out[dst++] = palette[data[src] >> 6 & 1];
                     out[dst++] = palette[data[src] >> 5 & 1];
                     out[dst++] = palette[data[src] >> 4 & 1];
                     out[dst++] = palette[data[src] >> 3 & 1];
                     out[dst++] = palette[data[src] >> 2 & 1];
                     out[dst++] = palette[data[src] >> 1 & 1];
                     out[dst++] = palette[data[src] & 1];
                     ++src;
                  }
               } else if (this.compressionType == 22018) {
                  // 8 bits per pixel
                  while(dst < total) {
                     // One byte per pixel, used directly as the palette index.
                     out[dst++] = palette[data[src++] & 255];
                  }
               }

               // Bit 1 mirrors columns: width 5 swaps columns 0 and 4, then 1 and 3, leaving
               // column 2.
               if ((transform & 1) != 0) {
                  int right = width - 1;

                  for(int left = 0; left < right; --right) {
                     for(int row = 0; row < total; row += width) {
                        int swap = out[row + left];
                        out[row + left] = out[row + right];
                        out[row + right] = swap;
                     }

                     ++left;
                  }
               }

               // Bit 2 mirrors rows by swapping whole rows from the top and bottom inward.
               if ((transform & 2) != 0) {
                  int bottom = (height - 1) * width;

                  for(int top = 0; top < bottom; bottom -= width) {
                     for(int col = 0; col < width; ++col) {
                        int swap = out[top + col];
                        out[top + col] = out[bottom + col];
                        out[bottom + col] = swap;
                     }

                     top += width;
                  }
               }

               // Walks the whole pixelBuf, not just this frame, setting every pixel's alpha to
               // transparentAlpha except pixels whose RGB equals the constant below.
               if (this.hasAlpha && (transform & 8) != 0 && this.transparentAlpha != 255) {
                  int alpha = (this.transparentAlpha & 255) << 24;

                  for(int i = out.length - 1; i >= 0; --i) {
                     if ((out[i] & 16777215) != 16253176) {
                        out[i] = out[i] & 16777215 | alpha;
                     }
                  }
               }

               // Masks apply after mirroring, so mask byte i lands on whatever pixel ended up at
               // index i; the shift keeps only the byte's 8 bits as alpha.
               if (this.alphaMasks != null && frame < this.alphaMasks.length) {
                  byte[] mask = this.alphaMasks[frame];
                  int[] pixels = out;
                  if (mask != null && pixels != null && pixels.length >= mask.length) {
                     for(int i = 0; i < mask.length; ++i) {
                        pixels[i] = mask[i] << 24 | pixels[i] & 16777215;
                     }
                  }

                  out = pixels;
               }

               return out;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Draws a single frame, not a part, at x, y with the same modes as drawPart; unlike drawPart, a
    * cached image here is drawn directly with transformMap, without offset corrections.
    */
   final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
      g = graphics;
      // Colored frames (types 1 and 2) and zero-sized frames are skipped entirely.
      if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
         int w = this.frameW[frame] & 255;
         int h = this.frameH[frame] & 255;
         if (w > 0 && h > 0) {
            if (drawMode == 1) {
               if (x < minX) {
                  minX = x;
               }

               if (y < minY) {
                  minY = y;
               }

               if (x + w > maxX) {
                  maxX = x + w;
               }

               if (y + h > maxY) {
                  maxY = y + h;
               }

            } else {
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipHeight = g.getClipHeight();
               if (x + w >= clipX && y + h >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
                  Image image = null;
                  // Atlas mode takes the frame as a region of the set's single image, built on
                  // first use.
                  if ((this.flags & 536870912) != 0) {
                     if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                        if (this.imageCache == null || this.imageCache[this.currentSet] == null) {
                           this.cacheImages(this.currentSet, 0, 0, 0);
                        }

                        image = this.imageCache[this.currentSet][0];
                     }

                     switch(drawMode) {
                     case 0: {
                        if (this.frameType[frame] != 1 && this.frameType[frame] != 2) {
                           g.drawRegion(image, this.frameX[frame] & 255, this.frameY[frame] & 255, w, h, transformMap[transform & 7], x, y, 0);
                           return;
                        }

                        int color = g.getColor();
                        g.setColor(this.frameColor[frame]);
                        g.drawRect(clipX, clipY, clipWidth, clipHeight);
                        g.setColor(color);
                        break;
                     }
                     default:
                        break;
                     }
                  } else if ((this.flags & 16777216) != 0) {
                     // Palette mode falls back to decoding and drawRGB when the set or frame has
                     // no cached Image.
                     if (this.imageCache != null && this.imageCache[this.currentSet] != null) {
                        image = this.imageCache[this.currentSet][frame];
                     }

                     if (image == null) {
                        int[] pixels;
                        if ((pixels = this.buildPixels(frame, transform)) != null) {
                           drawPixels(g, pixels, w, x, y, w, h, this.hasAlpha);
                        }
                     } else {
                        switch(drawMode) {
                        case 0:
                           // An untransformed cached frame uses drawImage; anything else uses
                           // drawRegion over the whole frame.
                           if ((transform & 7) == 0) {
                              g.drawImage(image, x, y, 0);
                              break;
                           }

                           g.drawRegion(image, 0, 0, w, h, transformMap[transform & 7], x, y, 0);
                           break;
                        default:
                           break;
                        }
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Sets the target Graphics and draws a part; text drawing uses this for each glyph.
    */
   final void drawFrameAt(Graphics graphics, int part, int x, int y, int transform) {
      g = graphics;
      this.drawPart(part, x, y, transform);
   }

   /**
    * Sets the target Graphics and draws one tile of a sequence.
    */
   final void drawFrameFlip(Graphics graphics, int seq, int tile, int x, int y, int transform) {
      g = graphics;
      this.drawTile(seq, tile, x, y, transform);
   }

   /**
    * After this buildPixels returns null, so only frames already in imageCache (or the atlas
    * image) can still be drawn.
    */
   final void clearPixelData() {
      this.pixelData = null;
      this.rowStart = null;
   }

   /**
    * Drops every cached Image and the cache array; the next cacheImages call reallocates it.
    */
   final void clearImages() {
      if (this.imageCache != null) {
         for(int set = 0; set < this.imageCache.length; ++set) {
            if (this.imageCache[set] != null) {
               int length = this.imageCache[set].length;

               for(int i = 0; i < length; ++i) {
                  this.imageCache[set][i] = null;
               }

               this.imageCache[set] = null;
            }
         }

         this.imageCache = null;
      }
   }

   /**
    * Releases one set's images and returns true when no other set still holds images; a set not
    * below frameSetCount returns false and changes nothing.
    */
   final boolean clearSet(int set) {
      if (set < this.frameSetCount) {
         boolean othersLoaded = false;
         if (this.imageCache != null) {
            for(int i = 0; i < this.imageCache.length; ++i) {
               if (set == i) {
                  if (this.imageCache[i] != null) {
                     int length = this.imageCache[i].length;

                     for(int k = 0; k < length; ++k) {
                        this.imageCache[i][k] = null;
                     }

                     this.imageCache[i] = null;
                  }
               } else if (this.imageCache[i] != null) {
                  othersLoaded = true;
               }
            }
         }

         // With sets 0 and 1 cached, clearing set 0 returns false because set 1 remains.
         return !othersLoaded;
      } else {
         return false;
      }
   }

   final int getFrameSetCount() {
      return this.frameSetCount;
   }

   final int getTileDx(int seq, int tile) {
      return this.tileDx[this.seqStart[seq] + tile];
   }

   final int getTileDy(int seq, int tile) {
      return this.tileDy[this.seqStart[seq] + tile];
   }

   /**
    * Unsigned frame byte stored for one entry of a part, counted from that part's partStart.
    */
   final int getPartFrame(int part, int index) {
      return this.partFrame[this.partStart[part] + index] & 255;
   }

   /**
    * Number of sequences, or 0 when the data had none.
    */
   final int getTileCount() {
      return this.seqStart == null ? 0 : this.seqStart.length;
   }

   /**
    * Pre-caches images for every frame a sequence can reach, walking each tile's part and its
    * nested parts.
    */
   final void collectTiles(int set, int seq) {
      int count = this.getCharCode(seq);

      for(int i = 0; i < count; ++i) {
         this.collectPart(set, this.getTileMode(seq, i));
      }

   }

   private void collectPart(int set, int part) {
      int count = this.getPartCount(part);

      for(int i = 0; i < count; ++i) {
         int frame = this.getPartFrame(part, i);
         byte partFlag;
         // Nested entries recurse into the referenced part; frame entries cache just that one
         // frame, which cacheImages skips if it is already present.
         if (((partFlag = this.partFlags[this.partStart[part] + i]) & 16) != 0) {
            this.collectPart(set, frame);
         } else {
            this.cacheImages(set, frame, frame, -1);
         }
      }

   }

   final int getLineSpacing() {
      return this.lineHeight;
   }

   final void setCharSpacing(byte spacing) {
      this.charSpacing = spacing;
   }

   final void setLineHeight(byte height) {
      this.lineHeight = height;
   }

   /**
    * Font setup that must follow load: spacing 1 and line height from frame 0, fresh argument
    * buffers shared by all instances, and per-part bounds measured at the origin when the data
    * lacked them.
    */
   final void init() {
      this.charSpacing = 1;
      this.lineHeight = (byte)this.getFontHeight();
      // These are static, so init on any instance discards argument values set earlier through
      // setArg or loadString.
      numBuf = new byte[10];
      numValues = new int[12];
      strings = new byte[12][];
      if (this.frameBounds == null) {
         int count = this.partCount.length;
         this.frameBounds = new short[count << 2];
         int index = 0;
         int[] bounds = new int[4];

         for(int part = 0; part < count; ++part) {
            this.renderBoundsNoFlip(bounds, part, 0, 0, 0);

            for(int k = 0; k < 4; ++k) {
               this.frameBounds[index++] = (short)bounds[k];
            }
         }
      }

      // Width of the glyph part for the space character, reused for every space.
      this.spaceWidth = (byte)this.getFrameWidth(this.charToIndex(32));
   }

   /**
    * For a zero-terminated array returns the index of the first 0, otherwise the full length: {65,
    * 0, 66, 0} gives 1 and {65, 66} gives 2.
    */
   static int lengthOf(byte[] text) {
      if (text.length == 0) {
         return 0;
      } else {
         int length = text.length;
         if (text[length - 1] == 0) {
            for(length = 0; length < text.length && text[length] != 0; ++length) {
            }
         }

         return length;
      }
   }

   /**
    * Maps a character to its glyph part: codes above 255 use charOverrides, and unknown codes or
    * codes whose charIndex entry is negative fall back to the space character's entry.
    */
   private int charToIndex(int ch) {
      if (ch < 0) {
         ch &= 255;
      }

      if (ch < 0) {
         ch = 32;
      }

      if (ch > 255) {
         for(int i = 0; i < this.charOverrides.length / 2; ++i) {
            if (this.charOverrides[i << 1] == ch) {
               return this.charOverrides[(i << 1) + 1];
            }
         }

         ch = 32;
      }

      if (this.charIndex[ch] < 0) {
         ch = 32;
      }

      byte index = this.charIndex[ch];
      return index;
   }

   /**
    * Spaces use the cached width, newline and caret take none, and other characters use their
    * glyph part's bounds width.
    */
   private int charWidth(int ch) {
      return ch == 32 ? this.spaceWidth : (ch == 10 ? 0 : (ch == 94 ? 0 : (ch = this.charToIndex(ch)) == -1 ? 0 : this.getFrameWidth(ch)));
   }

   /**
    * Height of frame 0, which serves as the font height.
    */
   final int getFontHeight() {
      return this.frameH[0] & 255;
   }

   /**
    * Width of length bytes from start: each visible glyph adds its width plus charSpacing and one
    * charSpacing is removed at the end, so two 5-pixel glyphs with spacing 1 measure 11. An empty
    * range gives -charSpacing.
    */
   final int measureText(byte[] text, int start, int length) {
      int width = 0;
      int end = start + length;
      // Argument cursors and the palette set are saved so measuring does not consume arguments or
      // change the set the later draw starts with.
      int savedStr = strIndex;
      int savedArg = argIndex;
      int savedSet = this.currentSet;
      int pos = start;

      while(pos < end) {
         int ch = decodeChar(text, pos);
         pos = nextCharIndex(text, pos);
         // pos has already moved past the character, so this skips a space ending the range.
         if (ch == 32 && (pos == end || pos == start)) {
            continue;
         }

         int charW;
         if ((charW = this.charWidth(ch)) > 0) {
            width += charW + this.charSpacing;
         }

         // A caret consumes the next character; an argument token adds the width of its text, and
         // an argument that is exactly one space adds nothing.
         if (ch == 94) {
            int code = decodeChar(text, pos);
            pos = nextCharIndex(text, pos);
            byte[] arg;
            // isArgToken switches currentSet for a digit code, which is why the set is restored at
            // the end.
            if (this.isArgToken(code) && (arg = this.getArgText(code)) != null && (lengthOf(arg) != 1 || arg[0] != 32)) {
               width += this.textWidth(arg);
            }
         }
      }

      strIndex = savedStr;
      argIndex = savedArg;
      this.setCurrentSet(savedSet);
      return width - this.charSpacing;
   }

   final int textWidth(byte[] text) {
      return this.measureText(text, 0, lengthOf(text));
   }

   /**
    * Expands escapes, breaks the result into lines (by width when maxWidth is nonzero, else at
    * newlines) and returns the widest line's measured width, or 0 when expansion is empty.
    */
   final int maxLineWidth(byte[] text, int start, int maxWidth, int anchor, int lineLimit) {
      int[] offsets = lineOffsets;
      byte[] expanded;
      if ((expanded = this.expandText(text)).length == 0) {
         return 0;
      } else {
         int length = lengthOf(expanded);
         int lines;
         if (maxWidth != 0) {
            lines = this.wrapLines(expanded, 0, length - 1, maxWidth, offsets);
         } else {
            lines = wrapNewlines(expanded, 0, length - 1, '\n', offsets);
         }

         int widest = 0;

         for(int line = 0; line < lines; ++line) {
            int lineWidth;
            // Line n spans offsets[n]+1 through offsets[n+1], including its break character: "AB
            // CD" broken at index 2 measures "AB " (trailing space ignored) and "CD".
            if ((lineWidth = this.measureText(expanded, offsets[line] + 1, offsets[line + 1] - offsets[line])) > widest) {
               widest = lineWidth;
            }
         }

         return widest;
      }
   }

   /**
    * Expands and breaks text as maxLineWidth does and returns lines times lineHeight minus 2, e.g.
    * 3 lines at 12 give 34.
    */
   final int getTextHeight(byte[] text, int maxWidth) {
      int[] offsets = lineOffsets;
      byte[] expanded;
      int length = lengthOf(expanded = this.expandText(text));
      int lines;
      if (maxWidth != 0) {
         lines = this.wrapLines(expanded, 0, length - 1, maxWidth, offsets);
      } else {
         lines = wrapNewlines(expanded, 0, length - 1, '\n', offsets);
      }

      return lines * this.lineHeight - 2;
   }

   /**
    * Substitutes argument tokens with their text in two passes, first sizing the result and then
    * filling it; cursors and set are restored after each pass so both passes see the same
    * arguments.
    */
   private byte[] expandText(byte[] text) {
      int size = 0;
      int savedStr = strIndex;
      int savedArg = argIndex;
      int savedSet = this.currentSet;
      int pos = 0;
      int length = text.length;

      while(pos < length) {
         int ch;
         // Only a space at index 0 is dropped here, since pos never equals length inside the loop.
         if ((ch = decodeChar(text, pos)) == 32 && (pos == length || pos == 0)) {
            pos = nextCharIndex(text, pos);
         } else {
            if (ch == 94) {
               pos = nextCharIndex(text, pos);
               int code = decodeChar(text, pos);
               if (this.isArgToken(code)) {
                  byte[] arg;
                  int argLength;
                  if ((arg = this.getArgText(code)) != null && ((argLength = lengthOf(arg)) != 1 || arg[0] != 32)) {
                     size += argLength;
                  }
               } else if (code >= 48 && code <= 57) {
                  size += 2;
               }
            } else {
               ++size;
            }

            pos = nextCharIndex(text, pos);
         }
      }

      strIndex = savedStr;
      argIndex = savedArg;
      this.setCurrentSet(savedSet);
      // The copy uses lengthOf of each argument, so a formatted number is copied before the next
      // getArgText call overwrites numBuf.
      byte[] out = new byte[size];
      pos = 0;
      int outPos = 0;

      while(pos < length) {
         int ch;
         if ((ch = decodeChar(text, pos)) == 32 && (pos == length || pos == 0)) {
            pos = nextCharIndex(text, pos);
         } else {
            if (ch == 94) {
               pos = nextCharIndex(text, pos);
               int code = decodeChar(text, pos);
               if (this.isArgToken(code)) {
                  byte[] arg;
                  int argLength;
                  if ((arg = this.getArgText(code)) != null && ((argLength = lengthOf(arg)) != 1 || arg[0] != 32)) {
                     for(int i = 0; i < argLength; ++i) {
                        out[outPos++] = arg[i];
                     }
                  }
               } else if (code >= 48 && code <= 57) {
                  out[outPos++] = 94;
                  out[outPos++] = text[pos];
               }
            } else {
               out[outPos++] = text[pos];
            }

            pos = nextCharIndex(text, pos);
         }
      }

      strIndex = savedStr;
      argIndex = savedArg;
      this.setCurrentSet(savedSet);
      return out;
   }

   /**
    * Draws length bytes from start as glyph parts, advancing by width plus charSpacing, and
    * returns the total advance. Anchor bit 8 right-aligns and bit 1 centers horizontally; bit 32
    * bottom-aligns and bit 2 centers vertically.
    */
   private int drawTextRun(Graphics graphics, byte[] text, int x, int y, int anchor, int alpha, int start, int length) {
      int end = start + length;
      int drawX = x;
      int drawY = y;
      // Horizontal alignment measures first, e.g. width 40 centered at x 100 starts at 80.
      if ((anchor & 9) != 0) {
         int width = this.measureText(text, start, length);
         if ((anchor & 8) != 0) {
            drawX = x - width;
         } else {
            drawX = x - (width >> 1);
         }
      }

      if ((anchor & 34) != 0) {
         int height = this.getFontHeight();
         if ((anchor & 32) != 0) {
            drawY = y - height;
         } else {
            drawY = y - (height >> 1);
         }
      }

      for(; start < end; start = nextCharIndex(text, start)) {
         int ch = decodeChar(text, start);
         boolean handled = false;
         // The caret and its code are both consumed; argument text is drawn recursively with
         // anchor 20, which sets none of the alignment bits, and its advance is added. A digit
         // code switches the palette set for the following glyphs.
         if (ch == 94) {
            start = nextCharIndex(text, start);
            int code = decodeChar(text, start);
            byte[] arg;
            if (this.isArgToken(code) && (arg = this.getArgText(code)) != null && (lengthOf(arg) != 1 || arg[0] != 32)) {
               drawX += this.drawTextRun(graphics, arg, drawX, drawY, 20, alpha, 0, lengthOf(arg));
            }

            handled = true;
         }

         if (!handled) {
            if (ch == 32) {
               drawX += this.spaceWidth + this.charSpacing;
            } else {
               int width;
               if ((width = this.charWidth(ch)) > 0) {
                  // Bit 8 asks buildPixels to apply the transparentAlpha override to each glyph.
                  int drawFlags = this.transparentAlpha != 255 ? 8 : 0;
                  // Glyphs are drawn only for alpha 255; other values just advance drawX, which
                  // drawText never passes.
                  if (alpha == 255) {
                     this.drawFrameAt(graphics, this.charToIndex(ch), drawX, drawY, drawFlags);
                  }

                  drawX += width + this.charSpacing;
               }
            }
         }
      }

      return drawX - x;
   }

   final int drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
      int length = lengthOf(text);
      return this.drawTextRun(graphics, text, x, y, anchor, 255, 0, length);
   }

   /**
    * Draws up to maxLines lines (all when maxLines is 0 or less) and returns how many it drew;
    * width wrapping needs anchor bit 4096 and a nonzero maxWidth, otherwise only newlines break.
    */
   final int drawWrappedText(Graphics graphics, byte[] text, int x, int y, int anchor, int maxWidth, int reserved, int maxLines) {
      int[] offsets = lineOffsets;
      int line = 0;
      int drawX = x + this.offsetX;
      int baseY = y + this.offsetY;
      byte[] expanded;
      int length = lengthOf(expanded = this.expandText(text));
      int drawY = baseY;
      int lines;
      // Escapes were already substituted by expandText, so drawing only meets caret-digit pairs
      // and does not consume arguments again.
      if ((anchor & 4096) != 0 && maxWidth != 0) {
         lines = this.wrapLines(expanded, 0, length - 1, maxWidth, offsets);
      } else {
         lines = wrapNewlines(expanded, 0, length - 1, '\n', offsets);
      }

      int end;
      if ((end = maxLines <= 0 ? lines : line + maxLines) > lines) {
         end = lines;
      }

      int shown = end - line;
      // Bottom anchoring lifts the block by one lineHeight per line drawn.
      if ((anchor & 32) != 0) {
         drawY = baseY - this.lineHeight * shown;
      } else if ((anchor & 2) != 0 && shown > 1) {
         // + binds tighter than >>, so 3 lines with lineHeight 12 and font height 10 give baseY -
         // 17 + 5, that is baseY - 12.
         drawY = baseY - (this.lineHeight * (shown - 1) + this.getFontHeight() >> 1) + (this.getFontHeight() >> 1);
      }

      for(; line < end; ++line) {
         // The anchor is passed on, so drawTextRun also aligns each line horizontally and applies
         // its own vertical adjustment per line.
         this.drawTextRun(graphics, expanded, drawX, drawY, anchor, 255, offsets[line] + 1, offsets[line + 1] - offsets[line]);
         drawY += this.lineHeight;
      }

      return shown;
   }

   /**
    * Greedy word wrap: widths accumulate per character, and once the line exceeds maxWidth plus
    * charSpacing it breaks at the last space, carrying the width of the word after it to the new
    * line. A line without a space never breaks, and a newline always breaks.
    */
   private int wrapLines(byte[] text, int start, int last, int maxWidth, int[] breaks) {
      int lineCount = 0;
      breaks[0] = -1;
      int lineWidth = 0;
      int wordWidth = 0;
      int lastSpace = -1;
      int savedStr = strIndex;
      int savedArg = argIndex;
      int savedSet = this.currentSet;

      for(int pos = 0; pos <= last; pos = nextCharIndex(text, pos)) {
         int ch;
         int width;
         // Newlines add no width; every other character adds its width plus charSpacing, so a
         // caret starts at charSpacing.
         if ((ch = decodeChar(text, pos)) == 10) {
            width = 0;
         } else {
            width = this.charWidth(ch) + this.charSpacing;
         }

         // An argument replaces the caret's width with its text width (a single-space argument
         // keeps charSpacing); codes without text add nothing.
         if (ch == 94) {
            pos = nextCharIndex(text, pos);
            int code = decodeChar(text, pos);
            if (this.isArgToken(code)) {
               byte[] arg;
               if ((arg = this.getArgText(code)) != null) {
                  if (lengthOf(arg) != 1 || arg[0] != 32) {
                     width = this.textWidth(arg);
                  }
               } else {
                  width = 0;
               }
            } else {
               width = 0;
            }
         }

         wordWidth += width;
         lineWidth += width;
         // A space starts a new word, so its index is the candidate break and the word width
         // resets.
         if (ch == 32) {
            lastSpace = pos;
            wordWidth = 0;
         }

         if (lineWidth > maxWidth + this.charSpacing && lastSpace != -1) {
            ++lineCount;
            breaks[lineCount] = lastSpace;
            lineWidth = wordWidth;
            lastSpace = -1;
         } else if (ch == 10) {
            wordWidth = 0;
            ++lineCount;
            breaks[lineCount] = pos;
            lineWidth = 0;
            lastSpace = -1;
         }
      }

      strIndex = savedStr;
      argIndex = savedArg;
      this.setCurrentSet(savedSet);
      // The last line always ends at last, so the return value counts lines and breaks holds one
      // more entry.
      ++lineCount;
      breaks[lineCount] = last;
      return lineCount;
   }

   /**
    * Breaks only at newline characters before last: "A\nB" with last 2 gives breaks -1, 1, 2 and
    * returns 2 lines.
    */
   private static int wrapNewlines(byte[] text, int start, int last, char separator, int[] breaks) {
      int lineCount = 0;
      breaks[0] = -1;

      for(int pos = 0; pos < last; pos = nextCharIndex(text, pos)) {
         if (decodeChar(text, pos) == 10) {
            ++lineCount;
            breaks[lineCount] = pos;
         }
      }

      ++lineCount;
      breaks[lineCount] = last;
      return lineCount;
   }

   /**
    * Stores a value for d tokens and rewinds the numeric cursor, so tokens read slots from 0
    * again.
    */
   static void setArg(int value, int index) {
      numValues[index] = value;
      argIndex = 0;
   }

   /**
    * id -1 takes the bytes of the MIDlet-Version application property; any other id is fetched
    * with GameEngine.getSpriteData. The string cursor is rewound.
    */
   static void loadString(int id, int index) {
      byte[] bytes;
      if (id == -1) {
         bytes = ((MIDlet)GameEngine.midlet).getAppProperty("MIDlet-Version").getBytes();
      } else {
         bytes = GameEngine.getSpriteData(id);
      }

      strings[index] = bytes;
      strIndex = 0;
   }

   /**
    * Stores text for an s token directly and rewinds the string cursor.
    */
   static void setStringData(byte[] data, int index) {
      strings[index] = data;
      strIndex = 0;
   }

   /**
    * Classifies the code after a caret: any code from 97 upward is shifted down by 32 to fold
    * lowercase letters. Digits select a palette set, R restores the set saved by setCurrentSet,
    * and only other codes report true.
    */
   private boolean isArgToken(int code) {
      if (code >= 97) {
         code = code - 97 + 65;
      }

      if (code >= 48 && code <= 57) {
         this.setSetIndex(code - 48);
      } else {
         // Returning true only means getArgText is asked; it yields text for d, s and b alone.
         if (code != 82) {
            return true;
         }

         this.setCurrentSet(savedFrame);
      }

      return false;
   }

   /**
    * d formats the next numeric slot into numBuf, s returns the next string slot (null if never
    * set), b returns a fixed resource from GameEngine.getSpriteData; any other code gives null.
    */
   private byte[] getArgText(int code) {
      if (code != 100 && code != 68) {
         if (code != 115 && code != 83) {
            return code != 98 && code != 66 ? null : GameEngine.getSpriteData(12318);
         } else {
            return strings[strIndex++];
         }
      } else {
         int value = numValues[argIndex];
         numBuf[numBuf.length - 1] = 0;
         // Integer.MIN_VALUE formats as a single space, which every caller treats as empty text.
         if (value == Integer.MIN_VALUE) {
            numBuf[0] = 32;
            numBuf[1] = 0;
         } else if (value == 0) {
            numBuf[0] = 48;
            numBuf[1] = 0;
         } else {
            boolean negative = value < 0;
            int length = 0;
            if (negative) {
               numBuf[length++] = 45;
               value = -value;
            }

            // digits are written in reverse and swapped afterwards
            for(; value > 0; value /= 10) {
               // Digits are produced lowest first: -305 writes '-', '5', '0', '3'.
               numBuf[length++] = (byte)(48 + value % 10);
            }

            numBuf[length] = 0;
            int first;
            int half;
            // The swap loop reverses the digits after any sign: for -305, length 4 gives half 2,
            // so one swap turns "-503" into "-305".
            if (negative) {
               first = 1;
               half = (length + 1) / 2;
            } else {
               first = 0;
               half = length / 2;
            }

            for(int i = first; i < half; ++i) {
               --length;
               byte swap = numBuf[length];
               numBuf[length] = numBuf[i];
               numBuf[i] = swap;
            }
         }

         ++argIndex;
         return numBuf;
      }
   }

   /**
    * Decodes one UTF-8 style character: the count of leading 1 bits in the lead byte is the
    * sequence length, continuation bytes supply 6 bits each and the lead byte supplies the rest.
    */
   static int decodeChar(byte[] text, int pos) {
      if ((text[pos] & 128) != 0) {
         int length = 0;
         int value = 0;

         for(; (text[pos] & 128 >> length) != 0; ++length) {
         }

         --length;
         int shift = 0;

         // Continuation bytes are read last to first so each moves 6 bits further left: 0xC3 0xA9
         // gives 41 here, then the lead's low 5 bits add 3 << 6, for 233.
         for(int i = pos + length; i > pos; --i) {
            value |= (text[i] & 63) << shift * 6;
            ++shift;
         }

         // 255 >> length + 2 shifts by length + 2, keeping the lead byte's payload bits (5 bits
         // for a two-byte sequence).
         return value | (text[pos] & 255 >> length + 2) << shift * 6;
      } else {
         return text[pos];
      }
   }

   /**
    * Skips as many bytes as the lead byte has leading 1 bits, or one byte for a plain character; a
    * lone continuation byte also advances by one.
    */
   static int nextCharIndex(byte[] text, int pos) {
      if ((text[pos] & 128) != 0) {
         int length;
         for(length = 0; (text[pos] & 128 >> length) != 0; ++length) {
         }

         return pos + length;
      } else {
         return pos + 1;
      }
   }

   /**
    * Changes the set when in range and records whatever set is then current as the one an R token
    * restores.
    */
   final void setCurrentSet(int set) {
      this.setSetIndex(set);
      savedFrame = this.currentSet;
   }

   /**
    * A set not below frameSetCount is ignored and the current set kept.
    */
   private void setSetIndex(int set) {
      if (set < this.frameSetCount) {
         this.currentSet = set;
      }

   }
}
