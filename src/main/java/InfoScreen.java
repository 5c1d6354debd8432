/*
 * Draws an image centred on the screen with a title and a list of items laid out in columns over
 * it, then moves to nextScreen on any key. run paints once and spins until keyPressed sets the
 * volatile finished flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoScreen  extends Canvas implements Runnable {
  private final String[] items;
  public Displayable nextScreen;
  private String title;
  private Image image;
  private int columns;
  private Display display;
  private volatile int finished = 0;

  public InfoScreen(Displayable nextScreen, Display display, String title, 
      String[] items, int columns, String imageSrc) {
    this.title = title;
    this.items = items;
    this.columns = columns;
    this.display = display;
    this.nextScreen = nextScreen;
    try {
      // A resource that cannot be read is replaced by a blank 1x1 image, so paint never has a null
      // image.
      image = Image.createImage(imageSrc);
    } catch (IOException e) {
      image = Image.createImage(1, 1);
    }
  }

  public void paint(Graphics g) {
    // When imageSrc could not be read, image is an empty 1x1 image.
    int imgWidth = image.getWidth();
    int imgHeight = image.getHeight();
    int width = getWidth();
    int height = getHeight();
    int x = (width - imgWidth) / 2;
    int y = (height - imgHeight) / 2;
    // Rounds up so all items fit; columns must be greater than zero. For example, 5 items in 2
    // columns give 3 rows.
    int rows = items.length / columns;
    if (rows * columns < items.length) rows++;

    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
        Font.SIZE_SMALL);

    // clear screen
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);

    // draw image and text
    g.drawImage(image, x, y, 
        Graphics.LEFT | Graphics.TOP);
    g.setColor(0x00, 0x00, 0x80);
    g.setFont(f);
    g.drawString(title, 
        x + imgWidth / 2, y + 2, 
        Graphics.HCENTER | Graphics.TOP);
    // Items fill column by column: with 3 rows, column 0 shows items 0 to 2 and column 1 shows
    // items 3 and 4, each column imgWidth/columns wide.
    for (int i = 0; i < columns; i++)
      for (int j = 0; j < rows; j++)
        if (j + i * rows < items.length) {
          g.setColor(0x00, 0x00, 0x80);
          g.drawString(items[j + i * rows], 
              x + 2 + i * (imgWidth / columns), 
              y + 2 + (j + 1) * f.getHeight(), 
              Graphics.LEFT | Graphics.TOP);
        }
  }

  /**
   * Setting finished releases the loop in run.
   */
  public void keyPressed(int key) {
    display.setCurrent(nextScreen);
    finished = 1;
    repaint();
    serviceRepaints();
  }

  /**
   * Blocks the calling thread until a key is pressed.
   */
  public void run() {
    repaint();
    serviceRepaints();
    while (finished == 0);
  }
}
