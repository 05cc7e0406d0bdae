/*
 * Copies each write to both out and branch through the commons-io tee, and on close keeps branch
 * open unless closeBranch is set.
 */
package tellevia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that also writes every byte to a branch stream, which is closed only when
 * closeBranch is true.
 */
public class TeeOutputStream extends org.apache.commons.io.output.TeeOutputStream {
	private boolean closeBranch;

	public TeeOutputStream(OutputStream out, OutputStream branch, boolean closeBranch) {
		super(out, branch);
		this.closeBranch = closeBranch;
	}

	@Override
	public void close() throws IOException {
		if (closeBranch) {
			super.close();
		} else {
			// Flushed but left open, so a branch shared with other writers keeps working after
			// this stream closes.
			branch.flush();
			out.close();
		}
	}
}
