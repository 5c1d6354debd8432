/*
 * Asks the user whether to send a score to a web site, sends it over HTTP, and then shows either
 * the ranks the server returns or an error. The state field drives the whole flow: 0 shows the
 * Yes/No prompt, 1 the sending message, 2 the ranks, 3 the error, and 10 means done. run calls
 * publishScore, which sets a state, repaints and busy-waits while keyPressed on the UI thread
 * moves the state on. paint only reads the fields and draws the screen for the current state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScorePublishCanvas extends Canvas implements Runnable{
	
	// Текущее состояние канвы
	private volatile int state=0;
	// Выделеный пункт меню
	private int selection=1;
	private String siteHost;
	// Результаты в таблице
	private int commonRank=0;
	/**
	 * Filled from the pos1 response header; commonRank comes from pos0.
	 */
	private int levelRank=0;
	private Image logo;
	private long gameId=0;
	private int score;
	private String userName;
	private String gameCode;
	/**
	 * Extra values sent in order as p0, p1 and so on.
	 */
	private String[] params;
	private Display display;
	private final Displayable returnScreen;
	private String publishUrl;
	
	/**
	 * The logo falls back to an empty 1x1 image if the image can't be loaded.
	 */
	public ScorePublishCanvas(Displayable screen, Display disp, String image, String username, int userscore, String gc, String[] gamearray, long id) {
        super();
        returnScreen = screen;
        display = disp;
        gameCode=gc;
        publishUrl="http://www.scores.example/m_ban/publish.php";
        params = gamearray;
        // Shown on the prompt, sending and error screens.
        siteHost="www.scores.example";
        gameId=id;
        userName=username;
        score=userscore;
        try {
        	logo=Image.createImage(image);
        } catch (IOException e1) {
        	logo=Image.createImage(1, 1);
        }
	}
	public void paint(Graphics g) {
		String locale=System.getProperty("microedition.locale");
		if (locale==null) locale="";
		String title;
		// Russian text is used when the locale contains ru or ua anywhere, ignoring case; a
		// missing locale property gives English.
		if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
			title="Результаты.";
		} else {
			title="Results";
		}
		// Shared line buffer; each state fills only the slots it draws.
		String[] symbs=new String[6];

		int imagewidth=logo.getWidth();
		int imageheight=logo.getHeight();
		int cwidth=getWidth();
		int cheight=getHeight();
		int xoffset=(cwidth-imagewidth)/2;
		int yoffset=(cheight-imageheight)/2;
		Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, cwidth, cheight);
        g.drawImage(logo, xoffset, yoffset, Graphics.LEFT|Graphics.TOP);

        g.setColor(0, 0, 128);
        g.setFont(font);
        g.drawString(title, xoffset+imagewidth/2, yoffset+2, Graphics.HCENTER|Graphics.TOP);

        if (state==0) {
            //Собираем текст заставки
        	if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
	        	symbs[0]="Вы хотите";
	        	symbs[1]="опубликовать счет";
	        	symbs[2]="на сайте";
	        	symbs[3]=siteHost+"?";
	        	symbs[4]="Да";
	        	symbs[5]="Нет";
        	} else {
	        	symbs[0]="Do you want";
	        	symbs[1]="to publish result";
	        	symbs[2]="on the site";
	        	symbs[3]=siteHost+"?";
	        	symbs[4]="Yes";
	        	symbs[5]="No";
        	}
        	// Question lines go on rows 1 to 4 below the title, with rows spaced one pixel more
        	// than the font height.
        	for (int i=0; i<4; i++) {
        		g.drawString(symbs[i], xoffset+imagewidth/2, yoffset+2+(font.getHeight()+1)*(i+1), Graphics.HCENTER|Graphics.TOP);
        	}
        	g.setColor(128, 128, 128);
        	// selection 1 fills the Yes box and outlines No, and 0 does the reverse. The boxes are
        	// centred at a quarter and three quarters of the canvas width, not the image width,
        	// and are padded by the width of two spaces.
        	if (selection==1) {
            	g.fillRect(cwidth/4-font.stringWidth(symbs[4]+"  ")/2, yoffset+2+(font.getHeight()+1)*5+4, font.stringWidth(symbs[4]+"  "), font.getHeight());
            	g.drawRect(cwidth*3/4-font.stringWidth(symbs[5]+"  ")/2, yoffset+2+(font.getHeight()+1)*5+4, font.stringWidth(symbs[5]+"  "), font.getHeight());
        	} else {
            	g.drawRect(cwidth/4-font.stringWidth(symbs[4]+"  ")/2, yoffset+2+(font.getHeight()+1)*5+4, font.stringWidth(symbs[4]+"  "), font.getHeight());
            	g.fillRect(cwidth*3/4-font.stringWidth(symbs[5]+"  ")/2, yoffset+2+(font.getHeight()+1)*5+4, font.stringWidth(symbs[5]+"  "), font.getHeight());
        	}
        	g.setColor(240, 240, 240);
        	// Labels are drawn in light grey, one pixel below the top of their boxes.
        	g.drawString(symbs[4], cwidth/4, yoffset+2+(font.getHeight()+1)*5+5, Graphics.HCENTER|Graphics.TOP);
        	g.drawString(symbs[5], cwidth*3/4, yoffset+2+(font.getHeight()+1)*5+5, Graphics.HCENTER|Graphics.TOP);
        }
        if (state==1) {
            //Собираем текст заставки
        	if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
	        	symbs[0]="Идет отправка";
	        	symbs[1]="результата на";
        	} else {
	        	symbs[0]="Sending result";
	        	symbs[1]="to";
        	}
        	symbs[2]=siteHost;
        	for (int i=0; i<3; i++) {
        		g.drawString(symbs[i], xoffset+imagewidth/2, yoffset+2+(font.getHeight()+1)*(i+1), Graphics.HCENTER|Graphics.TOP);
        	}
        }        
        if (state==2) {
            //Собираем текст заставки
        	if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
	        	symbs[0]="Ваш результат:";
	        	symbs[1]=levelRank+" - учитывая уровень";
	        	symbs[2]=commonRank+" - в общем зачете";
	        	// Either rank above 100 replaces both rank lines; levelRank 5 with commonRank 150
	        	// shows the not-in-TOP-100 text.
	        	if ((levelRank>100)||(commonRank>100)) {
	        		symbs[1]="Вы не попали в";
		        	symbs[2]="TOP 100";
	        	}
        	} else {
        		symbs[0]="Your result:";
	        	symbs[1]=levelRank+" - according level";
	        	symbs[2]=commonRank+" - in common list";
	        	if ((levelRank>100)||(commonRank>100)) {
	        		symbs[1]="You are not in";
		        	symbs[2]="TOP 100";
	        	}
        	}
        	for (int i=0; i<3; i++) {
        		g.drawString(symbs[i], xoffset+imagewidth/2, yoffset+2+(font.getHeight()+1)*(i+1), Graphics.HCENTER|Graphics.TOP);
        	}
        	
        	String str;
        	if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
        		str="Продолжить";
        	} else {
        		str="Continue";
        	}
        	g.setColor(240, 240, 240);
        	// A light box, 5 pixels wider than the label on each side, sits behind the Continue
        	// text on row 5.
        	g.fillRect(cwidth/2-font.stringWidth(str)/2-5, yoffset+2+(font.getHeight()+1)*5, font.stringWidth(str)+10, font.getHeight());
        	g.setColor(128, 128, 128);
        	g.drawString(str, cwidth/2, yoffset+2+(font.getHeight()+1)*5, Graphics.HCENTER|Graphics.TOP);
        }
        
        if (state==3) {
            //Собираем текст заставки
        	if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
	        	symbs[0]="Ошибка публикации";
	        	symbs[1]="счета на сайте";
        	} else {
	        	symbs[0]="Error of the score";
	        	symbs[1]="publishing on";
        	}
        	symbs[2]=siteHost;
        	for (int i=0; i<3; i++) {
        		g.drawString(symbs[i], xoffset+imagewidth/2, yoffset+2+(font.getHeight()+1)*(i+1), Graphics.HCENTER|Graphics.TOP);
        	}
        	
        	String str;
        	if ((locale.toLowerCase().indexOf("ru")>=0)||(locale.toLowerCase().indexOf("ua")>=0)){
        		str="Продолжить";
        	} else {
        		str="Continue";
        	}
        	g.setColor(240, 240, 240);
        	g.fillRect(cwidth/2-font.stringWidth(str)/2-5, yoffset+2+(font.getHeight()+1)*5, font.stringWidth(str)+10, font.getHeight());
        	g.setColor(128, 128, 128);
        	g.drawString(str, cwidth/2, yoffset+2+(font.getHeight()+1)*5, Graphics.HCENTER|Graphics.TOP);
        }
    }
	
	public void keyPressed(int keyCode) {
        if (state==0) {
            // Because selection only takes the values 0 and 1, each left or right press toggles
            // it: left from 1 gives 0, and left from 0 gives -1, which wraps to 1.
            if (keyCode==Canvas.KEY_NUM4 || keyCode==Canvas.LEFT || getGameAction(keyCode)==Canvas.LEFT || keyCode==-3) {
        		selection-=1; 
        	}
            if (keyCode==Canvas.KEY_NUM6 || keyCode==Canvas.RIGHT || getGameAction(keyCode)==Canvas.RIGHT || keyCode==-4) {
        		selection+=1; 
        	}
            if (selection<0) selection=1;
            if (selection>1) selection=0;
            
            // Select on Yes moves to sending (1); select on No goes straight to done (10), which
            // ends publishScore without any network call.
            if (keyCode==Canvas.KEY_NUM5 || keyCode==Canvas.FIRE || getGameAction(keyCode)==Canvas.FIRE) {
            	if (selection==1) {
            		state=1;
            	} else {
            		state=10;
            	}
            }
        }
        // Any key on the result or error screen finishes the flow.
        if (state==2 || state==3) {
        	state=10;
        }
            
        repaint();
        serviceRepaints();
	}
	private void publishScore() throws IOException {
		// Resets to the prompt before waiting, so the wait below ends only on the user's choice.
		state=0;
        repaint();
        serviceRepaints();
        // Spins until keyPressed changes state; because the field is volatile, the change made on
        // the UI thread is seen here.
        while (state==0) {;}
        if (state==1) {
        	HttpConnection connection=null;
        	InputStream in=null;
            // Draws the sending screen before the blocking connection.
            repaint();
            serviceRepaints();
            String selector;
            String platform=System.getProperty("microedition.platform");
            // Builds a GET query with gc, si (the platform property), gid, score and uname,
            // percent-encoding the string values.
            selector=publishUrl  +"?gc="+ encodeParam(gameCode) + "&si="+ encodeParam(platform) + "&gid="+gameId+"&score="+score+"&uname="+encodeParam(userName);
            // For params {"3","easy"}, this adds &p0=3&p1=easy.
            for (int i=0; i<params.length; i++) {
                 selector+="&p"+String.valueOf(i)+"="+encodeParam(params[i]);
            }
            try {
                 connection = (HttpConnection)Connector.open(selector);
                 in = connection.openInputStream();
                 
                 // The ranks come back as response headers; the body is not read.
                 String pos0=connection.getHeaderField("pos0");
                 String pos1=connection.getHeaderField("pos1");
                 
                 // A missing or non-numeric header makes parseInt throw, which, like any network
                 // failure, leads to state 3.
                 commonRank=Integer.parseInt(pos0);
                 levelRank=Integer.parseInt(pos1);
                 
                 state=2;
            } catch(Exception e) {
            	state=3;
            } finally {
                // Closes the stream first, then the connection.
                if(in != null)
                    in.close();
                if(connection != null)
                    connection.close();
            }        
            
            repaint();
            serviceRepaints();
            // Waits on the result or error screen until a key sets state 10.
            while (state<10) {;}
        }
	}
	/**
	 * Percent-encodes the UTF-8 bytes of the value and keeps only ASCII letters, digits and - _ .
	 * * unchanged. For example, a space (0x20, hex digits 2 and 0) becomes %20 and é becomes
	 * %C3%A9. String.valueOf turns null into the text null. If UTF-8 is unsupported, the platform
	 * default encoding is used instead.
	 */
	private static String encodeParam(String value) {
		String s=String.valueOf(value);
		byte[] bytes;
		try {
			bytes=s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes=s.getBytes();
		}
		String hex="0123456789ABCDEF";
		StringBuffer sb=new StringBuffer();
		for (int i=0; i<bytes.length; i++) {
			// Masking with 0xFF maps the signed byte to 0–255, so the range tests and the hex
			// lookup work for bytes above 127.
			int c=bytes[i]&0xFF;
			if ((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || c=='-' || c=='_' || c=='.' || c=='*') {
				sb.append((char)c);
			} else {
				sb.append('%').append(hex.charAt(c>>4)).append(hex.charAt(c&0x0F));
			}
		}
		return sb.toString();
	}
	/**
	 * Does not return until publishScore finishes the whole flow; any exception publishScore
	 * throws is dropped here.
	 */
	public void run() {
		try {
			publishScore();
		} catch (Exception e) {
			;
		}
	}
}
