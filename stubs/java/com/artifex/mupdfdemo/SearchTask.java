package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's text search; MuPDFActivity only declares a field of this type.
 */
public class SearchTask {
}
