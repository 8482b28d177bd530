package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's PassClickResultText, a click on a text field; only the visitors name this type.
 */
public class PassClickResultText {
}
