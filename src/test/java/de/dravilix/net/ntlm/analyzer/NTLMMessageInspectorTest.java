/*
 * Drives the inspector's real window. inspect() queues the steps on the default display and calls
 * main, whose event loop runs them. Each step finds widgets by type, read-only style or label,
 * then acts and asserts, and the last step clicks Close so that main can return. A watchdog
 * disposes every shell after 10 s, so a stuck window fails the test instead of hanging it. The
 * stepsRun and timedOut fields carry what happened inside the loop back to the checks made after
 * main returns.
 */
package de.dravilix.net.ntlm.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the window as main builds it: the steps are queued on the display before main opens the
 * window, each step queueing the next, and the last one clicks Close.
 */
public class NTLMMessageInspectorTest {

	/** A type 2 message: Unicode target name "DOM", target information and a challenge. */
	private static final String TYPE2 = "TlRMTVNTUAACAAAABgAGADAAAAAFAoEAASNFZ4mrze8AAAAAAAAAADAAMAA2AAAARABPAE0AAQAGAFMAUgBWAAQAEgBkAG8AbQAuAGwAbwBjAGEAbAAHAAgAAABtxkcX2gEAAAAA";

	private interface Step {
		void run(Shell aShell);
	}

	/**
	 * This is counted only after a step returns normally, so a step that throws leaves it short of
	 * the step count.
	 */
	private int stepsRun;
	private boolean timedOut;

	/**
	 * All tests share Display.getDefault(), so a window left open by a failing test is disposed
	 * before the next test runs.
	 */
	@After
	public void disposeLeftShells() {
		for (Shell shell : Display.getDefault().getShells()) {
			shell.dispose();
		}
	}

	private void inspect(Step... aSteps) {
		Display display = Display.getDefault();
		// asyncExec runs only when the display dispatches events, so the first step runs inside
		// main's event loop.
		display.asyncExec(() -> runFrom(display, aSteps, 0));
		Runnable watchdog = () -> {
			timedOut = true;
			disposeLeftShells();
		};
		display.timerExec(10000, watchdog);
		try {
			NTLMMessageInspector.main(new String[0]);
		} finally {
			// -1 cancels the timer so that it cannot fire during a later test.
			display.timerExec(-1, watchdog);
		}
		assertFalse("window still open after 10 s", timedOut);
		// Equal counts show that every step ran before main returned.
		assertEquals("steps run before main returned", aSteps.length, stepsRun);
		assertEquals(0, display.getShells().length);
	}

	private void runFrom(Display aDisplay, Step[] aSteps, int anIndex) {
		// Steps act on the first open shell; this throws if no shell is open.
		aSteps[anIndex].run(aDisplay.getShells()[0]);
		stepsRun++;
		if (anIndex + 1 < aSteps.length) {
			// Queueing the next step, instead of calling it here, lets anything posted during this
			// step be dispatched first. autoCopiesEachNewResult checks the clipboard in a separate
			// step after such a pass.
			aDisplay.asyncExec(() -> runFrom(aDisplay, aSteps, anIndex + 1));
		}
	}

	private static Text input(Shell aShell) {
		return text(aShell, false);
	}

	private static Text result(Shell aShell) {
		return text(aShell, true);
	}

	/**
	 * The input is the first Text without READ_ONLY and the result is the first Text with it;
	 * get() throws if there is none.
	 */
	private static Text text(Shell aShell, boolean aReadOnly) {
		return (Text) Arrays.stream(aShell.getChildren())
				.filter(c -> c instanceof Text && ((c.getStyle() & SWT.READ_ONLY) != 0) == aReadOnly)
				.findFirst().get();
	}

	/**
	 * The label must match exactly, including the & mnemonic marker.
	 */
	private static Button button(Shell aShell, String aText) {
		return (Button) Arrays.stream(aShell.getChildren())
				.filter(c -> c instanceof Button && aText.equals(((Button) c).getText()))
				.findFirst().get();
	}

	private static void click(Button aButton) {
		// The Selection event goes straight to the listeners and does not toggle a check button's
		// state, so autoCopiesEachNewResult sets the selection first.
		aButton.notifyListeners(SWT.Selection, new Event());
	}

	private static void close(Shell aShell) {
		click(button(aShell, "Close"));
	}

	private static String clipboard() {
		// Each call opens and disposes its own Clipboard on the default display.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}

	private static void setClipboard(String aText) {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		clipboard.setContents(new Object[] { aText }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
	}

	@Test
	public void startsAndCloses() {
		inspect(shell -> {
			assertEquals("NTLM Message Inspector", shell.getText());
			assertTrue(shell.isVisible());
			assertEquals("", input(shell).getText());
			assertEquals("", result(shell).getText());
			// Only looks the button up; get() fails the test if Reset is missing.
			button(shell, "&Reset");
			assertFalse(button(shell, "&Auto Copy").getSelection());
			assertFalse(button(shell, "&Copy").getEnabled());
		}, NTLMMessageInspectorTest::close);
	}

	@Test
	public void decodesWhatIsPasted() {
		inspect(shell -> {
			// The header prefix and the trailing CRLF are dropped, so the result starts with the
			// bare Base64, and a successful decode clears the input.
			input(shell).setText("Authorization: NTLM " + TYPE2 + "\r\n");
			assertTrue(result(shell).getText().startsWith(TYPE2 + "\n\nSignature         : NTLMSSP\nMessage type      : 2\n"));
			assertTrue(result(shell).getText().contains("Challenge         : 0123456789abcdef"));
			assertEquals("", input(shell).getText());

			// For malformed input the result shows the decoder's exception message, and the input
			// stays as typed.
			input(shell).setText("NTLM abc-def");
			assertEquals("Illegal base64 character 2d", result(shell).getText());
			assertEquals("NTLM abc-def", input(shell).getText());

			// The NTLM prefix is matched regardless of case.
			input(shell).setText("ntlm TlRMTVNTUAAEAAAA");
			assertEquals("[null]", result(shell).getText());
			assertEquals("ntlm TlRMTVNTUAAEAAAA", input(shell).getText());
		}, NTLMMessageInspectorTest::close);
	}

	@Test
	public void copiesTheResult() {
		inspect(shell -> {
			setClipboard("before");
			input(shell).setText(TYPE2);
			// With Auto Copy off, decoding leaves the clipboard unchanged; only Copy puts the
			// result there.
			assertEquals("before", clipboard());
			click(button(shell, "&Copy"));
			assertEquals(result(shell).getText(), clipboard());
		}, NTLMMessageInspectorTest::close);
	}

	@Test
	public void autoCopiesEachNewResult() {
		inspect(shell -> {
			setClipboard("before");
			Button autoCopy = button(shell, "&Auto Copy");
			autoCopy.setSelection(true);
			click(autoCopy);
			input(shell).setText(TYPE2);
		}, shell -> {
			assertTrue(result(shell).getText().contains("Message type      : 2"));
			assertEquals(result(shell).getText(), clipboard());
		}, NTLMMessageInspectorTest::close);
	}

	@Test
	public void resetAndEscapeClearBothAreas() {
		inspect(shell -> {
			input(shell).setText("NTLM abc-def");
			click(button(shell, "&Reset"));
			assertEquals("", input(shell).getText());
			assertEquals("", result(shell).getText());

			input(shell).setText("NTLM abc-def");
			// Escape traversal on the shell clears both areas, just as Reset does.
			shell.traverse(SWT.TRAVERSE_ESCAPE);
			assertEquals("", input(shell).getText());
			assertEquals("", result(shell).getText());
		}, NTLMMessageInspectorTest::close);
	}
}
