/*
 * Declares an empty class with no fields or methods.
 */
package com.artifex.mupdfdemo.model;

public class NewestViewAdapter {
}
