package ld31;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/** Child process of the close test: starts the game and closes its window as the user would. */
public class CloseMain {
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			LD31 game = new LD31();
			// Runs the window's close handling; the parent test expects exit status 255.
			game.dispatchEvent(new WindowEvent(game, WindowEvent.WINDOW_CLOSING));
		});
	}
}
