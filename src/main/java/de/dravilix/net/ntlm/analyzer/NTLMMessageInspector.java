/*
 * Runs a single SWT window that decodes a pasted NTLM authorization header as soon as it is typed
 * or pasted, and shows the decoded text in a read-only area below. Each non-empty change to the
 * input field calls performDecode, which drops any text up to and including "ntlm ", passes the
 * rest to NTLMMessageDecoder and, on success, clears the input so the next header can be pasted.
 * The result is copied to the clipboard by the Copy button or, while Auto Copy is checked, on each
 * non-empty change of the result area. setButtonEnablement runs after each decode and each Auto
 * Copy toggle. Escape and Reset empty both areas; all widget fields are created in createContents,
 * which has to run before any handler uses them.
 */
package de.dravilix.net.ntlm.analyzer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class NTLMMessageInspector {

	/**
	 * Searched for in a lowercased copy of the input, so "NTLM " and "ntlm " both match; a marker
	 * with no following space does not.
	 */
	private static final String STRING_NTLM = "ntlm "; //$NON-NLS-1$

	protected Shell shlNtlmBaseMessage;
	/**
	 * Set in open before the widgets exist; used for the event loop and to defer the auto copy
	 * with asyncExec.
	 */
	private Display display;
	private Text txtBase64EncodedMessage;
	private Text txtDecodedMessage;
	private Button btnClose;
	private Button btnCopy;
	private Button btnAutoCopy;
	private Button btnReset;

	/**
	 * Any exception thrown while building or running the window is only printed.
	 */
	public static void main(String[] args) {
		try {
			NTLMMessageInspector window = new NTLMMessageInspector();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the caller until the shell is disposed; createContents must run before
	 * enableEscapeKey, which registers on the shell that createContents creates.
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		enableEscapeKey();
		shlNtlmBaseMessage.open();
		shlNtlmBaseMessage.layout();
		// Dispatches pending events, sleeps while there are none, and returns once the shell has
		// been closed and disposed.
		while (!shlNtlmBaseMessage.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	protected void createContents() {
		// A shell with no parent is a top-level window; it opens at 600 by 650 and cannot be
		// shrunk below 450 by 450.
		shlNtlmBaseMessage = new Shell();
		shlNtlmBaseMessage.setMinimumSize(new Point(450, 450));
		shlNtlmBaseMessage.addShellListener(new ShellAdapter() {
			@Override
			public void shellActivated(ShellEvent event) {
				// Whenever the window is activated the input field takes the focus, so a paste
				// lands there at once.
				txtBase64EncodedMessage.setFocus();
			}
		});
		shlNtlmBaseMessage.setImage(SWTResourceManager.getImage(NTLMMessageInspector.class, "/icons/WindowIcon.png")); //$NON-NLS-1$
		shlNtlmBaseMessage.setSize(600, 650);
		shlNtlmBaseMessage.setText("NTLM Message Inspector"); //$NON-NLS-1$
		shlNtlmBaseMessage.setLayout(new FormLayout());

		txtBase64EncodedMessage = new Text(shlNtlmBaseMessage, SWT.BORDER | SWT.WRAP);
		txtBase64EncodedMessage.setToolTipText("Paste the NTLM authentication header here. You do not necessarily need to strip the 'Authorization: NTLM' from the header."); //$NON-NLS-1$
		txtBase64EncodedMessage.setFont(SWTResourceManager.getFont("Courier New", 10, SWT.NORMAL)); //$NON-NLS-1$
		FormData fd_txtBase64EncodedMessage = new FormData();
		fd_txtBase64EncodedMessage.left = new FormAttachment(0, 10);
		// The bottom edge is fixed 169 px below the top; the top edge is attached to the header
		// label further down, once that label exists.
		fd_txtBase64EncodedMessage.bottom = new FormAttachment(0, 169);
		fd_txtBase64EncodedMessage.right = new FormAttachment(100, -10);
		txtBase64EncodedMessage.setLayoutData(fd_txtBase64EncodedMessage);
		txtBase64EncodedMessage.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// performDecode clears this field after a successful decode, which fires this
				// listener again with empty text; without the guard that nested call would decode
				// "" to "" and wipe the result just shown.
				if (txtBase64EncodedMessage.getText() != null && txtBase64EncodedMessage.getText().length() > 0) {
					performDecode(txtBase64EncodedMessage.getText());
				}
			}
		});

		txtDecodedMessage = new Text(shlNtlmBaseMessage, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		txtDecodedMessage.setToolTipText("Displays the decoded NTLM message."); //$NON-NLS-1$
		txtDecodedMessage.setFont(SWTResourceManager.getFont("Courier New", 10, SWT.NORMAL)); //$NON-NLS-1$
		FormData fd_txtDecodedMessage = new FormData();
		// The result area stretches with the window: top fixed at 203 px, bottom 70 px above the
		// window bottom, leaving room for the button row 48 to 18 px from the bottom.
		fd_txtDecodedMessage.bottom = new FormAttachment(100, -70);
		fd_txtDecodedMessage.left = new FormAttachment(0, 10);
		fd_txtDecodedMessage.right = new FormAttachment(100, -10);
		txtDecodedMessage.setLayoutData(fd_txtDecodedMessage);
		txtDecodedMessage.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Fires on every change of the result, including the clears done by Reset and
				// Escape; empty text is skipped, so clearing never copies.
				if (txtDecodedMessage.getText() != null && txtDecodedMessage.getText().length() > 0 && btnAutoCopy.getSelection()) {
					// The copy runs on the UI thread after the current event has been handled, and
					// reads the result text at that later moment.
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							performCopyToClipboard(txtDecodedMessage.getText());
						}
					});
				}
			}
		});

		btnClose = new Button(shlNtlmBaseMessage, SWT.NONE);
		// FormData is held by reference, so setting top after setLayoutData still takes effect at
		// the next layout.
		fd_txtDecodedMessage.top = new FormAttachment(0, 203);
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent event) {
				// A press that is released off the button is a cancelled click.
				if (new Rectangle(0, 0, btnClose.getSize().x, btnClose.getSize().y).contains(event.x, event.y)) {
					performClose();
				}
			}
		});
		// The selection event also closes the window, which covers activating the button from the
		// keyboard.
		btnClose.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				performClose();
			}
		});
		FormData fd_btnClose = new FormData();
		fd_btnClose.top = new FormAttachment(100, -48);
		// Close spans x 10 to 100 and is 30 px tall, its bottom 18 px above the window bottom.
		fd_btnClose.right = new FormAttachment(0, 100);
		fd_btnClose.bottom = new FormAttachment(100, -18);
		fd_btnClose.left = new FormAttachment(0, 10);
		btnClose.setLayoutData(fd_btnClose);
		btnClose.setText("Close"); //$NON-NLS-1$
		btnClose.setToolTipText("Closes the NTLM Message Inspector."); //$NON-NLS-1$

		btnCopy = new Button(shlNtlmBaseMessage, SWT.NONE);
		btnCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				performCopyToClipboard(txtDecodedMessage.getText());
			}
		});
		btnCopy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent event) {
				// Mouse coordinates are relative to the button, so this rectangle is the button's
				// own area; a release outside it does not copy.
				if (new Rectangle(0, 0, btnCopy.getSize().x, btnCopy.getSize().y).contains(event.x, event.y)) {
					performCopyToClipboard(txtDecodedMessage.getText());
				}
			}
		});
		FormData fd_btnCopy = new FormData();
		// Copy is pinned 10 px from the right edge, 90 px wide, on the same row as Close.
		fd_btnCopy.left = new FormAttachment(100, -100);
		fd_btnCopy.top = new FormAttachment(100, -48);
		fd_btnCopy.right = new FormAttachment(100, -10);
		fd_btnCopy.bottom = new FormAttachment(100, -18);
		btnCopy.setLayoutData(fd_btnCopy);
		btnCopy.setText("&Copy"); //$NON-NLS-1$
		btnCopy.setToolTipText("Copy content of result area to clipboard."); //$NON-NLS-1$

		btnAutoCopy = new Button(shlNtlmBaseMessage, SWT.CHECK);
		btnAutoCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Toggling only updates Copy's enablement; existing result text is not copied at
				// that moment.
				setButtonEnablement();
			}
		});
		FormData fd_btnAutoCopy = new FormData();
		fd_btnAutoCopy.bottom = new FormAttachment(btnClose, 0, SWT.BOTTOM);
		fd_btnAutoCopy.right = new FormAttachment(btnCopy, -37);
		btnAutoCopy.setLayoutData(fd_btnAutoCopy);
		btnAutoCopy.setText("&Auto Copy"); //$NON-NLS-1$
		btnAutoCopy.setSelection(false);
		btnAutoCopy.setToolTipText("Automatically copy the content of the result area to the clipboard."); //$NON-NLS-1$

		btnReset = new Button(shlNtlmBaseMessage, SWT.NONE);
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				performClearInput();
			}
		});
		FormData fd_btnReset = new FormData();
		fd_btnReset.top = new FormAttachment(btnClose, 0, SWT.TOP);
		// Reset starts 31 px right of Close and ends 121 px past Close's right edge; with Close
		// ending at x 100 that is x 131 to 221.
		fd_btnReset.right = new FormAttachment(btnClose, 121, SWT.RIGHT);
		fd_btnReset.bottom = new FormAttachment(btnClose, 0, SWT.BOTTOM);
		fd_btnReset.left = new FormAttachment(btnClose, 31);
		btnReset.setLayoutData(fd_btnReset);
		btnReset.setText("&Reset"); //$NON-NLS-1$
		btnReset.setToolTipText("Clears the input and result areas."); //$NON-NLS-1$

		Label lblAuthenticationHeader = new Label(shlNtlmBaseMessage, SWT.NONE);
		// Completes the input field's FormData from above: its top sits 6 px below this label.
		fd_txtBase64EncodedMessage.top = new FormAttachment(lblAuthenticationHeader, 6);
		FormData fd_lblAuthenticationHeader = new FormData();
		fd_lblAuthenticationHeader.top = new FormAttachment(0, 10);
		fd_lblAuthenticationHeader.left = new FormAttachment(0, 10);
		lblAuthenticationHeader.setLayoutData(fd_lblAuthenticationHeader);
		lblAuthenticationHeader.setText("NTLM authentication header:"); //$NON-NLS-1$

		Label lblDecodedNtlmMessage = new Label(shlNtlmBaseMessage, SWT.NONE);
		FormData fd_lblDecodedNtlmMessage = new FormData();
		fd_lblDecodedNtlmMessage.bottom = new FormAttachment(txtDecodedMessage, -6);
		fd_lblDecodedNtlmMessage.left = new FormAttachment(txtBase64EncodedMessage, 0, SWT.LEFT);
		lblDecodedNtlmMessage.setLayoutData(fd_lblDecodedNtlmMessage);
		lblDecodedNtlmMessage.setText("Decoded NTLM message:"); //$NON-NLS-1$

		// Finally set button enablement
		setButtonEnablement();
	}

	/**
	 * Registered on the shell, so Escape clears both areas from whichever child has the focus.
	 */
	private void enableEscapeKey() {
		// The escape key should clear the entry area(s)
		shlNtlmBaseMessage.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					performClearInput();
					// Marking the event handled and its detail TRAVERSE_NONE stops the default
					// escape traversal, so the key only clears.
					event.detail = SWT.TRAVERSE_NONE;
					event.doit = false;
					break;
				}
			}
		});
	}

	/**
	 * Closing disposes the shell unless a close listener vetoes it, which ends the loop in open.
	 */
	private void performClose() {
		shlNtlmBaseMessage.close();
	}

	/**
	 * Returns 'true', if the specified character is a whitespace character
	 * (LF, CR, or space).<br>
	 * E.g. to recognize end-of-line
	 * 
	 * @param aChar
	 *            - character to investigate
	 * @return 'true' if whitespace, false otherwise
	 */
	private boolean isWhitespaceChar(char aChar) {
		// Tabs and other whitespace characters return false.
		if (aChar == '\n' || aChar == '\r' || aChar == ' ') {
			return true;
		}
		return false;
	}

	private void performDecode(String aBase64EncodedMessage) {
		NTLMMessageDecoder decoder = new NTLMMessageDecoder();
		try {
			String decodedMessage = "";
			if (aBase64EncodedMessage == null || aBase64EncodedMessage.length() == 0) {
				decodedMessage = "";
			} else {
				// trim removes leading and trailing whitespace, tabs included, before the marker
				// search.
				String tBase64EncodedMessage = aBase64EncodedMessage.trim();
				// Skip trailing whitespace
				int i = aBase64EncodedMessage.length() - 1;
				while (i > 0 && this.isWhitespaceChar(aBase64EncodedMessage.charAt(i))) {
					i--;
				}

				// Example: "Authorization: NTLM abc" has "ntlm " at index 15, so the substring
				// from 20 leaves "abc"; with no marker the whole trimmed text goes to the decoder.
				i = tBase64EncodedMessage.toLowerCase().indexOf(STRING_NTLM);
				if (i >= 0) {
					tBase64EncodedMessage = tBase64EncodedMessage.substring(i + STRING_NTLM.length());
				}

				// DO DECODE HERE!
				decodedMessage = decoder.decode(tBase64EncodedMessage);
			}

			// A null result shows "[null]" and keeps the input; only a non-null result clears the
			// input, and that clear is skipped by the input listener's guard.
			if (decodedMessage == null) {
				txtDecodedMessage.setText("[null]"); //$NON-NLS-1$
			} else {
				txtDecodedMessage.setText(decodedMessage);
				txtBase64EncodedMessage.setText("");
			}

			// Finally set focus to input area for new input
			txtBase64EncodedMessage.setFocus();
		} catch (Exception e) {
			// On failure the input is left as it was so it can be corrected; an exception without
			// a message shows its class text plus a hint instead.
			if (e.getLocalizedMessage() == null) {
				txtDecodedMessage.setText(e.toString() + "\n" + "Incomplete Message Data?"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				txtDecodedMessage.setText(e.getLocalizedMessage());
			}
		}
		// Runs after success and failure alike, so Copy follows the result text just set.
		this.setButtonEnablement();
	}

	/**
	 * Copy specified content to clipboard
	 * 
	 * @param aText
	 *            - text to be copied
	 */
	private void performCopyToClipboard(String aText) {
		// Null or empty text returns before any clipboard is created, so an empty result never
		// overwrites the clipboard.
		if (aText == null || aText.length() == 0) {
			return;
		}

		// A new Clipboard per call, disposed right after setContents to release its native
		// resource.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		TextTransfer textTransfer = TextTransfer.getInstance();
		clipboard.setContents(new String[] { aText }, new Transfer[] { textTransfer });
		clipboard.dispose();

		txtBase64EncodedMessage.setFocus();
	}

	/**
	 * Clears the input and result area(s)
	 */
	private void performClearInput() {
		// Emptying the input is skipped by its decode guard, and emptying the result is skipped by
		// the auto copy guard.
		txtBase64EncodedMessage.setText(""); //$NON-NLS-1$
		txtDecodedMessage.setText(""); //$NON-NLS-1$

		// Set focus to input area
		txtBase64EncodedMessage.setFocus();
	}

	/**
	 * Net effect: Copy is enabled only when Auto Copy is off and the result is non-empty; e.g.
	 * Auto Copy off with empty result, the first branch enables Copy and the second disables it
	 * again.
	 */
	private void setButtonEnablement() {
		if (btnAutoCopy.getSelection()) {
			btnCopy.setEnabled(false);
		} else {
			btnCopy.setEnabled(true);
		}

		// Copy is enabled only while there is result text to copy and Auto Copy is off.
		if (txtDecodedMessage.getText() == null || txtDecodedMessage.getText().length() == 0) {
			btnCopy.setEnabled(false);
		} else if (!btnAutoCopy.getSelection()) {
			btnCopy.setEnabled(true);
		}
	}

}
