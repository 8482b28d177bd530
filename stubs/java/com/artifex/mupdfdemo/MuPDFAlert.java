package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's alert from a document script: the fields MuPDFActivity shows and answers.
 */
public class MuPDFAlert {

	public enum IconType {Error, Warning, Question, Status}

	public enum ButtonGroupType {Ok, OkCancel, YesNo, YesNoCancel}

	public enum ButtonPressed {None, Ok, Cancel, No, Yes}

	public String title;
	public String message;
	public IconType iconType;
	public ButtonGroupType buttonGroupType;
	public ButtonPressed buttonPressed;
}
