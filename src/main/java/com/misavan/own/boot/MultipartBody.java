/*
 * Builds a multipart/form-data body in memory. The constructor picks a random boundary. Callers
 * then append text and file parts in order and call finish once to add the closing line and take
 * the bytes. getContentType must be sent as the header so the server sees the same boundary. The
 * buffer is never reset, so one instance serves exactly one body.
 */
package com.misavan.own.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * <pre>
 * 拼装 multipart/form-data 请求体：
 * --boundary
 * Content-Disposition: form-data; name="..."[; filename="..."]
 * Content-Type: ...
 * [Content-Transfer-Encoding: binary]
 *
 * 数据
 * --boundary--
 * </pre>
 */
public final class MultipartBody {

    public static final byte[] crlfBytes = "\r\n".getBytes();
    public static final byte[] binaryEncodingHeader = "Content-Transfer-Encoding: binary\r\n".getBytes();//可选

    public static final char[] boundaryChars =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final String boundary;
	public final byte[] boundaryLine;
	public final byte[] closingLine;

    public MultipartBody() {
        StringBuilder b = new StringBuilder();
        Random r = new Random();
        // 30 characters drawn from a 64-symbol set give a boundary unlikely to occur inside the
        // part data.
        for (int i = 0; i < 30; ++i) {// 30个boundary字符
            b.append(boundaryChars[r.nextInt(boundaryChars.length)]);
        }
        this.boundary = b.toString();
		// Each part starts with "--" plus the boundary; the closing line adds a trailing "--" to
		// mark the end of the body.
		this.boundaryLine = ("--" + boundary + "\r\n").getBytes();
		this.closingLine = ("--" + boundary + "--\r\n").getBytes();
    }

    public byte[] contentTypeHeader(String contentType) {
        return ("Content-Type: " + contentType + "\r\n").getBytes();

    }

    public byte[] dispositionHeader(String name) {
		return ("Content-Disposition: form-data; name=\"" + name + "\"\r\n")
				.getBytes();
	}

    public byte[] fileDispositionHeader(String name, String filename) {
		return ("Content-Disposition: form-data; name=\"" 
				+ name + "\"; filename=\"" + filename + "\"\r\n").getBytes();
	}

    /**
     * 添加字符项
     */
    public void addTextPart(String name, String value) {
		// Writes to a ByteArrayOutputStream do not fail on I/O, so the empty catch only satisfies
		// the checked signature.
		try {
			buffer.write(boundaryLine);
			buffer.write(dispositionHeader(name));
            buffer.write(contentTypeHeader("text/plain; charset=UTF-8"));
			// The blank line separates the part headers from the part content, as multipart
			// framing requires.
			buffer.write(crlfBytes);
			buffer.write(value.getBytes());
            buffer.write(crlfBytes);
		} catch (IOException e) {
		}
	}

    /**
     * 添加文件
     */
    public void addFilePart(String name, String filename, byte[] data) {
		try {
			buffer.write(boundaryLine);
			buffer.write(fileDispositionHeader(name,filename));
            buffer.write(contentTypeHeader("image/*; charset=UTF-8"));
            buffer.write(binaryEncodingHeader);// 可选
			buffer.write(crlfBytes);
			buffer.write(data);
			buffer.write(crlfBytes);
		} catch (IOException e) {
		}
	}

    public byte[] finish() {
		try {
			buffer.write(closingLine);
		} catch (IOException e) {
		}
		// Calling finish again would append a second closing line to the same buffer.
		return buffer.toByteArray();
	}

    public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}
}
