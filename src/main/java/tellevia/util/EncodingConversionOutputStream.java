/*
 * Buffers every byte written. Only on flush does it decode the buffer with the platform charset
 * and write it out re-encoded, so nothing reaches the wrapped stream until flush, or until close,
 * which FilterOutputStream runs through flush.
 */
package tellevia.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Output stream that takes bytes in the platform's default encoding and, on flush, writes them
 * re-encoded in the given encoding.
 */
public class EncodingConversionOutputStream extends FilterOutputStream {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private String encoding;

	public EncodingConversionOutputStream(OutputStream out, String encoding) throws UnsupportedEncodingException {
		super(out);
		"".getBytes(encoding); // throws on an unknown encoding name
		this.encoding = encoding;
	}

	@Override
	public void write(int b) {
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.write(new String(buffer.toByteArray()).getBytes(encoding));
		// Reached only after a successful write, so if the write fails the bytes stay for the next
		// flush.
		buffer.reset();
		out.flush();
	}
}
