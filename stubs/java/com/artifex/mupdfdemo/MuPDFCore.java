package com.artifex.mupdfdemo;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for MuPDF's native core, a PDF renderer that is not rebuilt here. It opens a document
 * only when it starts like a PDF ("%PDF-"), renders nothing and runs no document scripts, so it
 * never has an alert to show.
 */
public class MuPDFCore {

	public MuPDFCore(String path) throws Exception {
		byte[] head = new byte[5];
		FileInputStream in = new FileInputStream(path);
		try {
			if (in.read(head) != head.length) {
				throw new IOException("Not a PDF document: " + path);
			}
		} finally {
			in.close();
		}
		check(head);
	}

	public MuPDFCore(byte[] buffer) throws Exception {
		check(buffer);
	}

	private static void check(byte[] data) throws IOException {
		if (data.length < 5 || !new String(data, 0, 5, "ISO-8859-1").equals("%PDF-")) {
			throw new IOException("Not a PDF document");
		}
	}

	public MuPDFAlert waitForAlert() {
		return null;
	}

	public void replyToAlert(MuPDFAlert alert) {
	}

	public void onDestroy() {
	}
}
