/*
 * Declares a unit of work that starts tasks by type, reports each task's state and result, and
 * exposes its shared context and creation time.
 */
package com.lorrivel.x509.rest.common.core.ticket;

import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;

import java.time.LocalDateTime;

public interface ITicket {
  void initiateTaskExecution(ETaskType aTaskId);
  ITaskResult getResultFotTask(ETaskType aTaskId);

  ETaskState getStateForTask(ETaskType aTaskId);
  ITicketContext getContext();
  LocalDateTime getCreatedDateTime();
}
