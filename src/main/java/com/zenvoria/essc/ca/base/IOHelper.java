/*
 * Stream and file helpers that share one 8 KB buffer size. They drain an InputStream into a byte
 * array, copy streams into files or other streams, and convert between strings and byte streams.
 * HttpHelper reads its response bodies through writeToBytes, and the string helpers decode through
 * the same methods. Most failures are rethrown as an Exception wrapping the cause. Streams passed
 * in by the caller are never closed here; only streams these methods open themselves are closed.
 */
package com.zenvoria.essc.ca.base;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class IOHelper {
	
	private static final int BUFFER_SIZE = 8 * 1024;


	/**
	 * Reads until read returns -1 or 0 and returns everything collected, so an empty stream gives
	 * a zero-length array. The stream is left open.
	 */
	public static byte[] writeToBytes(InputStream in) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int len = -1;
			while ((len = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
				baos.write(buffer, 0, len);
			}
			return baos.toByteArray();

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. For length 10000 it reads up to 8192
	 * bytes, then asks for the remaining count, and short reads simply loop again. If the stream
	 * ends first, read returns -1, the write throws, and the error is rethrown wrapped. A length
	 * of 0 performs one zero-byte read and returns an empty array.
	 */
	public static byte[] writeToBytes(InputStream in, int length) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int len = 0;
			int remain = length;

			boolean finish = false;
			while (!finish) {
				if (BUFFER_SIZE < remain) {
					len = in.read(buffer, 0, BUFFER_SIZE);
					baos.write(buffer, 0, len);
					remain -= len;
				} else {
					len = in.read(buffer, 0, remain);
					baos.write(buffer, 0, len);
					remain -= len;
				}

				if (remain <= 0) {
					finish = true;
				}
			}

			return baos.toByteArray();

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public static byte[] writeToBytes(File file) throws Exception {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The file stream opened here is closed in finally once its bytes have been read.
			return writeToBytes(in);
		} catch (FileNotFoundException ex) {
			throw new Exception(ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public static void writeToFile(InputStream is, File destFile) throws Exception {
		FileOutputStream outputStream = null;
		try {
			// Creates destFile or truncates an existing one. The source stream is not closed.
			outputStream = new FileOutputStream(destFile);
			byte buffer[] = new byte[IOHelper.BUFFER_SIZE];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
			}
			// Closing inside try lets a failed close surface as an error. The close in finally
			// covers the failure paths.
			outputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public static void writeToOutputStream(InputStream inputStream, OutputStream outputStream) throws Exception {
		try {
			byte[] buffer = new byte[IOHelper.BUFFER_SIZE];
			int nbRead;
			// Copies until read returns -1 or 0. Neither stream is closed or flushed.
			while ((nbRead = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, nbRead);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		}
	}

	public static String writeToString(File file, String charset) throws Exception {
		if ((charset == null) || ("".equals(charset))) {
			// Without a charset, the platform default encoding decodes the bytes.
			return new String(writeToBytes(file));
		} else {
			try {
				return new String(writeToBytes(file), charset);
			} catch (UnsupportedEncodingException ex) {
				throw new Exception(ex);
			}
		}
	}

	public static String writeToString(InputStream in, String charset) throws Exception {
		if ((charset == null) || ("".equals(charset))) {
			return new String(writeToBytes(in));
		} else {
			try {
				return new String(writeToBytes(in), charset);
			} catch (UnsupportedEncodingException ex) {
				throw new Exception(ex);
			}
		}
	}
	
	/**
	 * Prints each line to standard output and always returns null. charsetName goes straight to
	 * InputStreamReader.
	 */
	public static String writeToStringByLine(File fileIn, String charsetName) throws Exception {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileIn), charsetName));
			String line;

			while ((line = reader.readLine()) != null) { // 按行读取
				System.out.println(line);
			}
			// Close the input stream
			reader.close();
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
		return null;
	}
	
	public static InputStream writeToInputStream(String str, String charset) throws Exception {
		InputStream is = null;
		// A null string returns null, not an empty stream.
		if (str == null) {
			return null;
		}
		try {
			// A null or unknown charset fails in getBytes. An unsupported name is wrapped and
			// rethrown.
			byte[] buffer = str.getBytes(charset);
			is = new ByteArrayInputStream(buffer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		return is;
	}

	/**
	 * Uses the same copy loop as writeToOutputStream and leaves both streams open.
	 */
	public static void writetoOutputStream(InputStream is, OutputStream out) throws Exception {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = -1;
			while ((len = is.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		}
	}

}
