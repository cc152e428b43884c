/*
 * Drives TaskManagerService through Ticket, with EchoTask registered in BeforeAll for
 * ETaskType.UNITTEST and a proxy IModel set per test. runTicketTask sets a model whose factory
 * makes contexts named "worker-context" and starts the manager. It then creates a ticket, attaches
 * an optional payload and starts the task, returning its result once the task is COMPLETE. The
 * tests cover an echoed result, a failure reported with its message, and a model without a crypto
 * context factory. AfterEach stops the manager if it started, and AfterAll clears the shared
 * model.
 */
package com.lorrivel.x509.rest.common.impl.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.impl.CryptoContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.Ticket;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tasks reach TaskManagerService the way the controllers hand them on: through a ticket, which
 * creates the task registered in TaskFactory for its type and submits it.
 */
class TaskManagerServiceTest {

	/**
	 * Echoes the ticket's payload with the base instance of its worker's crypto context, and fails
	 * when the ticket has no payload.
	 */
	public static class EchoTask extends AGeneralTask {
		public EchoTask() {
			// The task type must equal the type the ticket asks for.
			super(ETaskType.UNITTEST);
		}

		@Override
		protected void routine() throws Exception {
			checkValidity();
			try {
				// acquireData and releaseData are paired in try/finally, so the payload is
				// released even when the missing payload exception below is thrown.
				PayloadDataContainer payload = ticketContext.getPayloadData().acquireData();
				if (payload == null) {
					throw new IllegalStateException("no payload");
				}
				// Result is base instance + ":" + payload text; for context "worker-context" and
				// payload "data" this gives "worker-context:data".
				taskResult.setData(cryptoContext.getBaseInstance() + ":" + payload.getBinaryData().toString(StandardCharsets.UTF_8));
				taskResult.setStatus(ETaskResultStatus.SUCCESS);
			} finally {
				ticketContext.getPayloadData().releaseData();
			}
		}
	}

	/** The model the task manager reads: worker count and crypto context factory only. */
	private static IModel model(ICryptoContextFactory<?> aFactory) {
		// Methods are matched by name alone. Any other method returns null, which for a primitive
		// return type makes the proxy throw NullPointerException, so the manager may only rely on
		// these three.
		return (IModel) Proxy.newProxyInstance(IModel.class.getClassLoader(), new Class<?>[] {IModel.class},
				(proxy, method, args) -> switch (method.getName()) {
					// Two worker threads.
					case "getWorkerThreadNumber" -> 2;
					case "getCryptoContextFactory" -> aFactory;
					case "getState" -> IService.EServiceState.STARTED;
					default -> null;
				});
	}

	@BeforeAll
	static void registerTask() {
		TaskFactory.registerTaskImplementation(ETaskType.UNITTEST, EchoTask.class, true);
	}

	@AfterAll
	static void resetModel() {
		// Clears the proxy from the shared ServiceManager so it does not stay set for other test
		// classes.
		ServiceManager.setModel(null);
	}

	@AfterEach
	void stopService() {
		// The refusing test never starts the manager, so stop is only called after a successful
		// start.
		if (TaskManagerService.getInstance().getState() == IService.EServiceState.STARTED) {
			TaskManagerService.getInstance().stop();
		}
	}

	private static ITaskResult runTicketTask(byte[] aPayload) {
		// Each call to the factory makes a new CryptoContext whose base instance is
		// "worker-context", the prefix seen in the echoed result.
		ServiceManager.setModel(model(() -> new CryptoContext<>("worker-context")));
		assertTrue(TaskManagerService.getInstance().start());
		Ticket ticket = new Ticket(TaskManagerService.getInstance());
		if (aPayload != null) {
			// Without a payload the ticket holds none, and EchoTask fails with "no payload".
			ticket.getContext().getPayloadData().setData(
					new PayloadDataContainer(new UploadDataOutputStream(aPayload, aPayload.length)));
		}
		ticket.initiateTaskExecution(ETaskType.UNITTEST);
		ITaskResult result = ticket.getResultFotTask(ETaskType.UNITTEST);
		// The state is checked after the result has been obtained.
		assertEquals(ETaskState.COMPLETE, ticket.getStateForTask(ETaskType.UNITTEST));
		return result;
	}

	@Test
	void runsTaskOnWorkerWithItsCryptoContextAndReportsResult() {
		ITaskResult result = runTicketTask("data".getBytes(StandardCharsets.UTF_8));
		assertEquals(ETaskResultStatus.SUCCESS, result.getStatus());
		try {
			// acquireData is paired with releaseData in finally.
			assertEquals("worker-context:data", result.acquireData());
		} finally {
			result.releaseData();
		}
	}

	@Test
	void reportsFailureOfTask() {
		ITaskResult result = runTicketTask(null);
		assertEquals(ETaskResultStatus.FAILURE, result.getStatus());
		assertEquals("no payload", result.getErrorDescription());
	}

	@Test
	void refusesTasksWithoutCryptoContextFactory() {
		// With a null factory, start returns false and the ticket refuses to start a task with
		// IllegalStateException.
		ServiceManager.setModel(model(null));
		assertFalse(TaskManagerService.getInstance().start());
		Ticket ticket = new Ticket(TaskManagerService.getInstance());
		assertThrows(IllegalStateException.class, () -> ticket.initiateTaskExecution(ETaskType.UNITTEST));
	}
}
