import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean animating = false;
	private int scrollX = 0;
	public int state;
	private String[] hintLines;
	private int eventId;
	static int lastKeyCode = -1;
	static int keyMode = -1;
	private static int tickCounter = 0;
	private iApp app;
	private Thread thread;
	static boolean confirmPressed = false;
	static boolean paused = false;
	static boolean actionPressed = false;
	static boolean downPressed = false;
	public static Font font;
	private int menuLevel;
	private Image backBuffer2;
	RoleSystem game;
	int nextState;
	private int[][] script;
	private boolean inGame;
	private int attempts;
	private int animTick;
	private boolean animDone;
	private Image animImage;
	private int dialogTarget;
	public static boolean debugShow = false;
	public static boolean extraUnlocked = false;
	private String[] messageLines;
	private int dialogState;
	static int currentIndex = 0;
	private int difficulty;
	private int rewardB;
	private Shop2 sender;
	private String number;
	private String content;
	private String billingPrompt;
	private static int[] counts = new int[12];
	private static final int[] eventLimits = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	// Reads a frame script: every byte is shifted by 10; "<n>" gives the row count,
	// then each row is "~v0,v1,v2,v3|".
	private void loadFrames(int index) {
		try {
			StringBuffer buffer = new StringBuffer();
			byte[] oneByte = new byte[1];
			int readingCount = 0;
			int readingRow = 0;
			int inRows = 0;
			InputStream in = getClass().getResourceAsStream(
					new StringBuffer().append("/cartoon/cartoon").append(index).append("_data").toString());
			int available = in.available();
			int row = 0;
			int column = 0;
			int rowCount = 0;
			for (int pos = 0; pos < available; pos++) {
				in.read(oneByte);
				oneByte[0] = ((byte) (oneByte[0] - 10));
				if (new String(oneByte).equals(">")) {
					readingCount = 0;
					inRows = 1;
					try {
						rowCount = Integer.parseInt(buffer.toString());
					} catch (Exception ignored) {
					}
					this.script = new int[rowCount][4];
					buffer = new StringBuffer();
					oneByte = new byte[1];
				}
				if (readingCount != 0) {
					buffer.append(new String(oneByte));
					oneByte = new byte[1];
				}
				if (new String(oneByte).equals("<")) {
					readingCount = 1;
					buffer = new StringBuffer();
					oneByte = new byte[1];
				}
				if (inRows != 0) {
					if (new String(oneByte).equals("|")) {
						readingRow = 0;
						this.script[row][column] = Integer.parseInt(buffer.toString());
						buffer = new StringBuffer();
						column = 0;
						if (row >= rowCount - 1)
							break;
						row++;
					}
					if (readingRow != 0) {
						if (new String(oneByte).equals(",")) {
							this.script[row][(column++)] = Integer.parseInt(buffer.toString());
							buffer = new StringBuffer();
						} else {
							buffer.append(new String(oneByte));
						}
					}
					if (new String(oneByte).equals("~")) {
						readingRow = 1;
						column = 0;
						buffer = new StringBuffer();
					}
					oneByte = new byte[1];
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void fillCircle(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0);
		graphics.fillArc(x - width / 2, y - height / 2, width, height, 0, 360);
	}

	private void resetAnim() {
		this.animImage = null;
		this.animTick = 0;
		this.animDone = false;
	}

	private void updateState() {
		switch (dialogTarget) {
		case 0:
			resetAnim();
			attempts++;
			keyMode = 11;
			break;
		case 1:
			scrollX = 0;
			menuLevel = 1;
			resetAnim();
			setState(48);
		}
	}

	private void paintDialog(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		paintFrame(graphics, 0, 0, 240, 320);
		if (this.dialogState == 0) {
			graphics.setColor(16777215);
			for (int line = 0; line < this.messageLines.length; line++) {
				graphics.drawString(this.messageLines[line], 120, 20 + line * 22, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 298, 0);
			graphics.drawString("取消", 196, 298, 0);
		}
		if (this.dialogState == 1) {
			if (currentIndex == 0) {
				graphics.setColor(16777215);
				graphics.drawString("开启御剑飞行成功", 120, 140, 17);
			}
			if (currentIndex == 1) {
				graphics.setColor(16777215);
				graphics.drawString("开启妙手空空成功", 120, 140, 17);
			}
			if (currentIndex == 2) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍经验成功", 120, 140, 17);
			}
			if (currentIndex == 3) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍金钱成功", 120, 140, 17);
			}
			if (currentIndex == 4) {
				graphics.setColor(16777215);
				graphics.drawString("开启四倍经验成功", 120, 140, 17);
			}
			if (currentIndex == 5) {
				graphics.setColor(16777215);
				graphics.drawString("购买金钱成功", 120, 140, 17);
			}
			if (currentIndex == 6) {
				graphics.setColor(16777215);
				graphics.drawString("开启即时存档成功", 120, 140, 17);
			}
			if (currentIndex == 7) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活成功", 120, 140, 17);
			}
			if (currentIndex == 8) {
				graphics.setColor(16777215);
				graphics.drawString("成功得到残剑消息", 120, 140, 17);
			}
			if (currentIndex == 9) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活成功", 120, 140, 17);
			}
			if (currentIndex == 10) {
				graphics.setColor(16777215);
				graphics.drawString("成功使用破", 120, 140, 17);
			}
			if (currentIndex == 11) {
				graphics.setColor(16777215);
				graphics.drawString("成功复活所有人", 120, 140, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 298, 0);
		}
		if (this.dialogState == 2) {
			graphics.setColor(16777215);
			if (currentIndex == 0) {
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 1) {
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 2) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 3) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 4) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 5) {
				graphics.setColor(16777215);
				graphics.drawString("购买失败", 120, 140, 17);
			}
			if (currentIndex == 6) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 7) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活失败", 120, 140, 17);
			}
			if (currentIndex == 8) {
				graphics.setColor(16777215);
				graphics.drawString("没有得到残剑消息", 120, 140, 17);
			}
			if (currentIndex == 9) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活失败", 120, 140, 17);
			}
			if (currentIndex == 10) {
				graphics.setColor(16777215);
				graphics.drawString("使用破失败", 120, 140, 17);
			}
			if (currentIndex == 11) {
				graphics.setColor(16777215);
				graphics.drawString("复活队友失败", 120, 140, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 298, 0);
		}
	}

	private void saveRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("sms", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int i = 0; i < counts.length; i++) {
				dataStream.writeInt(counts[i]);
			}
			dataStream.writeInt(this.rewardB);
			dataStream.writeInt(this.difficulty);
			byte[] data = byteStream.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void purchaseItem() {
		if ((currentIndex == 10) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					counts[currentIndex] = 0;
					this.debugShow = true;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 11) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					counts[currentIndex] = 0;
					this.extraUnlocked = true;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 0) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 1) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 2) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.difficulty = 2;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 3) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.rewardB = 2;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 4) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.difficulty = 4;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 5) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.game.pendingIndex += 5000;
					this.game.maxLevel += 5;
					counts[currentIndex] = 0;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 6) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 7) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 9) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 8) && (!Shop2.success)) {
			this.sender = Shop2.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!Shop2.success) {
				this.dialogState = 2;
			}
			if (Shop2.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
	}

	private void updateLogic() {
		if (currentIndex == 10) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(11);
				}
				if (this.dialogState == 1) {
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(11);
				}
			}
		}
		if (currentIndex == 0) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					clearKeyFlags();
					this.attempts += 1;
					handleCommand(11);
				}
				if (this.dialogState == 1) {
					this.attempts += 1;
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					this.attempts += 1;
					handleCommand(11);
				}
			}
		}
		if (currentIndex == 1) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(11);
				}
				if (this.dialogState == 1) {
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(11);
				}
			}
		}
		if (currentIndex == 2) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		if (currentIndex == 3) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		if (currentIndex == 4) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		if (currentIndex == 5) {
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(this.nextState);
				}
				if (this.dialogState == 1) {
					handleCommand(this.nextState);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(this.nextState);
				}
			}
		}
		if (currentIndex == 6) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				handleCommand(14);
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		if ((currentIndex == 7) || (currentIndex == 9)) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					this.inGame = false;
					animating = false;
					this.attempts = 0;
					setState(2);
				}
				if (this.dialogState == 1) {
					this.attempts += 1;
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					this.inGame = false;
					animating = false;
					this.attempts = 0;
					setState(2);
				}
			}
		}
		if (currentIndex == 8) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					this.inGame = false;
					animating = false;
					this.attempts = 0;
					setState(2);
				}
				if (this.dialogState == 1) {
					this.attempts += 1;
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					this.inGame = false;
					animating = false;
					this.attempts = 0;
					setState(2);
				}
			}
		}
		if (currentIndex == 11) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					setState(2);
				}
				if (this.dialogState == 1) {
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (paused) {
				clearKeyFlags();
				if (this.dialogState == 0)
					setState(2);
			}
		}
	}
}
