package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's last search result, which MuPDFActivity clears when a document opens.
 */
public class SearchTaskResult {

	private static SearchTaskResult current;

	public static void set(SearchTaskResult result) {
		current = result;
	}
}
