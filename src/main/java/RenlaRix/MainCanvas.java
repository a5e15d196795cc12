/*
 * Runs a full-screen canvas game shell. A background thread ticks at a fixed frame delay and moves
 * a state machine from a timed splash, through a pop-up main menu and a level picker, into
 * gameplay handled by a board object. Key presses go first to the pop-up menu. Its choices become
 * transient action states (NEW_GAME, CONTINUE_GAME, EXIT) that the next tick carries out, and keys
 * the menu does not take go to the board. paint draws whichever screen the state field selects,
 * and game updates pause while the menu is open. Settings, level data and board progress are saved
 * as one record on exit and read back at startup or when continuing.
 */
package RenlaRix;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements Runnable, CommandListener
{
	private GameBoard board;
	private Image buttonTile;
	private String[] menuItems = { "新游戏", "继续游戏", "帮助", "退出" };
	public static final int NEW_GAME = 1;
	public static final int CONTINUE_GAME = 2;
	public static final int HELP = 3;
	public static final int EXIT = 4;
	private int pendingState = 0;
	
	private String recordStoreName = "ww4";
	
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Holds one of the STATE_ screen values or, briefly, one of the NEW_GAME, CONTINUE_GAME or
	 * EXIT action values; the two ranges do not overlap, so updateState and paint can switch on
	 * this one field.
	 */
	private int state;
	private final int STATE_MENU = 21;
	private final int STATE_GAME = 22;
	private final int STATE_LOADING = 23;
	private final int STATE_SELECT = 24;
	 
	private int spare;
	private short scrollX = 0;
	private short scrollY = 0;
	
	private boolean pendingFlag = false;
	public static boolean soundEnabled = true;
	 
	private Command okCommand;
	private TextField nameInput;
	private int menuPage = 0;
	private int cursorIndex = 0;
	private String[] rankHeaders = {
		"昵称", "积分", "排名"
	};
	private Image splashImage = null;
	private int splashTimer = 60;
	private int selectedIndex;
	
	/**
	 * Starts in the loading state and launches the frame thread before marking it running, so the
	 * first ticks only sleep. Records are read with loadBoard false because the board does not
	 * exist yet; only settings and level data are restored here.
	 */
	public MainCanvas(CatMID mid)
	{
		state = STATE_LOADING;
		try {
			screenWidth = getWidth();
			screenHeight = getHeight();
			loadRecords(false);
			frameDelay = 60;
			splashImage = Image.createImage("/mt.png");
			midlet = mid;
			gameThread = new Thread(this);
			gameThread.start();
			startThread();
		} catch (Exception e) {}
	}
	
	/**
	 * Builds the board and a 15 by 13 tile that drawButton repeats. Laying out the menu makes
	 * menuHeight positive, which is what lets the run loop start driving the menu. This must run
	 * before any drawButton call.
	 */
	private void initBoard() {
		try  {
			board = new GameBoard(font, this);
			buttonTile = Image.createImage(15, 13);
			Graphics g = buttonTile.getGraphics();
			g.setColor(218, 172, 154);
			g.fillRect(0, 0, 15, 13);
			board.drawIcon(g, 8, 13, 0, 0, 50, false, 0);
			layoutMenu();
			state = STATE_MENU;
		} catch(Exception e) {}		
	}	
	 
	/**
	 * Shows up to five level names and scrolls so the selection sits on the bottom row once it
	 * passes index 4: selectedIndex 6 lists levels 2 through 6.
	 */
	private void drawSelectDialog(Graphics g)
	{
		int lineH = font.getHeight() + 2;
		int dlgW = 100;
		int dlgH = lineH * 5 + 2;
		int sx = (screenWidth - dlgW)/2;
		int sy = screenHeight - dlgH - lineH -8;
		g.setColor(0, 0, 0);
		g.fillRect(sx, sy, dlgW, dlgH);
		g.setColor(255, 0, 0);
		g.drawRect(sx, sy, dlgW, dlgH);
		int x = sx + 2;
		int y = sy+1;
		int listPos = selectedIndex-4;
		if(listPos < 0) listPos = 0;
		for(int i=listPos; i<listPos+5; ++i)
		{
			if(i >= GameBoard.levelCount) break;
			if(i==selectedIndex)
			{
				g.setColor(111, 111, 127);
				g.fillRect(x-1, y, dlgW-2, lineH-2);
			}
			g.setColor(255, 255, 207);
			g.drawString(GameBoard.levelNames[i], x, y, Graphics.LEFT|Graphics.TOP);
			y += lineH;
		}
		//draw buttons
		int btnY = screenHeight - lineH - 4;
		int btnW = font.stringWidth("选择") + 8;
		// Splits the spare width into quarters, so each outer margin is one quarter and the gap
		// between buttons is two; with a 176 pixel screen and 32 pixel buttons, halfR is 28 and
		// the buttons start at 28 and 116.
		int halfR = (screenWidth - 2*btnW)/4;
		int btnX1 = screenWidth / 2 - btnW - halfR;
		int btnX2 = screenWidth / 2 + halfR;
		drawButton(btnX1, btnY, btnW, lineH+2, g, "选择", 0, false, 0);
		drawButton(btnX2, btnY, btnW, lineH+2, g, "取消", 0, false, 0);
		
	}
	
	/**
	 * Each pass idles while hidden, animates and repaints the open menu, and otherwise calls
	 * updateState only while threadState is RUNNING, so game updates stop while the menu is open.
	 * Exceptions are printed and the loop carries on.
	 */
	public void run()
	{
		long time1 = System.currentTimeMillis();
		while(true)
		{
			if(threadState == THREAD_FINISHED)
			break;			
			try {
				if(hidden)
				{
					Thread.sleep(10);
					continue;
				}
				if(menuHeight > 0)
				{
					if(menuVisible)
					{
						advanceShake();
						repaintDirty();
					}
					else if(fullRepaint)
					{
						repaintDirty();
					}
				}
				if(menuHeight <= 0 || !menuVisible)
				{
					if(threadState == THREAD_RUNNING)
					updateState();
					else
					{
						if(frameDelay > 0)
							Thread.sleep(frameDelay);
						else
							Thread.sleep(50);
						continue;
					}
				}
				// Sleeps for the rest of the frame: with frameDelay 60 and 20 ms of work it sleeps
				// 40. A delay of zero or less ends the loop.
				if(frameDelay > 0)//frame
				{
					long time2 = System.currentTimeMillis();
					if(time2 - time1 < frameDelay)
					{
						Thread.sleep(frameDelay - (time2-time1));
					}
					time1 = System.currentTimeMillis();
				}
				else
				{
					this.threadState = THREAD_FINISHED;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		gameThread = null;
	}
	
	private boolean startThread()
	{
		 
		if(threadState!=THREAD_IDLE)
		{
			return false;
		}
		threadState = THREAD_RUNNING;
		return true;
	}
	
	/**
	 * Before layoutMenu has run, menuHeight is 0, so no key reaches the menu and 0 is returned.
	 */
	private int dispatchKey(int key)
	{
		if(menuHeight<=0)
		return 0;
		return handleMenuKey(key);
	}
	
	private void handleSelectKey(int key) {
		switch(key) {
		// Soft keys or left go back to the menu. Setting state to NEW_GAME makes the next
		// updateState load level selectedIndex.
		case -7:
		case -4:
			state = STATE_MENU;
			menuItems[1] = "继续游戏";
			break;
		case -6:
		case -3:
			state = NEW_GAME;
			break;
		// Code -2 moves the highlight down the list and wraps to the first level after the last
		// one; -1 stops at the first level.
		case -2:
			selectedIndex++;
			if(selectedIndex >= GameBoard.levelCount || selectedIndex >= GameBoard.levelNames.length)
				selectedIndex = 0;
			break;
		case -1:
			if(selectedIndex > 0) selectedIndex--;
			break;
		}
		repaint();
	}
	
	/**
	 * Only a strictly longer string replaces the current best, so ties return the first index; the
	 * array must not be empty.
	 */
	static int indexOfLongest(String[] strs)
	{
		int len = strs[0].length();
		int j = 0;
		for(int i=1; i<strs.length; i++)
			if(len < strs[i].length())
			{
				len = strs[i].length();
				j = i;
			}
		return j;
	}
	
	//menu
	private boolean menuVisible;
	/**
	 * These defaults are replaced by the canvas size in the constructor and are shared with the
	 * static drawing helpers.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * One cycle of cursor offsets; advanceShake steps shakeIndex through all nine entries and then
	 * wraps.
	 */
	protected int[] shakeOffsets = {
		0,-1,-2,-3,-4,-3,-2,-1,0
	};
	private int menuIndex;
	private int menuWidth;
	private int menuHeight;
	private int itemHeight;
	private int menuX, menuY;
	private int margin;
	protected int shakeIndex = 0;
	
	public static final byte THREAD_IDLE = 0;
	public static final byte THREAD_RUNNING = 1;
	public static final byte THREAD_PAUSED = 2;
	public static final byte THREAD_STOPPING = 3;
	public static final byte THREAD_RESUMING = 4;
	public static final byte THREAD_FINISHED = 5;
	/**
	 * Life-cycle value read by run on each pass; only RUNNING lets updateState be called.
	 */
	private byte threadState = THREAD_IDLE;
	private Thread gameThread = null;
	/**
	 * Milliseconds per frame; run ends once this is zero or less.
	 */
	private int frameDelay = 0;
	private boolean hidden = false;
 
	 
	/**
	 * Icon indices passed to board.drawIcon.
	 */
	static final int ICON_SOFT_LEFT = 44;
	static final int ICON_SOFT_RIGHT = 45;
	static final int ICON_MENU = 46;
	static final int ICON_BACK = 47;
	static final int ICON_CURSOR = 48;
	 
	private boolean menuShown;
	private boolean fullRepaint = true;
	
	/**
	 * After toggleMenu sets fullRepaint, the whole screen is repainted once to erase what lay
	 * under the menu; later frames repaint only the menu rectangle.
	 */
	void repaintDirty() {
		if(fullRepaint) {
			repaint(0, 0, screenWidth, screenHeight);
			fullRepaint = false;
		}
		else
			repaint(menuX, menuY, menuWidth, menuHeight);
	}
	 
	/**
	 * Subtraction binds tighter than the shift, so menuX and menuY center the box. With a 12 pixel
	 * font, itemHeight is 18, menuHeight is 4*18+4 = 76 and menuY is (208-76)>>1 = 66.
	 */
	private void layoutMenu()
	{
		margin = 9;
		menuWidth = font.stringWidth(menuItems[indexOfLongest(menuItems)]) + 
		2 * (8+margin) + 2;
		itemHeight = font.getHeight() + 6;
		menuHeight = itemHeight * menuItems.length + 4;
		menuX = screenWidth - menuWidth >> 1;
		menuY = screenHeight - menuHeight >> 1;
	}
	
	/**
	 * Closing returns the 1-based entry, which lines up with NEW_GAME through EXIT for the four
	 * entries; opening returns -1 to mark the key as consumed.
	 */
	private int toggleMenu() {
		fullRepaint = true;
		if(menuVisible) {
			menuVisible = false;
			return menuIndex + 1;
		}
		else {
			menuVisible = true;
			return -1;
		}
	}
	
	private void moveMenuUp() {
		menuIndex--;
		if (menuIndex < 0)
			menuIndex =menuItems.length - 1;
	}
	
	private void moveMenuDown()
	{
		menuIndex++;
		if (menuIndex >= menuItems.length)
			menuIndex = 0;
	}
	
	/**
	 * The left cursor adds the offset and the right one subtracts it, so the two cursors spread up
	 * to 4 pixels apart and then return.
	 */
	private void advanceShake() {
		if(!menuVisible) return;
		if (shakeIndex + 1 < shakeOffsets.length)
			shakeIndex++;
		else
			shakeIndex = 0;
	}
	
	// Returns the chosen menu entry (1-based), -1 if the menu consumed the key, 0 otherwise
	private int handleMenuKey(int key) {
		// Code -6 opens the menu or picks the highlighted entry, -10 picks only when the menu is
		// open, and -7 closes it without picking. While the menu is open every other key is
		// swallowed; while it is closed only -6 is consumed.
		switch(key)
		{
		case -1:
			if(menuVisible)
			{
				moveMenuUp();
				return -1;
			}
			break;
		case -2:
			if(menuVisible)
			{
				moveMenuDown();
				return -1;
			}
			break;
		case -10: 
			if(menuVisible)
			{
				return toggleMenu();
			}
			break;
		case -6:
			return toggleMenu();
		case -7:
			if(menuVisible)
			{
				toggleMenu();
				return -1;
			}
			break;
		default: break;
		}
		return (menuVisible)?-1 : 0;
	}
	
	/**
	 * With the menu closed, only the menu icon is drawn at the bottom left.
	 */
	private void drawMenu(Graphics gr, int rightSoft) { 
		int y1 = screenHeight - 1;
		if(!menuVisible) {
			board.drawIcon(gr, 1+(margin>>1), y1, 0, 0,  ICON_MENU , false, 0);
			return;
		}
		board.drawIcon(gr, 1+(margin>>1), y1, 0, 0, ICON_SOFT_LEFT, false, 0); 
		// In game, rightSoft is threadState, so the right soft icon shows whenever the thread is not
		// IDLE.
		if(rightSoft!=0) board.drawIcon(gr, screenWidth-(margin>>1)-1, y1, 0, 0, ICON_SOFT_RIGHT , false, 0);
		gr.setClip(0, 0, screenWidth, screenHeight);
		gr.setColor(0x3F3F3F);
		gr.fillRect(menuX+2, menuY+2, menuWidth-2, menuHeight-2);
		gr.setColor(0);
		gr.drawRect(menuX, menuY, menuWidth-3, menuHeight-3);
		int x1 = menuX + 1;
		int y2 = menuY + 1;
		gr.setFont(font);
		for(int i = 0; i < menuItems.length; i++) {
			drawMenuItem(x1, y2, menuWidth-4, itemHeight, gr, i == menuIndex, menuItems[i]);
			y2 += itemHeight;
		}
	}	
		
	private void drawMenuItem(int x, int y, int width, int height, Graphics gr, boolean active, String text) {
		// The active item gets red text, and flat is true for it, so drawButton skips its bevel
		// lines.
		int bc = active?0xFF0000: 0;
		drawButton(x, y, width, height, gr, text, bc, active, 0);
		if(active) {
			int stringWidth = font.stringWidth(text);
			// Places the cursors just outside the centered text, each shifted by the current shake
			// offset.
			int leftX = x + (width - stringWidth >> 1) - (margin >> 1) - 2 + shakeOffsets[shakeIndex]; 
			y = y + (height >> 1) + (margin >> 1);
			board.drawIcon(gr, leftX, y, 0, 0,  ICON_CURSOR , false, 0);
			int rightX = x + (width - stringWidth >> 1) + stringWidth + 2 - shakeOffsets[shakeIndex] + (margin >> 1);
			board.drawIcon(gr, rightX, y, 0, 0,  ICON_CURSOR , false, 0);
		}
	}
	
	void terminate() {
		threadState = THREAD_FINISHED;
		gameThread = null;
	}
		
	void showScreen(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}
	
	/**
	 * Called before the help form is shown so the run loop idles; showNotify clears the flag when
	 * commandAction brings the canvas back.
	 */
	private void markHidden() {
		hidden = true;
	}
	
	protected void hideNotify() {
		hidden = true;
	}
	
	/**
	 * In game the board view is refreshed because the canvas was covered.
	 */
	protected void showNotify() {
		hidden = false;
		if(state == STATE_GAME)
		{
			board.refreshView(true,true);
		}
	}
	
	/**
	 * Going idle is allowed from RUNNING or PAUSED, pausing only from RUNNING, stopping only from
	 * IDLE and resuming only from PAUSED; any other value is allowed.
	 */
	private boolean canTransition(byte action) {
		switch(action) {
		case THREAD_IDLE:
			if(threadState != THREAD_RUNNING && threadState != THREAD_PAUSED)
				return false;
			break;
		case THREAD_PAUSED:
			if(threadState != THREAD_RUNNING)
				return false;
			break;
		case THREAD_STOPPING:
			if(threadState != THREAD_IDLE)
				return false;
			break;
		case THREAD_RESUMING:
			if(threadState != THREAD_PAUSED)
				return false;
			break;
		}
		return true;
	}
	
	private boolean pauseThread()
	{
		if(threadState!=THREAD_RUNNING) return false;
		threadState = THREAD_PAUSED;
		return true;
	}
	
	private boolean resumeThread()
	{
		if(threadState!=THREAD_PAUSED) return false;
		threadState = THREAD_RUNNING;
		return true;
	}
	
	private boolean stopThread()
	{
		if(threadState==THREAD_IDLE) return false;
		threadState = THREAD_IDLE;
		return true;
	}
	
	void flushRepaint() {
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
	}
	
	/**
	 * Counts splashTimer down once per tick, about 60 ms each, and switches to a second image when
	 * it reaches zero. The tick after that plays the tone once and builds the board, which moves
	 * state to the menu.
	 */
	private void playStartSound()
	{
		if(splashTimer > 0)
		{
			try {
				--splashTimer;
				if(splashTimer==0) splashImage = Image.createImage("/st.png");
				repaint();
			} catch (Exception e) {}
		}
		else
		{
			final byte SND_TO_GAME[] =new byte[]{
				2,74,58,64,4,0,49,38,70,36,98,69,-92,32,-125,13,33,4,-107,-119,88,-107,105,8,17,105,8,17,-119,88,-104,105,8,24,105,8,22,-119,88,-109,72,0
			};
			
			Sound snd = new Sound(SND_TO_GAME, Sound.FORMAT_TONE);
			snd.setGain(240);
			snd.play(1);
			initBoard();
		}
	}
	
	/**
	 * During the countdown the hint shows splashTimer/6, so 60 shows 10 and 59 shows 9.
	 */
	private void drawLoadingScreen(Graphics g) {
		int w = screenWidth, h = screenHeight;
		if(splashImage != null) {
			if(splashTimer <= 0)
				g.setColor(179, 168, 202);
			else
				g.setColor(0xFFFFFF);
			g.fillRect(0, 0, w, h);
			g.drawImage(splashImage, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if(splashTimer <= 0)
				drawShadowText("载入中，请等待....", 4, h - 20, g, 0);
			else drawShadowText("按键继续(" + splashTimer/6 + ")", 4, h - 20, g, 0);
			if(splashTimer > 50)
			{
				DirectGraphics dgr = DirectUtils.getDirectGraphics(g);
				// Black overlay whose alpha is the top byte of an ARGB value; at splashTimer 55
				// the alpha is 256*5/10 = 128, so the splash fades in over the ten ticks above 50.
				int trans = 256*(splashTimer-50)/10<<24;
				int xPos[] = {0, w, w, 0};
				int yPos[] = {0, 0, h, h};
				dgr.fillPolygon(xPos, 0, yPos, 0, 4, trans);
			}
		}
	}
	
	/**
	 * Transient action states draw nothing and leave the last frame on screen. In game the menu
	 * layer is skipped while the board animates, and the right soft icon follows threadState.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case STATE_LOADING:
			{
				drawLoadingScreen(g);
				break;
			}
		case STATE_MENU:
			{
				int w = screenWidth, h = screenHeight;
				g.setColor(179, 168, 202);
				g.fillRect(0, 0, w, h);
				g.drawImage(splashImage, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
				drawMenu(g, 0);
				break;
			}		
		case STATE_GAME:
			board.drawBoard(g);
			if(!board.isAnimating()) drawMenu(g, this.threadState);
			break;		 
		case STATE_SELECT:
			{
				int w = screenWidth, h = screenHeight;
				g.setColor(179, 168, 202);
				g.fillRect(0, 0, w, h);
				g.drawImage(splashImage, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
				drawSelectDialog(g);
				break;
			}
		default: break;
		}
	}
	 
	/**
	 * Any command on the help form returns to this canvas.
	 */
	public void commandAction(Command command, Displayable displayable) {
		showScreen(this);
	}
	
	private void showHelp() {
		markHidden();
		Form form = new Form("帮助");
		
		form.append(new StringItem("",
				"【描述】\n话说水帘洞美猴王大闹天宫，被如来压在五指山后，被仁慈的唐僧所救，之后唐僧又借着悟空的帮助先后收了八戒和沙僧两个徒弟，从此师徒四人就踏上了多灾多难的西途取经之路。。。\n"
				+ "【规则】\n游戏刚开始的时候，有两个商店可以购买补血的食物和武器。游戏是以战棋类方式进行，玩家操纵悟空等人和妖魔鬼怪搏斗，消灭所有的妖魔后即为过关。\n"
				+ "【操作】\n左功能键弹出游戏菜单，右功能键按一下周围区域变深色，光标表明您将要移动到的地点，再按一下右功能键确定移动（如果光标选择了攻击的对象，那么再按右功能键则开始攻击）。按右功能键后把光标停在自己身上，再次按右功能键会弹出选择菜单，第一个是物品，选择要使用的物品，如果弹出了物品栏，那么按左方向键就会取消物品栏，第二行是休息功能，可以让自己补充体力和法力，第三行是小魔法，第四行是大魔法，魔法受到法力的限制，法力不够时魔法就不能用。\n"
				+ "【提示】\n在战斗过程中，去周围的库房等地调查会发现一些宝物哦，而且像村庄等地可以保护你自己，可以减少敌人对你的伤害哦，另外如果你觉得这款游戏确实值得一玩，那么请推荐给您身边的朋友哦。\n"
				+ "【客服】\n电话：010-55500000。E-MAIL：support@studio.example"));
		form.setCommandListener(this);
		form.addCommand(new Command("了解", Command.CANCEL, 1));
		showScreen(form);
	}
	
	/**
	 * Consumes the transient action states. NEW_GAME loads the picked level, CONTINUE_GAME
	 * restores saved progress or falls back to level 0, and EXIT saves before quitting. Each
	 * switch into the game relabels menu entry 2, and a true result from updateBoard restores that
	 * label.
	 */
	protected void updateState() {
		try {
			switch(state) {
			case STATE_GAME:
				if(board.updateBoard(this))
				{
					menuItems[1] = "继续游戏";
					state = STATE_MENU;
				}		
				break;
			case NEW_GAME:			
				board.loadLevel(selectedIndex, true);
				repaint();
				state = STATE_GAME;
				menuItems[1] = "不玩了";
				break;
			case CONTINUE_GAME: 
				{				 
					if(!loadRecords(true))
					{
						board.loadLevel(0, true);
					} 
					state = STATE_GAME;
					menuItems[1] = "不玩了";
					break;
				}
			// Reopens the main menu whenever it is closed by feeding the open key through
			// dispatchKey.
			case STATE_MENU:
				if(!menuVisible)
				{
					dispatchKey(-6);
				}
				break;
			case STATE_LOADING:
				playStartSound();
				break;
			case EXIT: saveRecords(); CatMID.quit(); break;
			default: break;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any key during loading cuts the countdown to one tick. In the menu state -7 is ignored, and
	 * that case falls through to the shared handling used in game.
	 */
	protected void keyPressed(int key) { 
		switch(state) {
		case STATE_SELECT:
			handleSelectKey(key);
			break;
		case STATE_LOADING:
			if(splashTimer > 1) splashTimer = 1;
			break;
		case STATE_MENU:
			if(key == -7)
				return;
		default:
			int result;
			// While the board animates the menu gets no keys, so each key goes to the board.
			if(state != STATE_GAME || !board.isAnimating())
				result = dispatchKey(key);
			else
				result = 0;
			switch(result) {
			case NEW_GAME:
				{
					resumeThread();
					selectedIndex = 0;
					// With at most one level the picker is skipped.
					if(GameBoard.levelCount <= 1)
						state = NEW_GAME;
					else 
						state = STATE_SELECT;
						break;
				}		 
			case CONTINUE_GAME:
				{	
					resumeThread();
					// In game, entry 2 cancels the board's move instead of loading a save.
					if(state == STATE_GAME)	
						board.cancelMove();
					else	
						state = CONTINUE_GAME;
					break;
				}
			case HELP:
				showHelp();
				break;
			case EXIT:
				{ 
					// Quitting from a game is deferred to updateState so records are saved first;
					// outside a game it quits without saving.
					if(state == STATE_GAME)
					{						
						state = EXIT;
						break;
					}
					else
					CatMID.quit();
				}
			 
			}
			// Any key the menu handled, including the -1 consumed result, refreshes the board view
			// instead of reaching the board.
			if(result != 0)
				board.refreshView(true,true);
			else {
				board.handleKey(key);
			}
			break;
		}
	}	
	protected void keyReleased(int key) {
		if(state == STATE_GAME)
		{
			board.releaseKey();
		}
	}
	 
	/**
	 * Draws a white copy one pixel down and to the right, then the colored text on top of it.
	 */
	static void drawShadowText(String s, int x, int y, Graphics gr, int c) {
		gr.setColor(0xFFFFFF);
		gr.drawString(s, x+1, y+1, Graphics.LEFT|Graphics.TOP);
		gr.setColor(c);
		gr.drawString(s, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
	protected void sleepFor(int i) {
		try {
			Thread.sleep(i);
		} catch (Exception e) {}
	}
	
	/**
	 * Estimates the line count as text width divided by w-4, plus one, and centers that many lines
	 * vertically, starting no higher than y+2. Each line takes characters while they fit in w-4.
	 * An align of 0 centers a line; any other value is used as its x offset. For w 100 and text
	 * 250 wide, three lines are planned, and at most that many are drawn.
	 */
	static void drawWrappedText(Graphics g, 
			String text, int x, final int y, 
			final int w, final int h, 
			final int color, final int align) {
		if(text == null) return;
		Font f = g.getFont(); 
		if(text != null && text.length() > 0) {
			int chars = f.stringWidth(text) / (w - 4) + 1;
			int yy = y + ((h - chars * (f.getHeight() + 1)) >> 1);
			if(yy < y + 2) yy = y + 2;
			while(chars > 0 && text.length() > 0) {
				int width = f.stringWidth(text);
				String line;
				if(width + 4 > w) {
					int size = 0;
					width = 0;
					line = "";
					while(width < w && size < text.length()) {
						char chr = text.charAt(size);
						int cw = f.charWidth(chr);
						// A character too wide for any line yields an empty line, but chars still
						// drops on each pass, so the loop ends.
						if(cw + width + 4 > w)
							break;
						width += cw;
						++size;
						line += chr;
					}
					text = text.substring(size);
				}
				else {
					line = text;
					chars = 0;
				}
				drawShadowText(line, x + (align == 0?(w-width)>>1: align), yy, g, color);
				yy += f.getHeight() + 1;
				--chars;
			}
		}
	}
	
	
	/**
	 * Tiles buttonTile with a 1 pixel gap inside a clip, then restores the full-screen clip for
	 * the border, text and bevel. A non-zero border places the text that many pixels from the left
	 * instead of centering it. Needs buttonTile from initBoard.
	 */
	void drawButton(int x, int y, int w, int h, Graphics g, String str, int color, boolean flat, int border) {
		 
		g.setColor(218, 172, 154);
		g.fillRect(x, y, w, h);
		g.setClip(x, y, w, h);
		int sw = buttonTile.getWidth() + 1;
		int sh = buttonTile.getHeight() + 1;
		int w2 = x + w;
		int h2 = y + h;
		for(int y2 = y; y2 < h2; y2 += sh)
			for(int x2 = x; x2 < w2; x2 += sw)
				g.drawImage(buttonTile, x2, y2, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		int textY = y + (h-font.getHeight()) / 2;
		if(str != null) {
			if(border != 0)
				drawShadowText(str, x + border, textY, g, color);
			else
				drawShadowText(str, x + (w - font.stringWidth(str) >> 1), textY, g, color);
		} 
		if(!flat) {
			g.setColor(0xffe6e6);
			g.drawLine(x, y+1, x, y+h-2);
			g.drawLine(x+1, y, x+w-2, y);
			g.setColor(120, 90, 90);
			g.drawLine(x+1, y+h-1, x+w-2, y+h-1);
			g.drawLine(x+w-1, y+1, x+w-1, y+h-2);
		}
	}	
	 
	/**
	 * Reads the first non-empty record in the order saveRecords writes: sound flag, level count,
	 * every levelData int row by row, then board data when loadBoard is true. A parse failure
	 * keeps the fields read so far and returns false, as does a missing store or record.
	 */
	boolean loadRecords(boolean loadBoard)
	{
		boolean result = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.recordStoreName, true);
			for(int i=1;i<rs.getNextRecordID();++i)
			{
				if( rs.getRecordSize(i) > 0)
				{
					byte[] tmp = rs.getRecord(i);
					if(tmp != null)
					{ 
						ByteArrayInputStream bin = new ByteArrayInputStream(tmp, 0, tmp.length);
						DataInputStream din = new DataInputStream(bin);
						try {
							MainCanvas.soundEnabled = din.readBoolean();
							GameBoard.levelCount = din.readInt();
							for(int ii=0;ii<GameBoard.levelData.length;++ii)
								for(int jj=0;jj<GameBoard.levelData[ii].length;++jj)
									GameBoard.levelData[ii][jj] = din.readInt();
							if(loadBoard)
								result = this.board.load(din);
						}
						catch( Exception e) { } 
						din.close();
						break;
					}
				}
			}
			rs.closeRecordStore();
		}catch(Exception e) { 
			 
		}
		 
		return result;
	}
	
	/**
	 * Serializes everything into memory and deletes the store only after board.save succeeds. It
	 * then recreates the store, so it holds just this one record.
	 */
	void saveRecords()
	{
		ByteArrayOutputStream bao=new ByteArrayOutputStream();
		DataOutputStream dout=new DataOutputStream(bao);
		try {
			try {
				dout.writeBoolean(MainCanvas.soundEnabled);
				dout.writeInt(GameBoard.levelCount);
				for(int i=0;i<GameBoard.levelData.length;++i)
					for(int j=0;j<GameBoard.levelData[i].length;++j)
						dout.writeInt(GameBoard.levelData[i][j]);
				board.save(dout);
				RecordStore.deleteRecordStore(this.recordStoreName);
			} catch (Exception e) {
			}
			dout.close();
			byte data[]=bao.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(this.recordStoreName, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	private CatMID midlet;

	

}
