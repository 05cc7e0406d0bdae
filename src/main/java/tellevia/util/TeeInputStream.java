/*
 * Thin subclass of the commons-io tee: bytes read from in are copied to branch, and closing also
 * closes branch when closeBranch is true.
 */
package tellevia.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that also writes every byte read to a branch stream.
 */
public class TeeInputStream extends org.apache.commons.io.input.TeeInputStream {
	public TeeInputStream(InputStream in, OutputStream branch, boolean closeBranch) {
		super(in, branch, closeBranch);
	}
}
