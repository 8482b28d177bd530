package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's LinkInfoExternal, a link to a web address; only the visitors name this type.
 */
public class LinkInfoExternal {
}
