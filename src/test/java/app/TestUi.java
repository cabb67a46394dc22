/*
 * Lets a test drive Swing the way a user would. find walks a component tree depth first for a type
 * and a predicate, and click dispatches a synthetic mouse sequence. The waitFor methods poll
 * Window.getWindows until a showing window matches. whenShown pairs that wait with an action
 * posted to the event thread, for windows that block the test's own thread.
 */
package app;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds the windows and buttons of the screens under test, as a user sees them. */
public final class TestUi {

	private TestUi() {
	}

	/** The button (or menu item) with this text inside c, or null. */
	public static AbstractButton find(Component c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The first component of this type inside c, or null. */
	public static <T extends Component> T find(Component c, Class<T> type) {
		return find(c, type, x -> true);
	}

	/** The first component of this type inside c (c included) that passes the test, or null. */
	public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		// c itself is tested before its children, so the first match in depth-first order wins.
		if (type.isInstance(c) && test.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A left click as the mouse gives it to a component that is no button (entered, pressed, released, clicked); on the event thread. */
	public static void click(Component c) {
		click(c, 2, 2, 1);
	}

	/** The same click at (x, y) in c, its clickCount being clicks (2: the second of a double click). */
	public static void click(Component c, int x, int y, int clicks) {
		for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			// dispatchEvent delivers each event on the calling thread before the next one is made,
			// in the order a real click produces them, with no modifier keys.
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1));
		}
	}

	/** The button with this text in a showing window (a message's OK), waited for at most 10 seconds. */
	public static AbstractButton waitForButton(String text) throws InterruptedException {
		// The window is chosen because it holds the button, and then the button is looked up again
		// inside it.
		return find(waitForWindow(Window.class, w -> find(w, text) != null), text);
	}

	/** The first showing window of this type, waited for at most 10 seconds. */
	public static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		return waitForWindow(type, w -> true);
	}

	/** The first showing window of this type that passes the test, waited for at most 10 seconds. */
	public static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws InterruptedException {
		// 200 rounds of 50 ms make up the 10 seconds.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Windows that are not showing are skipped.
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	/**
	 * The user of a modal window that blocks the test's thread: a thread waits for the window (as
	 * waitForWindow) and then runs the user's action on it on the event thread. Join it after.
	 */
	public static <T extends Window> Thread whenShown(Class<T> type, Predicate<T> test, Consumer<T> action) {
		Thread user = new Thread(() -> {
			try {
				T w = waitForWindow(type, test);
				// Posted with invokeLater, so the thread ends right after posting and joining it
				// does not wait for the action to finish.
				SwingUtilities.invokeLater(() -> action.accept(w));
			} catch (InterruptedException e) {
				// the test ends without the user
			}
		});
		user.start();
		return user;
	}
}
