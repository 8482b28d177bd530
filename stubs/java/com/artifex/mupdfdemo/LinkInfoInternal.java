package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's LinkInfoInternal, a link to a page of the same document; only the visitors name this type.
 */
public class LinkInfoInternal {
}
