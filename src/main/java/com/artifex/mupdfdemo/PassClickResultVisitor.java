/*
 * Visitor with one callback each for text and choice click results.
 */
package com.artifex.mupdfdemo;

abstract class PassClickResultVisitor
{
	public abstract void visitText(  PassClickResultText       result);
	public abstract void visitChoice(PassClickResultChoice     result);
}
