package com.artifex.mupdfdemo.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and pauses the download controllers and remembers them, so that removeAll can stop
 * every download at once.
 */
public class ControlScheduler {

	private static ControlScheduler instance;
	private final List<TaskController> controllers = new ArrayList<TaskController>();

	public static synchronized ControlScheduler getInstance() {
		if (instance == null) {
			instance = new ControlScheduler();
		}
		return instance;
	}

	public synchronized void start(TaskController controller) {
		if (!controllers.contains(controller)) {
			controllers.add(controller);
		}
		controller.start();
	}

	public synchronized void pause(TaskController controller) {
		controller.pause();
	}

	/** Stops every download; each task keeps the state stored for it. */
	public static void removeAll() {
		ControlScheduler scheduler = getInstance();
		synchronized (scheduler) {
			for (TaskController controller : scheduler.controllers) {
				controller.stop();
			}
			scheduler.controllers.clear();
		}
	}
}
