/*
 * Shows an advertising banner before returning to another screen, keeping banners and their view
 * counters in the "Pics" record store and fetching new ones over HTTP when no stored banner has
 * views left. run calls downloadBanners, which picks a stored slot with pickBannerIndex and
 * loadBanner, or else downloads each slot in turn through fetchBanner and saveBanner. Progress is
 * shared through the volatile state field. paint draws one screen per state value. downloadBanners
 * busy-waits until keyPressed changes that value, so the canvas must be on display and receiving
 * keys while it runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// the banner downloader canvas
public class BannerCanvas  extends Canvas implements Runnable {
  private final Displayable returnScreen;
  private final Display display;

  /**
   * Screen phase read by paint and polled by downloadBanners: -3 blank, -4 notice awaiting a key,
   * 1..bannerCount download progress, -2 error awaiting a key, -1 banner shown, 0 released by a
   * key.
   */
  private volatile int state;
  /**
   * Set to 1 by the timer thread five seconds after startTimeout; until then keyPressed cannot
   * dismiss the banner.
   */
  private int timedOut;
  private int finished;
  
  private Timer timer = new Timer();

  private Image banner;
  /**
   * 1-based slot of the banner in use, or 0 when none loaded.
   */
  private int currentBanner;
  
  /**
   * Shared by all instances and opened lazily in loadBanner, so saveBanner and the save* helpers
   * rely on loadBanner having run first.
   */
  static private RecordStore store = null;
  private int bannerCount, realViewCount, canvasWidth, canvasHeight;
  private String bannerUrl, bannerId;
  private String siteName, siteAddress;
  private String[] bannerUrls = new String[2];
  /**
   * Remaining views per slot, index slot-1, as sent by the server in the "ost" header and
   * decremented on each display.
   */
  private int[] viewCounts;
  private String gameCode;
  private int gameId;
  private String[] downloadMessages;
  private String[] errorMessages;
  public int result;
  
  /**
   * Copies the message arrays, sets defaults, then calls loadBanner(1) so the shared store is
   * opened (and laid out if empty) before any save* helper runs.
   */
  public BannerCanvas(Displayable returnScreen, Display display,
											String gameCode, int gameId,
											String[] customDownloadMsg, String[] customErrorMsg) {
    this.returnScreen = returnScreen;
    this.display = display;
    this.gameCode = gameCode;
    this.gameId = gameId;

    this.siteName = "www.moben.ru"; this.siteAddress = "www.moben.ru";
    this.state = - 3; this.finished = 0; this.timedOut = 0;
    this.bannerUrl = "http://www.moben.ru/m_ban/pic.php";
    this.bannerUrls[0] = this.bannerUrl; this.bannerUrls[1] = this.bannerUrl;
    // bannerCount must stay at 3 or below, because the initial store layout in loadBanner always
    // creates exactly three banner slots.
    this.bannerCount = 3; this.currentBanner = 0; this.result = 0;
    this.bannerId = "0000";
    
    this.viewCounts = new int[this.bannerCount];
    for(int i = 0; i < this.bannerCount; i++) {
      this.viewCounts[i] = 0;
    }
    this.realViewCount = 0;
    this.banner = null;	this.canvasHeight = 0; this.canvasWidth = 0;
    
    // A non-null but empty array leaves the field null, so paint falls back to its built-in text.
    if (customDownloadMsg != null) {
      if (customDownloadMsg.length > 0) {
				this.downloadMessages = new String[customDownloadMsg.length];
				for (int i = 0; i < customDownloadMsg.length; i++)
					this.downloadMessages[i] = customDownloadMsg[i];
      }
    } else {
      this.downloadMessages = null;
    }
    
    if (customErrorMsg != null) {
      if (customErrorMsg.length > 0) {
				this.errorMessages = new String[customErrorMsg.length];
				for (int i = 0; i < customErrorMsg.length; i++)
					this.errorMessages[i] = customErrorMsg[i];
      }
    } else {
      this.errorMessages = null;			
    }
    loadBanner(1);
  }

  /**
   * Returns the 1-based slot with the largest positive remaining view count, or 0 when none is
   * above zero. The strict comparison keeps the first of equal maxima, e.g. {2,5,5} gives 2.
   */
  private int pickBannerIndex() {
    int bannerIndex = 0, maxViewCount = 0;
    for (int i = 0; i < bannerCount; i++) {
      if (viewCounts[i] > maxViewCount) {
				maxViewCount = viewCounts[i];
				bannerIndex = i + 1;
      }
    }    
    return bannerIndex;
  }
  
  /**
   * Returns bannerId on a successful read and 0 otherwise, including on a freshly created store,
   * which forces a network download. Record layout: 1 and 2 hold the URLs, 3 the count, and each
   * slot k uses records 4k, 4k+1, 4k+2, 4k+3 for id, view count, real view count and image.
   */
  private int loadBanner(int bannerId) {
    if ((bannerId < 1) || (bannerId > bannerCount)) return 0;
    byte[] buff;
    try {
      if (store == null)
				store = RecordStore.openRecordStore("Pics", true);
      // Records are added in order so their ids match the layout: three header records, then four
      // per slot, e.g. slot 3 gets 12 to 15.
      if (store.getNumRecords() == 0) { // empty record store, start from zero
				currentBanner = 0;
				buff = bannerUrls[0].getBytes();
				store.addRecord(buff, 0, buff.length);
				buff = bannerUrls[1].getBytes();
				store.addRecord(buff, 0, buff.length);
				// Reuses the URL bytes as scratch; only the first byte, the count, is stored.
				buff[0] = (byte) bannerCount;
				store.addRecord(buff, 0, 1);
				for (int i = 0; i < 3; i++) {
					buff = "0000".getBytes();
					store.addRecord(buff, 0, 4);
					// Zeroes the first id byte so the three one-byte records below store 0 for
					// both counters and the image placeholder.
					buff[0] = 0;
					store.addRecord(buff, 0, 1);
					store.addRecord(buff, 0, 1);
					store.addRecord(buff, 0, 1);
				}
      } else { // record store has data, read it
				// read singular data (not specific to the bannerId)
				// url1
				buff = store.getRecord(1); 
				if ((buff != null) && (buff.length > 0))
					bannerUrls[0] = new String(buff);
				// url2
				buff = store.getRecord(2); 
				if ((buff != null) && (buff.length > 0))
					bannerUrls[1] = new String(buff);
				// bannerCount
				buff = store.getRecord(3); 
				if ((buff != null) && (buff.length == 1))
					bannerCount = buff[0];
				
				// read data specific to the bannerId
				// bannerId
				buff = store.getRecord(4 * (bannerId - 1) + 4); 
				if ((buff != null) && (buff.length == 4))
					this.bannerId = new String(buff);
				// view counts
				for (int i = 0; i < bannerCount; i++) {
					buff = store.getRecord(4 * i + 5);
					if ((buff != null) && (buff.length == 1))
						viewCounts[i] = buff[0];
				}
				// real view count
				buff = store.getRecord(4 * (bannerId - 1) + 6); 
				if ((buff != null) && (buff.length == 1))
					realViewCount = buff[0];
				// banner
				buff = store.getRecord(4 * (bannerId - 1) + 7); 
				// Requiring more than one byte skips the one-byte placeholder written for an empty
				// slot.
				if ((buff != null) && (buff.length > 1))
					banner = Image.createImage(buff, 0, buff.length);
				// tell our state - it is set successfully
				currentBanner = bannerId;
      }
    } catch (Exception ex) {
      // Any store or image failure reports slot 0, although fields read before the failure keep
      // their new values.
      currentBanner = 0;
    }
    return currentBanner;
  }
  
  /**
   * Writes both URLs, then the slot's id, counters and image into records 4k to 4k+3. The store
   * must already be open. Returns the slot on success, 0 on a bad slot or any failure.
   */
  private int saveBanner(int bannerId, byte[] banner) {
    byte[] buff;
    int retValue = 0;
    if ((bannerId < 1) || (bannerId > bannerCount)) return 0;
    try {			
      for (int i = 0; i < 2; i++) {
				buff = bannerUrls[i].getBytes();
				store.setRecord(i + 1, buff, 0, buff.length);
      }
      buff = this.bannerId.getBytes();
      store.setRecord(4 * (bannerId - 1) + 4, buff, 0, buff.length);
      // view counts
      buff[0] = (byte) viewCounts[bannerId - 1];
      store.setRecord(4 * (bannerId - 1) + 5, buff, 0, 1);
      // real view count
      buff[0] = (byte) realViewCount;
      store.setRecord(4 * (bannerId - 1) + 6, buff, 0, 1);		
      // write banner
      store.setRecord(4 * (bannerId - 1) + 7, banner, 0, banner.length);
      retValue = bannerId;
    } catch (Exception ex) {
    }
    return retValue;
  } 	

  /**
   * Stores the count as one byte, so values outside -128..127 wrap; failures are ignored.
   */
  private void saveViewCount(int bannerId, int viewCount) {
    try {
      if ((bannerId <= bannerCount) && (bannerId > 0)) {
				byte[] tempByte = new byte[1];
				tempByte[0] = (byte) viewCount;
				store.setRecord(4 * (bannerId - 1) + 5, tempByte, 0, tempByte.length);
      }
    } catch (Exception ex) {
    }
  }
  
  private void saveRealViewCount(int bannerId, int viewCount) {
    try {
      if ((bannerId <= bannerCount) && (bannerId > 0)) {
				byte[] tempByte = new byte[1];
				tempByte[0] = (byte) viewCount;
				store.setRecord(4 * (bannerId - 1) + 6, tempByte, 0, tempByte.length);
      }
    } catch (Exception ex) {
    }
  }
  
  /**
   * Returns -1 after the error screen is dismissed, or 1 after a banner was shown and dismissed.
   * Each wait relies on keyPressed running on another thread.
   */
  private int downloadBanners() {
		// try to load banner from store
    int currentBanner = pickBannerIndex();
    this.state = - 3;
    this.repaint();
    this.serviceRepaints();
    System.gc();
    if (currentBanner > 0) {
      currentBanner = loadBanner(currentBanner);
    }
    
    if (currentBanner < 1) { // loading from store failed
      this.state = - 4; // show start downloading screen
      this.repaint();
      this.serviceRepaints();
      // Waits for keyPressed to move state from -4 to -3.
      while (this.state == - 4) {}
    }
    
    // Fetches every slot once, setting state to the slot number so paint draws the progress bar.
    if (currentBanner < 1) // loading from store failed
      for (int i = 1; i <= this.bannerCount; i++) {
				// try to load banner from the network
				this.state = i;
				try {
					loadBanner(i);
					currentBanner = fetchBanner(i);
				} catch (Exception ex) {
				}
				this.repaint();
				this.serviceRepaints();
      }
    
    if (currentBanner < 1) { // all banners download failed
      this.state = - 2;
      this.repaint();
      this.serviceRepaints();
      // Waits for keyPressed to set state to 0 on the error screen.
      while (this.state == - 2) 
				;
      timer.cancel();
      return  - 1;
    }
    
    this.state = - 1;
    this.repaint();
    this.serviceRepaints();
    // Starts the five-second window after which a key may dismiss the banner.
    startTimeout();
    // record this view: decrement the remaining count, count the real view
    this.currentBanner = currentBanner;
    viewCounts[currentBanner - 1]--;
    realViewCount++;
    saveViewCount(currentBanner, viewCounts[currentBanner - 1]);
    saveRealViewCount(currentBanner, realViewCount);
    
    // Ends when keyPressed, after the timeout, sets state to 0 and dismisses the canvas.
    while (state == - 1) {}
    
    return 1;
  }
  
  /**
   * Produces one digit per gameCode character. Non-digits in randomNumber count as 0. For
   * character i, it sums each digit j (j != i) plus i, j and the character's value, then takes
   * (sum/2)%10.
   */
  private String computeChecksum(String gameCode, String randomNumber) {
    String randomNumberNormalized = "";
    String checksum = "";
    
    for (int i = 0; i < randomNumber.length(); i++) {
      if (!((randomNumber.charAt(i) < '0') || (randomNumber.charAt(i) > '9')))
				randomNumberNormalized = randomNumberNormalized + String.valueOf(randomNumber.charAt(i));
      else
				randomNumberNormalized = randomNumberNormalized + "0";
    }
    
    for (int i = 0; i < gameCode.length(); i++) {
      int cSum = 0;
      String letter = gameCode.substring(i, i + 1); // char letter
      
      for (int j = 0; j < randomNumberNormalized.length(); j++) {
				if (i != j) {
					// The gameCode character is parsed as an integer, so a non-digit character
					// throws. Example: gameCode "1", randomNumber "23" gives j=1: 3+0+1+1=5, and
					// 5/2%10=2, so "2".
					cSum = ((cSum + Integer.valueOf(randomNumberNormalized.substring(j, j + 1)).intValue() + i + j) + Integer.valueOf(letter).intValue());
				}
      }
      int cs = (cSum / 2) % 10;
      
      checksum = checksum + String.valueOf(cs);
    }
    return checksum;
  }
  
  /**
   * Tries bannerUrls[0] and then bannerUrls[1], stopping at the first PNG response. Returns the
   * saved slot, 0 when nothing was saved, and -1 for an out-of-range slot.
   */
  private int fetchBanner(int bannerId) throws IOException {
    HttpConnection c = null;
    InputStream is = null;
    String url1 = "";
    String url2 = "";
    Random rand;
    
    if ((bannerId > this.bannerCount) || (bannerId < 1)) return  - 1;
		// indicate our platform (MIDP version) and locale
    String si = System.getProperty("microedition.platform");		
    String lo = System.getProperty("microedition.locale");		
		
    int n;
    String rn;
		// check if bannerUrls[0] is valid and (if it is invalid) bannerUrls[1] is valid
		int retValue = 0;
		for(int j = 0; j < 2; j++) {
		  rn = "";
		  // Builds 20 pseudo-random digits, each mixing a new random value with the previous digit
		  // and its position, modulo 10.
		  rand = new Random(System.currentTimeMillis());
		  n = (Math.abs(rand.nextInt()) % 10);
		  for (int i = 0; i < 20; i++) {
				n = ((Math.abs(rand.nextInt()) + n + i) % 10);
				rn = rn + n;
		  }
		  // Sends the checksum, random digits, game identity, slot, stored id, both counters, the
		  // last painted canvas size, platform and locale as query parameters.
		  String bannerUrl = bannerUrls[j] + "?cs=" + computeChecksum(gameCode, rn) + 
		    "&rn=" + rn + "&gid=" + String.valueOf(gameId) + "&gc=" + gameCode + 
		    "&n=" + bannerId + "&id=" + this.bannerId + 
		    "&ost=" + viewCounts[bannerId - 1] + "&real=" + realViewCount + 
		    "&xx=" + canvasWidth + "&yy=" + canvasHeight +
				"&si=" + si + "&lo=" + lo;
		  try {
				c = (HttpConnection) Connector.open(bannerUrl);
				is = c.openInputStream();
				if (c.getType().indexOf("image/png") >= 0) {
					// all right, banner is found, parse and remember the banner
					// urls for the next conditions, as specified by the server
					url1 = c.getHeaderField("url1");
					url2 = c.getHeaderField("url2");
					this.bannerId = c.getHeaderField("id");
					viewCounts[bannerId - 1] = c.getHeaderFieldInt("ost", 0);
					realViewCount = 0;
					// getLength is -1 when the server sends no length; then nothing is read or
					// saved, yet the loop below still ends.
					int bannerLength = (int)c.getLength();
					if (bannerLength > 0) {
						ByteArrayOutputStream received = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						// read until the whole image is in
						int bytesRead = 0;
						while (bytesRead < bannerLength) {
							int count = is.read(chunk, 0, Math.min(chunk.length, bannerLength - bytesRead));
							if (count < 0) break;
							received.write(chunk, 0, count);
							bytesRead += count;
						}
						byte[] imageData = received.toByteArray();
						banner = Image.createImage(imageData, 0, imageData.length);
						// Server-supplied URLs replace the stored ones only when isHttpUrl accepts
						// them.
						if (isHttpUrl(url1)) bannerUrls[0] = url1;
						if (isHttpUrl(url2)) bannerUrls[1] = url2;
						retValue = saveBanner(bannerId, imageData);
						currentBanner = retValue;
					}
					// Setting j past the bound ends the URL attempts after any PNG response.
					j = 3;
				} 
			} catch (Exception ex) {
				retValue = 0;
			} finally {
				if (is != null) {
					is.close();
				}
				if (c != null) {
					c.close();
				}
			}
			
			System.gc();
		} // for j
		return retValue;
  } // fetchBanner

  private static boolean isHttpUrl(String url) {
    if (url == null) return false;
    String lower = url.toLowerCase();
    return (lower.startsWith("http://") && lower.length() > 7)
        || (lower.startsWith("https://") && lower.length() > 8);
  }
  
  /**
   * Replaces any pending timer with a fresh one, because a cancelled Timer cannot schedule again.
   */
  public void startTimeout() {
    timedOut = 0;
    if (timer != null) timer.cancel();
    timer = new Timer();
    TimerTask timerTask = new TimerTask() {
			public void run() {
				if (timer != null) {
					timedOut = 1;
				}
			}
    };
    // allow dismissing after 5 seconds
    timer.schedule(timerTask, 5000);
  }
  
  /**
   * Stores the canvas size for fetchBanner's query, clears to white, then draws the screen
   * matching state.
   */
  public void paint(Graphics g) {
    int w, h;
    Font f;
    // get canvas' width and height
    w = getWidth();
    h = getHeight();
    canvasWidth = w; canvasHeight = h;
    
    g.setColor(0xffffff);
    g.fillRect(0, 0, w, h);
    
    if ((state >= 0) && (state <= bannerCount)) {
      f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setColor(0x555555);
      g.drawRect(1, 1, w - 2, h - 2);
      
      // draw progress bar
      g.setColor(0x004499);
      g.drawRect(2, h / 2 - 5, w - 4, 10);
      // Fill width grows with the slot number; for w=128 and slot 2 of 3 it is 124*2/3 = 82
      // pixels.
      g.fillRect(2, h / 2 - 5, (w - 4) * state / this.bannerCount, 10);
      
      g.setColor(0x555555);
      g.setFont(f);
      g.drawString("Downloading banners...", w / 2, h / 2 - 2 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
    } else {
      if (state == - 1) {
				// draw the banner
				g.drawImage(this.banner, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (state == - 2) {
				String lo = System.getProperty("microedition.locale");
				if (lo == null) lo = "";
				String[] info = new String[7];
				// Custom lines are padded with empty strings up to seven, and lines beyond seven
				// are ignored.
				if (errorMessages != null) {
					for (int i = 0; i < 7; i++) {
						if (i < errorMessages.length) {
							info[i] = errorMessages[i];
						} else {
							info[i] = "";
						}
					}
				} else {
					// Locales containing "ru" or "ua" get the localized built-in text, others get
					// English.
					if ((lo.toLowerCase().indexOf("ru") >= 0) || (lo.toLowerCase().indexOf("ua") >= 0)) {
						info[0] = "\u041e\u0428\u0418\u0411\u041a\u0410";
						info[1] = "\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0431\u0430\u043d\u043d\u0435\u0440\u043e\u0432 !!!";
						info[2] = "\u0414\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f \u0438\u0433\u0440\u044b";
						info[3] = "\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u043f\u043e\u0437\u0432\u043e\u043b\u0438\u0442\u044c";
						info[4] = "\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0431\u0430\u043d\u043d\u0435\u0440\u044b";
						info[5] = "\u0438\u043b\u0438 \u043a\u0443\u043f\u0438\u0442\u044c \u043a\u043b\u044e\u0447 \u043d\u0430";
						info[6] = siteName;
					} else {
						info[0] = "Banner download";
						info[1] = "ERROR!!!";
						info[2] = "You must to enable";
						info[3] = "midlet to download";
						info[4] = "banners or buy";
						info[5] = "the game at";
						info[6] = siteAddress;
					}
				} // paint information about download error
				f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				g.setColor(0x555555);
				g.drawRect(1, 1, w - 2, h - 2);
	
				// headline in red
				g.setColor(0x00ff0000);
				g.setFont(f);
				g.drawString(info[0], w / 2, h / 2 - 3 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[1], w / 2, h / 2 - 2 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x00000000);
				g.drawString(info[2], w / 2, h / 2 -     f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[3], w / 2, h / 2 +  0 *f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[4], w / 2, h / 2 +  1 *f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[5], w / 2, h / 2 +  2 *f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				// in blue
				g.setColor(0x000000ff);
				g.drawString(info[6], w / 2, h / 2 + 3 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
      if (state == - 4) {
				// notice before downloading; draw the message and a continue button
				String lo = System.getProperty("microedition.locale");
				if (lo == null) lo = "";
				String[] info = new String[7];
				if (downloadMessages != null) {
					for (int i = 0; i < 7; i++) {
						if (i < downloadMessages.length) {
							info[i] = downloadMessages[i];
						} else {
							info[i] = "";
						}
					}
					// The padding "" is the same interned literal, so this matches exactly when
					// fewer than seven custom lines were given, and the button then gets a default
					// label.
					if (info[6] == "") {
						if ((lo.toLowerCase().indexOf("ru") >= 0) || (lo.toLowerCase().indexOf("ua") >= 0)) {
							info[6] = "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c...";
						} else {
							info[6] = "Continue...";
						}
					}
				} else {
					if ((lo.toLowerCase().indexOf("ru") >= 0) || (lo.toLowerCase().indexOf("ua") >= 0)) {
						info[0] = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c";
						info[1] = "\u0431\u0430\u043d\u043d\u0435\u0440\u044b \u0440\u0430\u0437\u043c\u0435\u0440\u043e\u043c";
						info[2] = "2-10 \u041a\u0431 \u043f\u043e GPRS. \u0414\u043b\u044f";
						info[3] = "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0431\u0430\u043d\u043d\u0435\u0440\u043e\u0432";
						info[4] = "\u043e\u043f\u043b\u0430\u0442\u0438\u0442\u0435 \u0438\u0433\u0440\u0443 \u043d\u0430";
						info[5] = siteName;
						info[6] = "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c...";
					} else {
						info[0] = "The midlet will to";
						info[1] = "download banners.";
						info[2] = "It takes 2-10K of";
						info[3] = "GPRS traffic. To";
						info[4] = "disable banners pay";
						info[5] = "at " + siteAddress;
						info[6] = "Continue...";
					}
				}
				f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				g.setColor(0x555555);
				g.drawRect(1, 1, w - 2, h - 2);
	
				g.setColor(0x00000000);
				g.setFont(f);
				g.drawString(info[0], w / 2, h / 2 - 3 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[1], w / 2, h / 2 - 2 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[2], w / 2, h / 2 -     f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[3], w / 2, h / 2 +  0 *f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				g.drawString(info[4], w / 2, h / 2 +  1 *f.getHeight(), Graphics.HCENTER | Graphics.TOP);
				// in blue
				g.setColor(0x000000ff);
				g.drawString(info[5], w / 2, h / 2 + 2 * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
	
				// draw the continue button box
				g.setColor(0x00aaaaaa);
				g.fillRect(w / 2 - f.stringWidth(info[6]) / 2 - 10, h / 2 + 3 * f.getHeight(), f.stringWidth(info[6]) + 20, 
					   f.getHeight() + 2);
				g.setColor(0x00555555);
				// Clips to the button box so the label below cannot draw outside it.
				g.clipRect(w / 2 - f.stringWidth(info[6]) / 2 - 10, h / 2 + 3 * f.getHeight(), f.stringWidth(info[6]) + 20, 
					   f.getHeight() + 2);
	
				// draw the continue button text
				g.setColor(0x00555555);
				g.drawString(info[6], 
					     w / 2, h / 2 + 3 * f.getHeight() + 1, 
					     Graphics.HCENTER | Graphics.TOP);
      }
    }		
  }
  
  /**
   * Stops the timer and hands the display back to returnScreen.
   */
  private void dismiss() {
    timer.cancel();
    display.setCurrent(returnScreen);
    finished = 1;
  }
  
  /**
   * Moves the error screen to 0, dismisses the banner once the timeout has passed, and moves the
   * notice screen to -3. Presses in other phases have no effect.
   */
  public void keyPressed(int key) {
    if (state == - 2) { // download error screen dismissed
      state = 0;		
    }
    if (timedOut == 1) {
      state = 0;
      dismiss();
    }
    if (state == - 4) {
      state = - 3;		
    }
  }
  
  /**
   * Stores downloadBanners' result (1 or -1) in result once the user has dismissed the canvas.
   */
  public void run() {
    result = downloadBanners();
  }
}// class BannerCanvas
