/*
 * Drives the frame loop and its helpers against real static state. setUp points resource loading
 * at a temporary directory, stores and loads texture 17, and builds a 4 by 2 canvas, so every test
 * starts with eight pixels and a known texture. The frame tests run Game.processFrames and check
 * the cycle counter, the texture scroll, the refresh count and the fogged canvas. The other tests
 * call ColorFade.applyFade and FrameLimiter.throttle directly. The three fields hold statics that
 * restore puts back after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameLoopTest {

    @TempDir
    Path dir;

    private String prefix;
    private boolean fade;
    private int fog;

    @BeforeEach
    void setUp() throws IOException {
        // These three statics outlive a test, so they are saved here and put back in restore; the
        // other statics set below are simply reset each time.
        prefix = ResourceLoader.pathPrefix;
        fade = Launcher.fadeEnabled;
        fog = ColorFade.targetColor;
        ResourceLoader.pathPrefix = dir + File.separator;
        ResourceSlot.init(64, new ResourceLoader());
        TextureSlotsTest.store(dir, 17, TextureSlotsTest.texture(1, 16, 16));
        ResourceSlot.get(17);
        // Four by two gives the eight pixels the loop below checks.
        new PixelBuffer(4, 2, null);
        Game.cycle = 0;
        Screen.animationsDisabled = false;
        Launcher.fadeEnabled = true;
    }

    @AfterEach
    void restore() {
        ResourceLoader.pathPrefix = prefix;
        Launcher.fadeEnabled = fade;
        ColorFade.targetColor = fog;
    }

    @Test
    void oneFrameAdvancesTheCycleScrollsAndFogsTheClearedCanvas() {
        new Game().processFrames(1);
        assertEquals(1, Game.cycle);
        // The texture is 16 pixels wide, so index 32 is two rows down: one frame has scrolled it
        // by two rows.
        assertEquals(TextureSlotsTest.RGB, TextureSlotsTest.pixel(17, 32));
        assertEquals(1, Screen.refreshes[17]);
        for (int i = 0; i < 8; i++) {
            // The canvas is cleared during the frame, and every one of its eight pixels ends as
            // the fog colour.
            assertEquals(ColorFade.targetColor, SoftwareCanvas.pixels[i]);
        }
    }

    @Test
    void aLatePassScrollsTwoRowsPerFrame() {
        new Game().processFrames(2);
        assertEquals(2, Game.cycle);
        // Two frames carry the same pixel to index 64, four rows of 16.
        assertEquals(TextureSlotsTest.RGB, TextureSlotsTest.pixel(17, 64));
    }

    @Test
    void fadeBlendsByDepthOnlyWhenEnabled() {
        ColorFade.targetColor = 0x80C040;
        // near, at the range start, halfway through the range, at its end, far
        float[] depths = {1000, 2000, 2000 + 250000f / 512, 2977, 1e9f, 1e9f, 1e9f, 1e9f, 1e9f};
        System.arraycopy(depths, 0, SoftwareCanvas.depthBuffer, 0, depths.length);
        SoftwareCanvas.pixels[0] = 0x123456;
        // Pixel 2 lies 488.28 past the range start, half of a range about 976.56 long, so it
        // blends half way from 0: each channel of 0x80C040 halved gives 0x406020. Pixel 0 is
        // nearer than the range and keeps its colour.
        ColorFade.applyFade();
        int[] expected = {0x123456, 0, 0x406020, 0x80C040, 0x80C040};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], SoftwareCanvas.pixels[i]);
        }

        // With fading off, applyFade leaves even the farthest pixel unchanged.
        Launcher.fadeEnabled = false;
        SoftwareCanvas.pixels[4] = 0x123456;
        ColorFade.applyFade();
        assertEquals(0x123456, SoftwareCanvas.pixels[4]);
    }

    @Test
    void throttleCountsFramesDueUpToTen() {
        FrameLimiter limiter = new FrameLimiter();
        limiter.throttle(0, 50);
        limiter.throttle(0, 50);
        // The first two calls prime the limiter; the third on-time call reports one frame due.
        assertEquals(1, limiter.throttle(0, 50));
        // a late pass adds the average of the recent passes, not its own time alone
        int late = limiter.throttle(600, 50);
        assertTrue(late > 1 && late < 10, "frames: " + late);
        FrameLimiter first = new FrameLimiter();
        first.throttle(0, 50);
        // A late first pass of 1100 at 50 per frame would be 22 frames, but the count stops at
        // ten.
        assertEquals(10, first.throttle(1100, 50));
    }
}
