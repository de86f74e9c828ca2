package com.lorvoro.lib.search.util;

/**
 * Queued execution of named tasks
 */
public interface NamedTaskExecutor {
  /**
   * If nothing in progress, start running this task;
   * otherwise, add it at the end of the task queue to be run later.
   * 
   * @param task task to execute later
   */
  void execute(NamedTask task);

  /**
   * Cancels any pending tasks, but lets the current task finish
   */
  void cancelPendingTasks();
}
