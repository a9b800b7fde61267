import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   Image image;
   int frameCount;
   int width;
   int height;

   // The image holds the frames side by side.
   public Sprite(String path, int frames, int width, int height) {
      this.image = GameBase.loadImage(path);
      this.frameCount = frames;
      this.width = width;
      this.height = height;
   }

   // Frame f centred on (x, y). The clip is left narrowed to the frame.
   void drawFrame(int f, Graphics graphics, int x, int y) {
      if(f < this.frameCount) {
         x -= this.width / 2;
         y -= this.height / 2;
         graphics.setClip(x, y, this.width, this.height);
         graphics.drawImage(this.image, x - f * this.width, y, 20);
      }

   }

   void draw(Graphics graphics, int x, int y) {
      this.drawFrame(GameBase.frameCount % this.frameCount, graphics, x, y);
   }
}
