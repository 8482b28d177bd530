package com.artifex.mupdfdemo;

import java.util.concurrent.Executor;

/**
 * Stand-in for MuPDF's executor: one new thread for each task.
 */
public class ThreadPerTaskExecutor implements Executor {

	public void execute(Runnable r) {
		new Thread(r).start();
	}
}
