/*
 * Static registry for the application-wide model and task manager; setters store the references,
 * and getters throw IllegalStateException until a non-null value has been set.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;

import java.util.concurrent.atomic.AtomicReference;

public class ServiceManager {

  private static final AtomicReference<IModel> modelRef = new AtomicReference<>();
  private static final AtomicReference<ITaskManager> taskManagerRef = new AtomicReference<>();

  public static IModel getModel() {
    if (modelRef.get() == null) {
      throw new IllegalStateException("Модель на ініційована.");
    } else {
      return modelRef.get();
    }
  }

  public static void setModel(IModel aModel) {
    // Accepts null, which puts getModel back into its throwing state; setTaskManager behaves the
    // same way.
    modelRef.set(aModel);
  }

  public static ITaskManager getTaskManager() {
    if (taskManagerRef.get() == null) {
      throw new IllegalStateException("Менеджер задач не ініційований.");
    } else {
      return taskManagerRef.get();
    }
  }

  public static void setTaskManager(ITaskManager aTaskManager) {
    taskManagerRef.set(aTaskManager);
  }
}
