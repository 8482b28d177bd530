package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's LinkInfoRemote, a link into another document; only the visitors name this type.
 */
public class LinkInfoRemote {
}
