package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's PassClickResultChoice, a click on a choice field; only the visitors name this type.
 */
public class PassClickResultChoice {
}
