package a.a.r;

import app.locale.Messages;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window that shows everything the program writes to System.out and System.err. It starts
 * hidden; the main window's View menu shows it.
 */
public class ConsoleWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private final JTextArea textArea = new JTextArea();

	public ConsoleWindow() {
		super(Messages.get("console.title"));
		textArea.setEditable(false);
		textArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
		add(new JScrollPane(textArea));
		setSize(900, 400);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	/**
	 * From now on System.out and System.err are copied into the window (on the event thread) and
	 * still reach the original streams.
	 */
	public void redirectSystemStreams() {
		System.setOut(new PrintStream(new Copy(System.out), true));
		System.setErr(new PrintStream(new Copy(System.err), true));
	}

	private final class Copy extends OutputStream {

		private final PrintStream original;

		private Copy(PrintStream original) {
			this.original = original;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			original.write(b, off, len);
			String text = new String(b, off, len, Charset.defaultCharset());
			SwingUtilities.invokeLater(() -> {
				textArea.append(text);
				textArea.setCaretPosition(textArea.getDocument().getLength());
			});
		}

		@Override
		public void flush() {
			original.flush();
		}
	}
}
