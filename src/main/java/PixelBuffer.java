/*
 * Allocates an int pixel array and a matching float depth array for a width × height surface. The
 * pixel array is wrapped as the backing store of a BufferedImage, so pixels written into it appear
 * in the image with no copy step. makeCurrent hands both arrays to SoftwareCanvas for drawing, and
 * draw blits the image to a Graphics.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class PixelBuffer {
   private final float[] depthBuffer;
   private final int[] pixels;
   private final int width;
   private final int height;
   private final Image image;
   private final Component component;

   public PixelBuffer(int width, int height, Component component) {
      this.width = width;
      this.height = height;
      // Both arrays get one slot beyond width*height, but the raster's sample model covers only
      // the first width*height entries.
      this.pixels = new int[this.width * this.height + 1];
      this.depthBuffer = new float[this.width * this.height + 1];
      DataBufferInt dataBuffer = new DataBufferInt(this.pixels, this.pixels.length);
      // The masks read red, green and blue from bits 16-23, 8-15 and 0-7 of each int; with no
      // alpha mask the top byte is ignored.
      DirectColorModel colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);
      WritableRaster raster = Raster.createWritableRaster(colorModel.createCompatibleSampleModel(this.width, this.height), dataBuffer, null);
      this.image = new BufferedImage(colorModel, raster, false, null);
      this.component = component;
      // A new buffer becomes the drawing target at once, so call makeCurrent to switch back to an
      // older buffer.
      this.makeCurrent();
   }

   public void makeCurrent() {
      SoftwareCanvas.setBuffers(this.pixels, this.width, this.height, this.depthBuffer);
   }

   public void draw(Graphics graphics, int x, int y) {
      // The component is passed as the image observer.
      graphics.drawImage(this.image, x, y, this.component);
   }
}
