/*
 * Static helpers that copy bytes between input streams, files, output streams, byte arrays and
 * strings through an 8 KB buffer. The file and string readers open a FileInputStream or decode
 * text and then hand off to the stream-to-bytes methods, so they all share one read loop and one
 * way of handling errors. Failures come back as a plain checked Exception with the original as its
 * cause. Streams that a caller passes in are never closed here; only the streams these methods
 * open themselves are closed.
 */
package com.zenvoria.essc.utils;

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

/**
 * IO工具类
 * 
 */
public class IOHelper {

	/* 从流读取缓存区的大小 */
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * 从输入流中读取全部返回byte[]
	 * 
	 * @return byte[]
	 */
	public static byte[] writeToBytes(InputStream in) throws Exception {
		// Reads until the stream ends, keeping each chunk at its actual length; for example two
		// full 8192-byte reads and then a 3000-byte read give a 19384-byte array.
		byte[] bs = new byte[BUFFER_SIZE];
		ByteArrayOutputStream bao = null;
		byte[] bis = null;
		int size = 0;
		try {
			bao = new ByteArrayOutputStream();
			while ((size = in.read(bs, 0, BUFFER_SIZE)) > 0) {
				bao.write(bs, 0, size);
			}
			bis = bao.toByteArray();
		} catch (Exception e) {
			// Any read failure becomes a generic Exception that keeps the original as its cause,
			// so callers only have to catch Exception.
			throw new Exception(e);
		} finally {
			// The bytes were already copied out by toByteArray, so the close and its ignored
			// IOException do not change the result.
			if (bao != null) {
				try {
					bao.close();
				} catch (IOException e) {
				}
			}
		}
		return bis;
	}

	/**
	 * 从输入流中读取指定长度返回byte[]
	 * 
	 * @return byte[]
	 */
	public static byte[] writeToBytes(InputStream in, int available) throws Exception {
		// Reads exactly `available` bytes in chunks and subtracts each read's real length. For
		// 20000 it reads 8192, leaving 11808, then 8192, leaving 3616, then 3616, leaving 0. An
		// `available` of 0 makes one zero-length read and returns an empty array.
		byte[] bs = new byte[BUFFER_SIZE];
		ByteArrayOutputStream bao = null;
		byte[] bis = null;
		int size = 0;
		try {
			bao = new ByteArrayOutputStream();
			do {
				// The request is capped at min(BUFFER_SIZE, available), so no byte past the
				// requested count is taken from the stream.
				if (BUFFER_SIZE < available) {
					size = in.read(bs, 0, BUFFER_SIZE);
					bao.write(bs, 0, size);
					available = available - size;
				} else {
					size = in.read(bs, 0, available);
					bao.write(bs, 0, size);
					available = available - size;
				}
			} while (available > 0);

			bis = bao.toByteArray();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (bao != null) {
				try {
					bao.close();
				} catch (IOException e) {
				}
			}
		}
		return bis;
	}

	/**
	 * 从FILE中读取全部返回byte[]
	 * 
	 * @param file
	 * @return byte[]
	 */
	public static byte[] writeToBytes(File file) throws Exception {
		byte[] bis = null;
		FileInputStream fis = null;
		try {
			// Opens the file and reads it through writeToBytes(InputStream); errors that method
			// has already wrapped pass straight through, and only a missing file is wrapped here.
			fis = new FileInputStream(file);
			bis = writeToBytes(fis);
		} catch (FileNotFoundException e) {
			throw new Exception(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return bis;
	}

	/**
	 * InputStream写入文件
	 * 
	 * @param in
	 *            输入流
	 * @param outfile
	 *            文件
	 */
	public static void writeToFile(InputStream in, File outfile)
			throws Exception {
		// FileOutputStream creates or truncates outfile. The copy runs until read returns zero or
		// less, and only the file stream is closed, not `in`.
		byte[] bs;
		int size;
		FileOutputStream fos = null;
		// Failures are printed and rethrown wrapped, so callers learn the file was not written.
		try {
			bs = new byte[BUFFER_SIZE];
			fos = new FileOutputStream(outfile);
			while ((size = in.read(bs)) > 0) {
				fos.write(bs, 0, size);
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies to `os` without flushing or closing it, so the caller keeps ownership of both
	 * streams.
	 */
	public static void writeToOutputStream(InputStream in, OutputStream os)
			throws Exception {
		byte[] bs;
		int size;
		try {
			bs = new byte[BUFFER_SIZE];
			while ((size = in.read(bs)) > 0) {
				os.write(bs, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * 读取文件内容返回文本
	 * 
	 * @param file
	 * @param charsetName
	 */
	public static String writeToString(File file, String charsetName)
			throws Exception {
		// With a null or empty charset the bytes are decoded with the platform default; any other
		// name must be one the JVM supports.
		if (charsetName == null || "".equals(charsetName)) {
			return new String(writeToBytes(file));
		} else {
			byte[] b;
			try {
				b = writeToBytes(file);
				return new String(b, charsetName);
			} catch (UnsupportedEncodingException e) {
				throw new Exception(e);
			}
		}
	}

	/**
	 * Same decoding rule as the File version, but it reads the stream to its end without closing
	 * it.
	 */
	public static String writeToString(InputStream in, String charsetName)
			throws Exception {
		if (charsetName == null || "".equals(charsetName)) {
			return new String(writeToBytes(in));
		} else {
			byte[] b;
			try {
				b = writeToBytes(in);
				return new String(b, charsetName);
			} catch (UnsupportedEncodingException e) {
				throw new Exception(e);
			}
		}
	}

	/**
	 * 按行读取文件内容并输出到控制台，返回null
	 * 
	 * @param file
	 * @param charsetName
	 */
	public static String writeToStringByLine(File file, String charsetName)
			throws Exception {
		// Prints each line to standard output and returns null, so callers get no text back.
		// Unlike writeToString, this method has no default charset, and a null charsetName fails
		// in the reader constructor and is wrapped.
		InputStreamReader read;
		BufferedReader readBuffer = null;
		String line = "";
		try {
			read = new InputStreamReader(new FileInputStream(file), charsetName);// 考虑到编码格式
			readBuffer = new BufferedReader(read);
			while ((line = readBuffer.readLine()) != null) {
				System.out.println(line);
			}
			readBuffer.close();
			read.close();
			return null;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (readBuffer != null) {
				try {
					readBuffer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static InputStream writeToInputStream(String str, String charsetName)
			throws Exception {
		// A null string gives a null stream instead of an exception.
		if (str == null) {
			return null;
		}
		try {
			byte[] bytes = str.getBytes(charsetName);
			return new ByteArrayInputStream(bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Behaves the same as writeToOutputStream, except that the buffer is allocated before the try
	 * block.
	 */
	public static void writetoOutputStream(InputStream in, OutputStream os)
			throws Exception {
		byte[] bs = new byte[BUFFER_SIZE];
		int size;
		try {
			while ((size = in.read(bs)) > 0) {
				os.write(bs, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}
}
