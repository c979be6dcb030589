/*
 * Loads packed sprite banks and bitmap fonts and draws them through Nokia DirectGraphics. Sprites
 * draw top-down: a module step picks a part group, each part places a frame, and each level adds
 * its offsets and XORs its flip bits. Frames are decoded lazily from run-length data into ARGB4444
 * arrays held in one static FIFO cache that all renderers share, which is bounded by entry count
 * and total size. Setting drawMode to 1 runs the same path to collect bounding boxes instead of
 * pixels. Text uses glyphs built from rectangles, and wrapText produces the line table that
 * drawWrappedText walks through textStart and textEnd.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer
{
    /**
     * Font ascent read by loadFont; one text line is ascent + descent pixels tall.
     */
    public int ascent = 0;
    
    private static Graphics graphics;
    private static DirectGraphics directGraphics;
    /**
     * Set by measureText: the widest line's width without trailing spacing, and the total height
     * without the final descent.
     */
    public static int textWidth;
    public static int textHeight;
    /**
     * X reached after the last glyph drawText placed, so text can be continued from there.
     */
    public static int cursorX;
    /**
     * Maps a byte character code to a glyph index in dataOffset. It is not assigned here and must
     * be filled before any text is measured, wrapped or drawn.
     */
    public static byte[] charIndex;
    
    private int descent = 1;
    
    /**
     * Extra pixels added after every glyph; measured widths subtract it once so the last glyph
     * carries no trailing gap.
     */
    public int charSpacing = 0;
    
    /**
     * Line table written by wrapText. Slot 0 holds the line count, then three chars per line:
     * start index, end index (exclusive) and pixel width. A start of 0xffff marks an empty line.
     */
    public static char[] layout;
    /**
     * When not -1, these limit drawText and measureText to a byte range of the text;
     * drawWrappedText sets them per line and resets them.
     */
    public static int textStart;
    public static int textEnd;
    
    /**
     * Palette to restore when a text colour code asks for it, and after wrapped or nested text is
     * drawn.
     */
    public int savedPalette;
    /**
     * drawText sets this to true. If it is already true on entry, drawText saves the palette and
     * restores it at the end of that call.
     */
    public boolean inDraw;
    /**
     * Number of frames in a sprite bank, or number of glyphs in a font.
     */
    public int spriteCount;
    
    /**
     * Per-frame arrays indexed by frame id. Sizes are read unsigned (0–255).
     */
    public byte[] frameWidths;
    public byte[] frameHeights;
    public byte[] frameFlags;
    
    /**
     * Part groups: partCount holds the parts per group, and partStart holds prefix sums into the
     * flat part arrays.
     */
    public byte[] partCount;
    public byte[] partFrame;
    public byte[] partOffsetX;
    public byte[] partOffsetY;
    public byte[] partFlags;
    public short[] partStart;
    
    /**
     * Module sequences: moduleCounts holds the steps per module, and moduleStart holds prefix sums
     * into the flat step arrays.
     */
    public byte[] moduleCounts;
    public byte[] moduleFrame;
    public byte[] moduleDurations;
    public byte[] moduleOffsetX;
    public byte[] moduleOffsetY;
    public byte[] moduleFlags;
    public short[] moduleStart;
    
    /**
     * Palettes of ARGB4444 shorts; paletteIndex selects the one used for decoding and text.
     */
    public short[][] palette;
    public int paletteCount;
    public int paletteSize;
    public int paletteIndex;
    /**
     * Set when any palette entry's alpha nibble is not 0xF; passed to drawPixels so transparency
     * is honoured.
     */
    public boolean hasAlpha;
    
    public short formatTag;
    /**
     * Bits that pick a palette entry in one compressed byte; the remaining high bits hold the run
     * length.
     */
    public int indexMask;
    public int indexShift;
    public byte[] pixelData;
    public short[] dataOffset;
    
    /**
     * Owner id of this bank, stored in the low byte of each cache key. It must equal this
     * renderer's index in instances, because eviction looks owners up there.
     */
    public int cacheId;
    
    /**
     * Sum of (w*h + 7) over all cached frames; cacheFrame evicts until a new frame fits under
     * maxCacheSize.
     */
    public static int cacheBudget;
    /**
     * cacheHead is the oldest entry of the ring buffer and cacheCount the number of live entries;
     * new entries go at (head + count) % maxCacheEntrys.
     */
    public static int cacheHead;
    public static int cacheCount;
    public static final int maxCacheEntrys=300;
    public static final int maxCacheSize=100*1024;
    
    //索引=精灵帧id+精灵帧数量*调色板id,成员=cacheData中对应的槽位
    public short[] cacheSlots;
    
    /**
     * Packed cache key per slot. For owner 5, palette 2 and frame 300 (0x12C), cacheFrame stores 5
     * + 0x200 + 0x10000 + 0x2C000000: byte 1 is the palette, byte 2 the frame's high byte and byte
     * 3 its low byte.
     */
    public static int[] cacheKeys=new int[maxCacheEntrys];
    //字节0:精灵id，字节1:调色板id，字节2-3:精灵帧id
    public static short[][] cacheData=new short[maxCacheEntrys][];
    //精灵帧位图
    
    //1为只测量
    public static int drawMode=0; 
    public static int boundMinX;//精灵的左坐标
    public static int boundMinY;//精灵的上坐标
    public static int boundMaxX;//精灵的右坐标
    public static int boundMaxY;//精灵的下坐标
    
    public static SpriteRenderer[] instances;//所有已加载的精灵
    /**
     * When false, frames whose effective flags have bit 8 set are neither drawn nor measured.
     */
    public static boolean showHidden;
    
    static 
    {
        int[] order=new int[]{0,2,1,3,5,7,4,6};
        //文本格式
        layout=new char[100];
        // -1 means the whole text is used.
        textStart=-1;
        textEnd=-1;
    }
    /**
     * cacheId is set before parsing so later cache keys identify this bank.
     */
    public final void loadBitmap(byte[] buf, int off, int id)
    {
        cacheId=id;
        parseSprite(buf, off);
    }

    /**
     * Reads the sections in a fixed order: frames, parts, part groups, module steps, modules,
     * palettes, then pixel data. Each section starts with a little-endian 16-bit count (bytes 0x34
     * 0x12 give 0x1234), and each field is stored as one run of count bytes, not interleaved per
     * record.
     */
    private void parseSprite(byte[] buf, int off) {
        //读取精灵帧的标志与尺寸
        spriteCount = (buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8);
        //精灵帧数量
        if (spriteCount > 0) {
            //帧标志
            frameFlags = new byte[spriteCount];
            //帧宽
            frameWidths = new byte[spriteCount];
            //帧高
            frameHeights = new byte[spriteCount];
            System.arraycopy(buf, off, frameFlags, 0, spriteCount);
            off += spriteCount;
            System.arraycopy(buf, off, frameWidths, 0, spriteCount);
            off += spriteCount;
            System.arraycopy(buf, off, frameHeights, 0, spriteCount);
            off += spriteCount;
            //缓存图片位图数据的id
            cacheSlots = new short[spriteCount * 6];
            for (int i = 0; i < spriteCount * 6; i++) {
                cacheSlots[i]=-1;
            }
        }

        //读取精灵片段,由上一部分精灵帧组成
        int noParts = (buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8);
        if (noParts > 0) {
            partFrame = new byte[noParts];
            partOffsetX = new byte[noParts];
            partOffsetY = new byte[noParts];
            partFlags = new byte[noParts];
            System.arraycopy(buf, off, partFrame, 0, noParts);
            off += noParts;
            System.arraycopy(buf, off, partOffsetX, 0, noParts);
            off += noParts;
            System.arraycopy(buf, off, partOffsetY, 0, noParts);
            off += noParts;
            System.arraycopy(buf, off, partFlags, 0, noParts);
            off += noParts;
        }
        //读取精灵片段集合，由上一部分精灵片段组成
        int partCollectionCount = (buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8);
        if (partCollectionCount > 0) {
            partCount = new byte[partCollectionCount];
            partStart = new short[partCollectionCount];
            System.arraycopy(buf, off, partCount, 0, partCollectionCount);
            off += partCollectionCount;
            // Prefix sums of unsigned counts: counts 3, 2, 4 give starts 0, 3, 5.
            short start = 0;
            for (int i = 0; i < partCollectionCount; i++) {
                partStart[i] = start;
                start += (partCount[i] & 0xFF);
            }
        }

        //读取模块
        int noModules = (buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8);
        if (noModules > 0) {
            moduleFrame = new byte[noModules];
            moduleDurations = new byte[noModules];
            moduleOffsetX = new byte[noModules];
            moduleOffsetY = new byte[noModules];
            moduleFlags = new byte[noModules];
            System.arraycopy(buf, off, moduleFrame, 0, noModules);
            off += noModules;
            System.arraycopy(buf, off, moduleDurations, 0, noModules);
            off += noModules;
            System.arraycopy(buf, off, moduleOffsetX, 0, noModules);
            off += noModules;
            System.arraycopy(buf, off, moduleOffsetY, 0, noModules);
            off += noModules;
            System.arraycopy(buf, off, moduleFlags, 0, noModules);
            off += noModules;
        }
        //读取模块片段，由上一部分模块组成
        int noModuleVals = (buf[off++] & 255) + ((buf[off++] & 255) << 8);
        if (noModuleVals > 0) {
            moduleCounts = new byte[noModuleVals];
            moduleStart = new short[noModuleVals];
            System.arraycopy(buf, off, moduleCounts, 0, noModuleVals);
            off += noModuleVals;
            short start = 0;
            for (int i = 0; i < noModuleVals; i++) {
                moduleStart[i] = start;
                start += (moduleCounts[i] & 0xFF);
            }
        }

        //读取调色板+像素图像数据
        int dataFormat = (buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8);
        paletteCount = buf[off++] & 0xFF;
        paletteSize = buf[off++] & 0xFF;
        // Always six slots, so a bank with paletteCount above 6 throws here.
        palette = new short[6][];
        for (int i = 0; i < paletteCount; i++) {
            palette[i] = new short[paletteSize];
            if (dataFormat == 0x4444) {
                //调色板格式:4444,每项为ARGB4444的值
                for (int j = 0; j < paletteSize; j++) {
                    int b = buf[off++] & 0xFF;
                    //加上高字节
                    b += (buf[off++] & 0xFF) << 8;
                    // An alpha nibble other than 0xF means the entry is at least partly
                    // transparent.
                    if ((b & 0xF000) != 0xF000) {
                        hasAlpha = true;
                    }
                    palette[i][j] = (short) ((b) & 0xFFFF);
                }
            }
        }
        //压缩格式
        formatTag = (short) ((buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8));
        // For compressed banks this derives the bit split per byte. With paletteSize 16, tag 15
        // shifts right four times, so indexShift is 4 and indexMask is 16 - 1 = 15.
        if (formatTag == 0x64f0) {//是指压缩
            int tag;
            tag = (paletteSize - 1);
            indexMask = 1;
            indexShift = 0;
            while (tag != 0) {
                tag = tag >> 1;
                indexMask = indexMask << 1;
                indexShift++;
            }
            indexMask--;
        }

        //读取图像数据的集合
        if (spriteCount > 0) {
            dataOffset = new short[spriteCount];
            //数据在数组的位置
            int pos = 0;
            int no = off;
            for (int i = 0; i < spriteCount; i++) {
                int len = (buf[no++] & 0xFF) + ((buf[no++] & 0xFF) << 8);
                dataOffset[i] = (short) pos;
                no += len;
                pos += len;
            }
            //让单个位图数据组成一个集合
            pixelData = new byte[pos];
            for (int i = 0; i < spriteCount; i++) {
                int datalen = (buf[off++] & 0xFF) + ((buf[off++] & 0xFF) << 8);
                System.arraycopy(buf, off, pixelData, dataOffset[i] & 0xffff, datalen);
                off += datalen;
            }
        }
        System.gc();
    }
    
    /**
     * Frees this bank's arrays and empties the whole shared cache. Entries owned by other, still
     * loaded banks get their slot reset to -1 so they are decoded again on the next draw.
     */
    public final void unload()
    {
        frameWidths = null;
        frameHeights = null;
        partCount = null;
        partStart = null;
        partFrame = null;
        partOffsetX = null;
        partOffsetY = null;
        partFlags = null;
        moduleCounts = null;
        moduleStart = null;
        moduleFrame = null;
        moduleDurations = null;
        moduleOffsetX = null;
        moduleOffsetY = null;
        moduleFlags = null;
        palette = null;
        pixelData = null;
        dataOffset = null;
        cacheSlots = null;
        cacheBudget = 0;
        for (int i = 0; i < cacheCount; i++) {
            int index = (cacheHead + i) % maxCacheEntrys;
            int id;
           // This bank's own cacheSlots was nulled above, so only other owners are reset, and only
           // if they are still loaded.
           if ((id = cacheKeys[index] & 255) != cacheId) {
                int frameId = (cacheKeys[index] >> 24 & 255)
                        | ((cacheKeys[index] >> 16 & 255) << 8);
                if (instances[id].frameWidths != null) {
                    for (int j = 0; j < 6; j++) {
                        instances[id].
                                cacheSlots[frameId + j * instances[id].spriteCount]
                                = -1;
                    }
                }
            }
            cacheData[index] = null;
        }
        cacheHead = 0;
        cacheCount = 0;
    }
    
    /**
     * The first byte holds the palette count (high nibble) and the entries per palette (low
     * nibble). Each entry is two bytes of 12-bit RGB widened to opaque ARGB4444: bytes 0x0A, 0x5C
     * give 0xFA5C. Then come the glyph count, a signed ascent and the glyph records.
     */
    public final void loadFont(byte[] buf)
    {
        paletteCount = (buf[0] & 0xF0) >> 4;
        int pal = buf[0] & 0xF;
        palette = new short[paletteCount][pal];
        for (int i = 0; i < paletteCount; i++) {
            for (int x = 0; x < pal; x++) {
                int g = ((i * pal + x) << 1) + 1;
                int r = ((buf[g] & 0xF) << 4) & 0xF0;
                int gg = (buf[g + 1] & 0xF0);
                int b = ((buf[g + 1] & 0xF) << 4) & 0xF0;
                palette[i][x] = (short) (0xF000 + (r << 4) + gg + (b >> 4));
            }
        }
        int no = 1 + (paletteCount * pal << 1);
        spriteCount = buf[no++] & 0xFF;
        ascent = buf[no++];
        pixelData = new byte[buf.length - no];
        System.arraycopy(buf, no, pixelData, 0, pixelData.length);
        dataOffset = new short[spriteCount];
        short pos = 0;
        // A glyph record is one byte of advance and y shift, one byte of two rectangle counts,
        // then two bytes per rectangle. Counts 2 and 1 make 1 + 1 + 3*2 = 8 bytes.
        for (int i = 0; i < spriteCount; i++) {
	    dataOffset[i] = pos;
            pos += 1;
            pos += (((pixelData[pos] & 0xF0) >> 4) + (pixelData[pos] & 0xF)) * 2
                    + 1;
        }
    }
    
    /**
     * Step index is relative to the module's start. Durations are read unsigned.
     */
    public final int getModuleDuration(int index, int index2)
    {
        return moduleDurations[moduleStart[index] + index2] & 255;
    }

    public final int getModuleCount(int index)
    {
        return moduleCounts[index] & 255;
    }

    public final int getPartCount(int index)
    {
        return partCount[index] & 255;
    }

    /**
     * Offsets are signed bytes, so parts can sit left of or above the anchor.
     */
    public final int getPartOffsetX(int i, int index) {
        return partOffsetX[partStart[i] + index];
    }

    public final int getPartOffsetY(int i, int index) {
        return partOffsetY[partStart[i] + index];
    }

    public final int getModuleFrame(int sub, int index) {
        return moduleFrame[moduleStart[sub] + index] & 255;
    }

    /**
     * Runs drawParts in measure mode, so frames are only compared against the bounds and never
     * decoded or handed out as marker zones. Hidden or zero-size frames don't count. If none
     * counts, the sentinels stay and are truncated by the short casts.
     */
    public final void measurePartGroupBounds(short[] arr, int part, int x, int y, int f)
    {
        boundMinX = 1638400;
        boundMinY = 1638400;
        boundMaxX = -1638400;
        boundMaxY = -1638400;
        drawMode = 1;
        drawParts(part, x, y, f);
        drawMode = 0;
        arr[0] = (short) boundMinX;
        arr[1] = (short) boundMinY;
        arr[2] = (short) boundMaxX;
        arr[3] = (short) boundMaxY;
    }

    /**
     * Same as above for one module step, with smaller sentinels; the results are still truncated
     * to short.
     */
    public final void measureBounds(short[] arr, int sub, int index, int x, int y, int f)
    {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        drawMode = 1;
        drawModule(sub, index, x, y, f);
        drawMode = 0;
        arr[0] = (short) boundMinX;
        arr[1] = (short) boundMinY;
        arr[2] = (short) boundMaxX;
        arr[3] = (short) boundMaxY;
    }

    public final void measurePartBounds(short[] arr, int part, int index, int x, int y, int f)
    {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        drawMode = 1;
        drawPart(part, index, x, y, f);
        drawMode = 0;
        arr[0] = (short) boundMinX;
        arr[1] = (short) boundMinY;
        arr[2] = (short) boundMaxX;
        arr[3] = (short) boundMaxY;
    }

    /**
     * Must be called before any drawing: frames draw through directGraphics and text through
     * graphics.
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    /**
     * The step's frame byte plus its flag bits 0xC0 form a 10-bit part group index: frame 5 with
     * flags 0x40 gives 5 | 0x100 = 261. A set bit 1 or bit 2 in _flags mirrors the step offset,
     * and the step's low four flag bits are XORed into the flags.
     */
    public final void drawModule(int module, int frame, int _x, int _y, int _flags) {
        int index = moduleStart[module] + frame;
        int partGroup = (moduleFrame[index] & 255) | ((moduleFlags[index] & 192) << 2);
        int x;
        if ((_flags & 1) != 0) {
            x = _x - moduleOffsetX[index];
        } else {
            x = _x + moduleOffsetX[index];
        }
        int y;
        if ((_flags & 2) != 0) {
            y = _y - moduleOffsetY[index];
        } else {
            y = _y + moduleOffsetY[index];
        }
        drawParts(partGroup, x, y, _flags ^ (moduleFlags[index] & 15));
    }

    public final void drawParts(int partIndex, int _x, int _y, int _flags)
    {
        int count = partCount[partIndex] & 255;
        for (int i = 0; i < count; i++)
            drawPart(partIndex, i, _x, _y, _flags);
    }

    /**
     * When mirrored, the frame's own width or height is subtracted as well, so the frame lands in
     * the mirror image of its unflipped box. Offset 3 and width 10 give x = _x - 13, covering
     * _x-13.._x-3 against _x+3.._x+13.
     */
    private void drawPart(int i, int partNumber, int _x, int _y, int _flags)
    {
        int index = partStart[i] + partNumber;
        int partFlag = partFlags[index] & 255;
        int frame = (partFrame[index] & 255) | ((partFlag & 192) << 2);
        int x;
        if ((_flags & 1) != 0) {
            x = _x - ((partOffsetX[index]) + (frameWidths[frame]&0xff));
        } else {
            x = _x + partOffsetX[index];
        }
        int y;
        if ((_flags & 2) != 0) {
            y = _y - ((partOffsetY[index]) + (frameHeights[frame]&0xff));
        } else {
            y = _y + partOffsetY[index];
        }
        drawFrame(frame, x, y, _flags ^ (partFlag & 15));
    }

    /**
     * Flag bit 8 hides a frame unless showHidden is true. In measure mode only the bounds grow. A
     * frame with a nonzero frameFlags entry is passed to BattleUnit.drawing, with y moved up by
     * 29, and is not drawn here.
     */
    public final void drawFrame(int index, int x, int y, int flags)
    {
        if (!showHidden && (flags & 0x8) != 0) {
            return;
        }
        int w = (frameWidths[index] & 255);
        int h = (frameHeights[index] & 255);
        if (w <= 0 || h <= 0) {
            return;
        }
        if (drawMode == 1) {
            if (x < boundMinX) {
                boundMinX = x;
            }
            if (y < boundMinY) {
                boundMinY = y;
            }
            if (x + w > boundMaxX) {
                boundMaxX = x + w;
            }
            if (y + h > boundMaxY) {
                boundMaxY = y + h;
            }
            return;
        }
        
        //带标志的帧交给外部绘制
        if (frameFlags[index] != 0) 
        {
            if (BattleUnit.drawing != null) 
            {
                BattleUnit.drawing.addMarkerZone(this, x - 0, y - 29, index);
            }
            return;
        }
        //索引=精灵帧id+精灵帧数量*调色板id
        short[] data = null;
        // The cache slot for this frame under the current palette; -1 triggers decoding.
        if (cacheSlots[index + (spriteCount * paletteIndex)] == -1) {
            data = cacheFrame(index);
        } else {
            data = cacheData[cacheSlots[index + spriteCount * paletteIndex]];
        }
        int transform = 0;
        //左右镜像
        if ((flags & 1) != 0) {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
        }
        //上下镜像
        if ((flags & 2) != 0) {
            transform |= DirectGraphics.FLIP_VERTICAL;
        }
        switch (drawMode) {
            case 0:
                // The flip bits of flags become DirectGraphics transforms; the scanline length
                // equals the frame width.
                directGraphics.drawPixels(data, hasAlpha, 0, w, x, y, w, h, transform
                        , DirectGraphics.TYPE_USHORT_4444_ARGB);
                break;
            default:
                break;
        }
    }

    //解码精灵帧并放入缓存
    private short[] cacheFrame(int index) {
        
        if (pixelData != null && dataOffset != null) {
            int w = (frameWidths[index] & 255);
            int h = (frameHeights[index] & 255);
            byte[] d = pixelData;
            int pos = dataOffset[index] & 0xffff;
            int k = 0;
            //一个像素占2个字节
            int size = (w * h + 7);
            // Each eviction decodes its key back to owner, palette and frame, subtracts the same
            // w*h + 7 that was added, and resets the owner's slot. Every owner must therefore
            // still be reachable through instances.
            while (cacheCount > 0 && (cacheBudget + size > maxCacheSize
                    || cacheCount == maxCacheEntrys)) {
                int entry = cacheKeys[cacheHead];
                int evictedFrame = (entry >> 24 & 255)
                        | ((entry >> 16 & 255) << 8);
                int evictedPalette = (entry >> 8 & 255);
                    int evictedOwner = (entry & 255);
                int w0 = (instances[evictedOwner]
                        .frameWidths[evictedFrame] & 255);
                int h0 = (instances[evictedOwner]
                        .frameHeights[evictedFrame] & 255);
                cacheBudget -= w0 * h0 + 7;
                instances[evictedOwner].cacheSlots[evictedFrame + instances[evictedOwner].spriteCount
                        * evictedPalette] = -1;
                cacheData[cacheHead]=null;
                cacheHead = (cacheHead + 1) % maxCacheEntrys;
                cacheCount--;
            }
            int newSlot = (cacheHead + cacheCount) % maxCacheEntrys;
            cacheCount++;
            // The slot and budget are claimed before decoding, so the entry is counted even if the
            // palette check below returns null.
            cacheKeys[newSlot] = cacheId + (paletteIndex << 8) + ((index & 0xFF00) << 8)
                    + ((index & 0xFF) << 24);
            cacheSlots[index + (spriteCount * paletteIndex)] = (short) newSlot;
            cacheData[newSlot] = new short[size];
            cacheBudget += size;
            short[] cd = cacheData[newSlot];
            short[] rgb;
            int len = w * h;
            if ((rgb = palette[paletteIndex]) == null) {
                return null;
            }
            if (formatTag == 0x64f0) {
                //解压
                while (k < len) {
                    int b = d[pos++];
                    b &= 0xff;
                    int color = rgb[b & indexMask];
                    int count = b >> indexShift;
                    while (count-- >= 0) {
                        cd[k++] = (short) color;
                    }
                }
            }
            return cd;
        }
        return null;
    }
    
    /**
     * Greedy line breaking by pixel width. Each line skips leading spaces. A space becomes the
     * break candidate; until a space is seen, every character start is a candidate. Scanning stops
     * after the width is exceeded, and the line ends at the last candidate. A newline ends the
     * line at once, and the rest of the text ends the last line. Escape codes ('\\' and code 1)
     * skip their parameter byte and add no width.
     */
    public final char[] wrapText(byte[] txt, int width)
    {
        int w;
        int idx = 0;
        int i = 0;
        int lineEnd = 0;
        int lineWidth=0;
        while (i < txt.length) {
            while (i < txt.length && txt[i] == ' ') {
                i++;
            }
            if (i >= txt.length) {
                break;
            }
            int s = i;
            int e = s + 1;
            w = 0;
            lineEnd = e;
            lineWidth=w;
            while (i < txt.length && w - charSpacing <= width) {
                int c = (txt[i]&0xff);
                if (c == ' ') {
                    lineEnd = i;
                   lineWidth=w; 
                    w += charSpacing + ((pixelData[dataOffset[charIndex[c]]]
                            & 0xF0) >> 4);
                } else if (c == '\\') {
                    i++;
                } else if (c == '\n') {
                    lineEnd = i;
                    lineWidth=w;
                    break;
                }else if (c < 32) {
                    if (c == 1) {
                        i++;
                    }
                } else {
                    if (i > s && txt[lineEnd] != ' ') {
                        lineEnd = i;
                        lineWidth = w;
                    }
                    w += charSpacing + ((pixelData[dataOffset[charIndex[c]]]
                            & 0xF0) >> 4);
                }
                i++;
            }
            if (i >= txt.length) {
                lineEnd = i;
                lineWidth=w;
            }
            // Grows the shared table by doubling before three more slots are written.
            if (idx * 3 + 3 >= layout.length) {
                char[] grown = new char[layout.length * 2];
                System.arraycopy(layout, 0, grown, 0, layout.length);
                layout = grown;
            }
            // A line starting at a newline is stored as empty; e becomes s, so the next line
            // starts right after that newline.
            if (txt[s] == '\n') {
                layout[(idx * 3) + 1] = (char) 0xffff;
                e--;
            } else {
                e = lineEnd;
                w = lineWidth- charSpacing;
                layout[(idx * 3) + 1] = (char) s;
                layout[(idx * 3) + 2] = (char) e;
                layout[(idx * 3) + 3] = (char) w;
            }
            idx++;
            // Breaking on a space or newline skips that character; breaking inside a word resumes
            // at that character.
            i = (e < txt.length && txt[e] != ' ' && txt[e] != '\n') ? e : e + 1;
        }
        layout[0]= (char) idx;
        return layout;
    }

    public final void drawWrappedText(byte[] txt, char[] arr, int x, int y, int startLine, int lineCount, int flags)
    {
        char lines = arr[0];
        if (lineCount == -1 || (startLine + lineCount) > lines) {
            lineCount = (lines + 1) - startLine;
        }
        savedPalette = paletteIndex;
        int h = (ascent + descent) * (lineCount - 0x00000002);
        if ((flags & 32) != 0) {
            y -= h;
        }
        if ((flags & 2) != 0) {
            y -= h >> 1;
        }
        // Empty lines draw nothing but still advance curLine, so they leave a gap.
        int curLine = 0;
        for (int i = startLine; i < lines && curLine <= lineCount - 1; 
        i++, 
        curLine++) {
            if (arr[(i * 3) + 1] != 0xffff) 
            {
                textStart = arr[(i * 3) + 1];
                textEnd = arr[(i * 3) + 2];
                int tx = x;
                int ty = y + (curLine * (ascent + descent));
                if ((flags & 43) != 0) {
                    if ((flags & 8) != 0) {
                        tx -= arr[(i * 3) + 3];
                    } else if ((flags & 1) != 0) {
                        tx -= arr[(i * 3) + 3] >> 1;
                    }
                    if ((flags & 32) != 0) {
                        ty -= ascent;
                    } else if ((flags & 2) != 0) {
                        ty -= (ascent + descent) >> 1;
                    }
                }
                // Clearing inDraw stops drawText from restoring the palette after each line, so
                // colour codes carry across wrapped lines; the palette is restored once at the
                // end.
                inDraw = false;
                drawText(txt, tx, ty, 0);
            }
        }
        textStart = -1;
        textEnd = -1;
        paletteIndex = savedPalette;
    }

    /**
     * Walks the selected range as drawText does. Escape parameters add no width, and each newline
     * adds one line height. Two lines with ascent 10 and descent 1 give textHeight 11 + 11 - 1 =
     * 21.
     */
    private void measureText(byte[] txt) {
        textHeight = ascent + descent;
        textWidth = 0;
        int w = 0;
            int s;
        if (textStart != -1) {
            s = (textStart&255)+0;
            } else {
            s = 0;
        }
            int e;
        if (textEnd != -1) {
            e = (textEnd&255)+0;
        } else {
            e = txt.length;
        }
        for (int i = s; i < e; i++) {
            int c = (txt[i] & 255);
            if (c == '\n') {
                if (w > textWidth) {
                    textWidth = w;
                }
                w = 0;
                textHeight += ascent + descent;
                continue;
            } else if (c == '\\') {
                i++;
            } else if (c < 32) {
                if (c == 1) {
                    i++;
                }
            } else {
                w += charSpacing + ((pixelData[dataOffset[charIndex[c]]] & 0xF0)
                        >> 4);
            }
        }
        if (w > textWidth) {
            textWidth = w;
        }
        textWidth -= charSpacing;
        textHeight -= descent;
    }

    /**
     * The string's bytes come from the platform default encoding, and each byte is looked up
     * through charIndex.
     */
    public final void drawString(String str, int x, int y, int flags)
    {
        drawText(str.getBytes(), x, y, flags);
    }

    ///准备排版与格式控制
    public final void drawText(byte[] txt, int x, int y, int flags) {
        final boolean wasInDraw = inDraw;
        inDraw = true;
        if ((flags & 43) != 0) {
            measureText(txt);
            if ((flags & 8) != 0) {
                x -= textWidth;
            } else if ((flags & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((flags & 32) != 0) {
                y -= textHeight;
            } else if ((flags & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int startX = x;

        if (wasInDraw) {
            savedPalette = paletteIndex;
        }
            int s, e;
        if (textStart != -1) {
            s = textStart;
        } else {
            s = 0;
        }
        if (textEnd != -1) {
            e = textEnd;
        } else {
            e = txt.length;
        }
        for (int i = s; i < e; i++) {
            int c = (txt[i] & 255);
            if (c == '\n') {
                y += ascent + descent;
                x = startX;
                continue;
            } else if (c == '\\') {
                i++;
                setPalette((txt[i] & 255) - '0');
                continue;
            } else if (c < 32) {
                switch (c) {
                    case 1:
                        i++;
                        if ((c = (txt[i] & 255))== 255) {
                            paletteIndex = savedPalette;
                        } else if (c< paletteCount) {
                            paletteIndex = c;
                        }
                        break;
                    default:
                        continue;
                }
            } else {
                // Glyph header: the high nibble is the advance, the low three bits a y shift, and
                // bit 8 makes the shift negative.
                int ci = dataOffset[charIndex[c]];
                int cw = ((pixelData[ci] & 240) >> 4);
                int dy = (pixelData[ci] & 7);
                if ((pixelData[ci] & 8) != 0) {
                    dy = -dy;
                }
                ci++;
                int cl = ((pixelData[ci] & 240) >> 4);
                int ch = (pixelData[ci++] & 15);
                // Converts ARGB4444 to 24-bit RGB by moving each nibble to the top of its byte:
                // 0xFA5C becomes 0xA050C0. Rectangles in the first count use palette entry 0 and
                // those in the second count use entry 1.
                graphics.setColor((palette[paletteIndex][0] & 3840) << 12
                        | (palette[paletteIndex][0] & 240) << 8
                        | ((palette[paletteIndex][0] & 15) << 4));
                for (int j = 0; j < cl; j++) {
                    // Each rectangle is two bytes of nibbles: x, y, then width, height, all
                    // relative to the glyph's origin.
                    int sx = ((pixelData[ci] & 240) >> 4);
                    int sy = (pixelData[ci++] & 15);
                    int sw = ((pixelData[ci] & 240) >> 4);
                    int sh = (pixelData[ci++] & 15);
                    graphics.fillRect(x + sx, y + sy + dy, sw, sh);
                }
                graphics.setColor((palette[paletteIndex][1] & 3840) << 12
                | (palette[paletteIndex][1] & 240) << 8
                | ((palette[paletteIndex][1] & 15) << 4));
                for (int j = 0; j < ch; j++) {
                int sx = ((pixelData[ci] & 240) >> 4);
                int sy = (pixelData[ci++] & 15);
                int sw = ((pixelData[ci] & 240) >> 4);
                int sh = (pixelData[ci++] & 15);
                graphics.fillRect(x + sx, y + sy + dy, sw, sh);
                }
                x += charSpacing + cw;
            }
        }
        if (wasInDraw) {
            paletteIndex = savedPalette;
        }
        cursorX = x;
    }

    
    /**
     * Indices at or above paletteCount are ignored and the current palette stays.
     */
    public final void setPalette(int pal)
    {
        if ((pal<paletteCount)) {
            paletteIndex = pal;
        }
    }
}
