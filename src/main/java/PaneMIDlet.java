/*
 * Application entry point: the constructor publishes the instance that GameEngine uses to exit and
 * builds the canvas, and startApp shows the canvas on its first call only.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 游戏中midlet类
 */
public class PaneMIDlet extends MIDlet {
	public static PaneMIDlet instance; // 保存自身实例
	
	Display display = null;
	SugarCubeCanvas canvas;

	public PaneMIDlet() {
		instance = this;
		canvas = new SugarCubeCanvas();
	}

	protected void startApp() throws MIDletStateChangeException {
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}
}
