/*
 * Plays one animation from a FrameTable onto an LCDUI Graphics: tick() advances frames, and
 * drawAt() places the sprite and calls draw(). Bits in renderFlags choose view-relative placement,
 * wrapping across a repeating map, an offset taken from an Actor2, clip handling, holding the last
 * frame, or exiting through GameEngine.handleExit. animation must be assigned before tick(), which
 * reads frame data from it without a null check. draw() does nothing when animId is -1, animation
 * is null, alpha is 0, or bit 16777216 is set.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimSprite {

    int offsetX;
    int offsetY;
    private int slideFrames;
    int animId;
    int frameIndex;
    int frameTimer;
    int anchor;
    private int nextAnim;
    int frameCount;
    private int alpha;
    private int tickC;
    private int tickA;
    private int tickB;
    private int tickCount;
    int renderFlags;
    private int timeout;
    int paletteIndex;
    int exitTarget;
    int lastFrame;
    private short[] clipRect;
    private short[] savedClip;
    private boolean clipped;
    FrameTable animation;
    private Actor2 effect;
    private byte[] data;
    private short[] bounds;
    private AnimSprite parent = null;

    public AnimSprite() {
        this.resetState();
        this.parent = null;
    }

    final void reset() {
        this.renderFlags = 16;
        this.animation = null;
        this.clipRect = null;
        this.savedClip = null;
        this.data = null;
        this.animId = -1;
        this.resetState();
        this.effect = null;
        this.bounds = null;
        this.parent = null;
    }

    final boolean setAnimation(int animId) {
        // Asking for the current animation again does not restart it; only a change resets the
        // frame counters and nextAnim.
        if (animId != this.animId) {
            this.animId = animId;
            frameIndex = 0;
            frameTimer = 0;
            frameCount = 0;
            nextAnim = -1;
            return true;
        }
        return false;
    }

    public final int getAnimation() {
        return this.animId;
    }

    private void resetState() {
        this.anchor = 0;
        this.renderFlags = 0;
        this.animId = -1;
        this.nextAnim = -1;
        frameIndex = 0;
        frameTimer = 0;
        this.frameCount = 0;
        lastFrame = -1;
        this.slideFrames = 0;
        this.alpha = 255;
        this.tickCount = 0;
        this.tickB = 0;
        this.tickA = 0;
        this.tickC = 0;
    }

    final void setOffset(int offX, int offY) {
        this.offsetX = offX;
        this.offsetY = offY;
    }

    final boolean setAnimationLooped(int animId, int nextAnim) {
        if (animId != this.animId) {
            this.setAnimation(animId);
            // nextAnim is assigned after setAnimation because setAnimation clears it to -1. If the
            // id is unchanged, only nextAnim is updated.
            this.nextAnim = nextAnim;
            return true;
        }
        this.nextAnim = nextAnim;
        return false;
    }

    private static void applyClip(Graphics graphics, short[] clip) {
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    final boolean draw(Graphics graphics, int x, int y) {
        if (this.animId == -1 || this.animation == null || this.alpha == 0 || (this.renderFlags & 16777216) != 0) {
            return false;
        }
        this.animation.setPalette(this.paletteIndex);
        this.clipped = false;
        // Bits 64 and 128 (mask 192) save the current clip so it can be restored after rendering;
        // clipRect is allocated once and reused.
        if ((this.renderFlags & 192) != 0) {
            if (this.clipRect == null) {
                this.clipRect = new short[4];
            }
            this.clipRect[0] = (short) graphics.getClipX();
            this.clipRect[1] = (short) graphics.getClipY();
            this.clipRect[2] = (short) graphics.getClipWidth();
            this.clipRect[3] = (short) graphics.getClipHeight();
            this.clipped = true;
            if ((this.renderFlags & 64) != 0) {
                short[] clip = this.clipRect;
                short[] sc = new short[]{(short) GameEngine.clampX(clip[0]), (short) GameEngine.clampY(clip[1]), clip[2], clip[3]};
                // The clamped clip's width is reduced by however far its x lies past the
                // view-shifted clip x, and never goes below 0.
                if (sc[0] > clip[0] - (GameEngine.viewWidth - GameEngine.viewLeft) + GameEngine.viewShiftX) {
                    int over = sc[0] - (clip[0] - (GameEngine.viewWidth - GameEngine.viewLeft) + GameEngine.viewShiftX);
                    sc[2] -= over;
                    if (sc[2] < 0) {
                        sc[2] = 0;
                    }
                }
                applyClip(graphics, sc);
            } else {
                applyClip(graphics, this.clipRect);
            }
        } else if ((this.renderFlags & 16) == 0 && (this.renderFlags & 0x20) != 0) {
            // This full-screen clip is not restored afterwards, because clipped stays false.
            graphics.setClip(0, 0, 240, 320);
        }
        this.animation.alpha = (short) this.alpha;
        this.animation.render(graphics, this.animId, frameIndex, x, y, this.anchor);
        if (this.clipped) {
            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }
        return true;
    }

    final boolean drawAt(Graphics graphics) {
        int x = this.offsetX;
        int y = this.offsetY;
        // Wrapping applies only when bit 1 or bit 2 is set, the map repeats (mapPeriod != -1), and
        // x lies inside one period.
        if ((this.renderFlags & 3) != 0 && GameEngine.mapPeriod != -1 && x >= 0 && x < GameEngine.mapPeriod) {
            int half = -240;
            if (x < GameEngine.mapPeriod >> 1) {
                half = 120;
            }
            // Example: period 1000, x 100 (first half, so half 120), cameraX 2350 gives 2470 /
            // 1000 = 2, so x becomes 2100.
            int wraps = (GameEngine.getCameraX() + half) / GameEngine.mapPeriod;
            if (GameEngine.getCameraX() + half < 0) {
                // Division truncates toward zero, so negative sums are stepped down one period.
                // For example, cameraX -500 gives -380 / 1000 = 0, which becomes -1.
                wraps--;
            }
            x += wraps * GameEngine.mapPeriod;
        }
        if ((this.renderFlags & 4) != 0) {
            x += this.effect.getX();
            y += this.effect.getY();
        }
        if ((this.renderFlags & 1) != 0) {
            x = x - (GameEngine.viewWidth - GameEngine.viewLeft) + GameEngine.viewShiftX;
        }
        if ((this.renderFlags & 2) != 0) {
            y = y - (GameEngine.viewHeight - GameEngine.viewTop) + GameEngine.viewShiftY;
        }
        return this.draw(graphics, x, y);
    }

    final void tick() {
        if (this.tickCount++ < 0) {
            int value = 0 + 0 * this.tickCount / 0;
            this.alpha = GameEngine.clamp(value, 0, 255);
        }
        if (this.slideFrames != 0) {
            // The offsets glide toward 0 by a share of what remains. For example, 90 with
            // slideFrames 3 goes to 60, then 30, then 0.
            this.offsetX += (0 - this.offsetX) / this.slideFrames;
            this.offsetY += (0 - this.offsetY) / this.slideFrames;
            this.slideFrames--;
        }
        if ((this.renderFlags & 16384) != 0) {
            if (this.timeout > 0) {
                this.timeout--;
            }
            // When the bit 16384 timeout runs out, handleExit is called and the frame does not
            // advance this tick.
            if (this.timeout <= 0) {
                GameEngine.handleExit(this.exitTarget);
                return;
            }
        }
        // frame duration converted to ticks in 8-bit fixed point
        int duration = (this.animation.frameDuration(this.animId, frameIndex) * 15 << 8) / 15 >> 8;
        ++this.frameTimer;
        // A duration of 0 or 1 advances the frame on every tick.
        if (this.frameTimer < duration) {
            return;
        }
        this.frameTimer = 0;
        ++this.frameIndex;
        if (this.frameIndex >= this.animation.frameCountOf(this.animId)) {
            // At the end of the animation, a queued nextAnim takes priority, then the exit bit
            // 4096, then the hold bit 8192. Otherwise the animation loops and frameCount counts
            // the loop.
            if (this.nextAnim >= 0) {
                this.setAnimation(this.nextAnim);
                return;
            }
            if ((this.renderFlags & 4096) != 0) {
                GameEngine.handleExit(this.exitTarget);
                return;
            }
            if ((this.renderFlags & 8192) != 0) {
                this.frameIndex = this.animation.frameCountOf(this.animId) - 1;
                return;
            }
            this.frameIndex = 0;
            ++this.frameCount;
        }
    }

    final void moveY(int dy) {
        this.offsetY += dy;
    }

    final void setFlags(int flags) {
        // Only adds bits; clearFlag is the way to remove them.
        this.renderFlags |= flags;
    }

    final void clearFlag(int flag) {
        this.renderFlags &= ~flag;
    }

    final void setPalette(int paletteIndex) {
        this.paletteIndex = paletteIndex;
    }

    public static int getZeroIndex() {
        return 0;
    }

    public static int getZeroOffset() {
        return 0;
    }
}
