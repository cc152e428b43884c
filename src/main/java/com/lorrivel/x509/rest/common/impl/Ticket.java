/*
 * Groups the tasks of one request around a single TicketContext. Each task type gets one lazily
 * created task bound to that context, and starting it submits the task to either the ticket's
 * exclusive executor or the shared task manager, keeping the returned Future. Asking for a result
 * first blocks on that Future, and any exception from the wait is stored on the task. Tickets
 * expire after a TTL unless they use an exclusive executor.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Ticket implements ITicket {
 
  private final TicketContext ticketContext;
  private final Map<ETaskType, ITask> tasks;
  private final Map<ETaskType, Future> taskFutures;
  private final ITaskManager taskManager;
  private final LocalDateTime createdDateTime  =  LocalDateTime.now();

  /**
   * Exclusive-executor tickets never expire; otherwise a ticket created at 10:00:00 with a TTL of
   * 60 is outdated only after 10:01:00.
   */
  static public boolean isOutdated(ITicket aTicket, int aTicketTtlS) {
    if (aTicket.getContext().isExclusiveTaskExecutor()) {
      return false;
    }       
    return LocalDateTime.now().isAfter(aTicket.getCreatedDateTime().plusSeconds(aTicketTtlS)); 
  }        

  public Ticket(ITaskManager aTaskManager) {
      this(aTaskManager, null);
  }     
  
  public Ticket(ITaskManager aTaskManager, UUID aUuid) {
    this.taskManager = aTaskManager;
    this.ticketContext = aUuid == null ? new TicketContext() : new TicketContext(aUuid);
    this.tasks = new ConcurrentHashMap<>();
    this.taskFutures = new ConcurrentHashMap<>();
  }
  
  /**
   * Creates the task lazily; threads racing here all receive the same single instance.
   */
  private ITask getTask(ETaskType aTaskType) {
    return tasks.computeIfAbsent(aTaskType, type -> {
      ITask task = TaskFactory.createTaskInstance(type);
      task.setTicketContext(ticketContext);
      return task;
    });
  }
  // blocks caller for task execution complete
  private void waitForTask(ETaskType aTaskType) {
    // No Future means the task was never submitted, so the caller reads the result without
    // waiting.
    Future future = taskFutures.getOrDefault(aTaskType, null);
    if (future == null) {
      return;
    }
    try {
      future.get();
    } catch (InterruptedException ex) {
      // Failures are stored on the task instead of propagating, and for an ExecutionException it
      // is the underlying cause that is stored.
      getTask(aTaskType).setOuterCaughtException(ex);
    } catch ( ExecutionException ex) {
      getTask(aTaskType).setOuterCaughtException(ex.getCause());
    }
  }
 
  @Override
  public ITicketContext getContext() {
    return ticketContext;
  }

  @Override
  public void initiateTaskExecution(ETaskType aTaskTypeId) {
    ITask task = getTask(aTaskTypeId);
    // A task that is already queued or running is not submitted again, so repeated calls do not
    // duplicate work; any other state leads to a new submission.
    if (task.getState() == ETaskState.IN_QUEUE || task.getState() == ETaskState.ACTIVE) {
      return;
    }
    Future future;
    if (ticketContext.isExclusiveTaskExecutor()) {
      // Marked as queued before submission, so a later call sees IN_QUEUE even before the executor
      // picks the task up.
      task.markAsInQueue();
      future = ticketContext.getExclusiveTaskExecutor().submit(task);
    } else {
      future = taskManager.submit(task);
    }
    // Replaces any earlier Future for this type, so waiting always targets the latest submission.
    taskFutures.put(aTaskTypeId, future);
  }

  @Override
  public ITaskResult getResultFotTask(ETaskType aTaskType) {
    waitForTask(aTaskType);
    ITask task = getTask(aTaskType);
    return task.getTaskResult();
  }

  @Override
  public ETaskState getStateForTask(ETaskType aTaskType) {
    ITask task = getTask(aTaskType);
    return task.getState();
  }
  
  @Override
  public LocalDateTime getCreatedDateTime() {
    return this.createdDateTime;
  }
}
