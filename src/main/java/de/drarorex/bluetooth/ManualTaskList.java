/*
 * Runs queued Runnables one at a time: a task starts when it becomes the head, and finishing work
 * must call runNextTask to drop it and start the next.
 */
package de.drarorex.bluetooth;

import java.util.ArrayList;

public class ManualTaskList {
	
	protected ArrayList<Runnable> tasks;
	
	public ManualTaskList() {
		tasks = new ArrayList<Runnable>();
	}
	
    public void addTask(Runnable task) {
    	tasks.add(task);
    	if (tasks.size() == 1)
    		task.run();
    }
    public void runNextTask() {
    	tasks.remove(0);
    	if (tasks.size() > 0)
    		tasks.get(0).run();
    }
}
