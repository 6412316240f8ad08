package SolteTix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * @ Main calls the rest of the project
 * by calling the class of Screen.
 */


public class Main extends MIDlet implements Runnable {

	private boolean running = true;
	// Custom thread that repaints Canvas in a loop
	private Thread renderThread = new Thread(this);
	public Display display;
	public Screen screen;
	/**
	 * Set true before each repaint. The run loop spins until it is false again, so the painting
	 * code must reset it or frames stop.
	 */
	public volatile boolean repainting = false;
	public int startState = 0;

	public Main() {
		display = Display.getDisplay(this);
		screen = new Screen(this);	
	}
	
	public void startApp() {
		// Display the instance of Canvas on the screen, start the thread	
		if (startState == 0){ // we need this condition to ensure no double screen when returning to app 
			display.setCurrent(screen);
			// A Thread can be started only once, so the startState guard also prevents an
			// IllegalThreadStateException when the app resumes.
			renderThread.start();
			
			startState = 1;
		}
			
	}

	public void pauseApp() {
	}
	
	public void destroyApp(boolean u) {
		running = false;
	}

	public void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			// Check that the rendering is finished
			while (repainting) { }
			// Wait the frame time of the speed option: 80, 60 or 40 ms
			try {
				Thread.sleep((5 - screen.speed) * 20);
			} catch (InterruptedException e) { }
			// Repaint the screen
			repainting = true;
			screen.repaint();			
		}

		// Cleanup and close the app.
		destroyApp(false);
		notifyDestroyed();
	}	
	
}
